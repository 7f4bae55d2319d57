/*
 * Registers an account in two steps. The get-code button sorts the entry into phone number or
 * e-mail address and asks AuthCode to send a code; the reply comes to mHandler, which on success
 * starts a 60-second countdown on the button. The confirm button checks the account, a six-digit
 * code and the password, then calls UserLogin.register on a worker thread. The result comes back
 * as MSG_REGISTER, and on success the user is stored through SQLManager and returned to the
 * caller. The ProgressDialog covers each network step and is dismissed when its reply arrives.
 */
package com.fennolor.Health;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fennolor.database.SQLManager;
import com.fennolor.tools.AuthCode;
import com.fennolor.tools.NumUtil;
import com.fennolor.user.UserInfo;
import com.fennolor.user.UserLogin;

/**
 * 注册新帐号：手机号或邮箱收取验证码，填写验证码和密码后在服务器上注册。
 * 由StartUserLog以请求码1启动，成功时setResult(1)并以"username"带回新用户。
 */
public class UserRegister extends BaseActivity {

	/** 注册结果，arg1为UserLogin.register的返回值 */
	private static final int MSG_REGISTER = 0x200;

	private EditText edAccount;
	private EditText edCode;
	private EditText edPwd;
	private Button btGetCode;
	private ProgressDialog progressDialog;
	/**
	 * Seconds left on the code button; 0 when no countdown is running.
	 */
	private int codeTCnt = 0;

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.user_register_bt_getvercode:
				String account = edAccount.getText().toString().trim();
				// 1 = phone number, 5 = e-mail address
				int type = UserInfo.isPhoneOrEmail(account);
				// Both request branches show the progress dialog, and the matching mHandler reply
				// dismisses it.
				if (type == 1) {
					progressDialog.setMessage(getString(R.string.user_register_send_code));
					progressDialog.show();
					AuthCode.getAuthCode("GET_REGISTER_CODE", mHandler, account, UserRegister.this);
				} else if (type == 5) {
					progressDialog.setMessage(getString(R.string.user_register_send_code));
					progressDialog.show();
					AuthCode.getAuthCodeByEmail("GET_REGISTER_CODE", mHandler, account, UserRegister.this);
				} else {
					Toast.makeText(UserRegister.this, R.string.user_register_err_account, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.user_register_bt_confirm:
				register();
				break;
			}
		}
	};

	/** 256..258为AuthCode的结果，500/501为服务器的错误码，16为倒计时 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REGISTER:
				progressDialog.dismiss();
				// arg1 of 1 is success, with the new user in msg.obj. 0 is a network failure, 501
				// an account already in use, and any other value a general failure.
				if (msg.arg1 == 1) {
					UserInfo user = (UserInfo) msg.obj;
					SQLManager.getSQLManger(UserRegister.this).insertLoginUser(user);	//记录登录用户信息
					Intent data = new Intent();
					data.putExtra("username", user);
					setResult(1, data);
					finish();
				} else if (msg.arg1 == 0) {
					Toast.makeText(UserRegister.this, R.string.user_register_net, Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == 501) {
					Toast.makeText(UserRegister.this, R.string.user_register_used, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UserRegister.this, R.string.user_register_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			case AuthCode.AUTHCODE_HANDLERMSG_SUCCESS:
				// The countdown starts only after the server confirms the code was sent.
				startCode();
				Toast.makeText(UserRegister.this, R.string.user_register_send_code_s, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case AuthCode.AUTHCODE_HANDLERMSG_PHONEERR:
				Toast.makeText(UserRegister.this, R.string.user_register_err_account, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 501:
				Toast.makeText(UserRegister.this, R.string.user_register_used, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 16:
				// Each message 16 lowers the count and posts itself again one second later.
				// Starting from 60, the button shows 59s down to 1s and is enabled again at 0.
				codeTCnt--;
				if (codeTCnt > 0) {
					mHandler.sendEmptyMessageDelayed(16, 1000);
					btGetCode.setText(codeTCnt + "s");
				} else {
					btGetCode.setEnabled(true);
					btGetCode.setText(R.string.user_register_getcode);
				}
				break;
			default:	// 258与服务器的其他错误码：发送失败
				Toast.makeText(UserRegister.this, R.string.user_register_send_code_f, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity.onCreate has already set mToolbar, so the title can be set here, and
		// onPostCreate keeps it.
		mToolbar.setTitle(R.string.user_register_title);
		edAccount = (EditText) findViewById(R.id.user_register_account);
		edCode = (EditText) findViewById(R.id.user_register_auth_code);
		edPwd = (EditText) findViewById(R.id.user_register_pwd);
		btGetCode = (Button) findViewById(R.id.user_register_bt_getvercode);
		btGetCode.setOnClickListener(myOnClickListener);
		findViewById(R.id.user_register_bt_confirm).setOnClickListener(myOnClickListener);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	private void startCode() {
		// The button stays disabled during the countdown, so no new code can be requested in that
		// time.
		btGetCode.setEnabled(false);
		codeTCnt = 60;
		mHandler.sendEmptyMessage(16);
	}

	private void register() {
		final String account = edAccount.getText().toString().trim();
		final int type = UserInfo.isPhoneOrEmail(account);
		if (type != 1 && type != 5) {
			Toast.makeText(this, R.string.user_register_err_account, Toast.LENGTH_SHORT).show();
			return;
		}
		final String code = edCode.getText().toString().trim();
		// The code must be exactly six characters long and a number according to NumUtil.isNumber.
		if (code.length() != 6 || !NumUtil.isNumber(code)) {
			Toast.makeText(this, R.string.user_register_err_code, Toast.LENGTH_SHORT).show();
			return;
		}
		final UserInfo user = new UserInfo();
		user.password = edPwd.getText().toString().trim();
		if (!UserInfo.checkPWD(user.password)) {
			Toast.makeText(this, R.string.user_register_err_pwd, Toast.LENGTH_SHORT).show();
			return;
		}
		// Type 1 fills mobilePhone and type 5 fills email; the same type is sent to the server.
		if (type == 1) {
			user.mobilePhone = account;
		} else {
			user.email = account;
		}
		progressDialog.setMessage(getString(R.string.user_register_processing));
		progressDialog.show();
		// The network call runs off the main thread. Its return code and out[0] are posted back as
		// MSG_REGISTER.
		new Thread() {
			@Override
			public void run() {
				UserInfo[] out = new UserInfo[1];
				int result = UserLogin.register(user, type, code, UserRegister.this, out);
				mHandler.obtainMessage(MSG_REGISTER, result, 0, out[0]).sendToTarget();
			}
		}.start();
	}

	@Override
	protected int getLayoutView() {
		return R.layout.userregister;
	}

	@Override
	protected Toolbar getToolBar() {
		// BaseActivity looks up the toolbar by this id once the layout from getLayoutView is set.
		return (Toolbar) findViewById(R.id.maintoolbar);
	}
}
