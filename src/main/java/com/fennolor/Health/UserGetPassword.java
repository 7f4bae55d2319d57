/*
 * Resets a forgotten password. The user enters a phone number or e-mail address, asks for a
 * verification code, then submits the code and a new password. AuthCode replies to mHandler, which
 * shows toasts, dismisses the progress dialog and runs a 60-second countdown on the get-code
 * button through the self-reposting message 16. changeUserPasswd checks the code and password,
 * calls UserLogin.forgetPassword on a worker thread and posts its integer result to mHandler.
 * Result 1 returns the entered contact to the caller with setResult(1) and finishes, while the
 * back key sets result 0.
 */
package com.fennolor.Health;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fennolor.database.SQLManager;
import com.fennolor.tools.AuthCode;
import com.fennolor.tools.NumUtil;
import com.fennolor.user.UserInfo;
import com.fennolor.user.UserLogin;

public class UserGetPassword extends BaseActivity {

	private EditText edPhone;
	private EditText edCode;
	private EditText edPwd;
	private Button btGetCode;
	private Button btConfirm;
	/**
	 * Set from the success message's obj; only the focus check on edCode reads it.
	 */
	private String autoCode;
	private SQLManager sqlManager;
	private ProgressDialog progressDialog;
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch(view.getId()){
			case R.id.user_change_bt_getvercode:
				// 1 = phone number, 5 = e-mail address
				int type = UserInfo.isPhoneOrEmail(edPhone.getText().toString().trim());
				if(type == 1){
					progressDialog.setMessage(getResources().getString(R.string.user_reg_send_code));
					progressDialog.show();
					AuthCode.getAuthCode("GET_MODPASS_CODE",mHandler,edPhone.getText().toString().trim(),UserGetPassword.this);
				}else if(type == 5){
					progressDialog.setMessage(getResources().getString(R.string.user_reg_send_code));
					progressDialog.show();
					AuthCode.getAuthCodeByEmail("GET_MODPASS_CODE", mHandler,edPhone.getText().toString().trim(), UserGetPassword.this);
				}else{
					Toast.makeText(UserGetPassword.this, R.string.user_change_err_phoneoremail, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.user_change_bt_confirm:
				changeUserPasswd();
				break;
			}
		}
	};
	/**
	 * Created on the UI thread. The literal cases 0 to 3 are forgetPassword results, and 16 is the
	 * countdown tick; AuthCode's constants must differ from every literal label, since Java
	 * rejects duplicate case labels.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				Toast.makeText(UserGetPassword.this, R.string.network_network_notconnect, Toast.LENGTH_SHORT).show();
				stopCode();
				break;
			case 1:
				Toast.makeText(UserGetPassword.this, R.string.user_chenge_success, Toast.LENGTH_SHORT).show();
				stopCode();
				Intent intentData = new Intent();
				// The caller receives the trimmed phone or e-mail under the "info" extra.
				intentData.putExtra("info", edPhone.getText().toString().trim());
				UserGetPassword.this.setResult(1, intentData);
				UserGetPassword.this.finish();
				break;
			case 2:
				Toast.makeText(UserGetPassword.this, R.string.user_chenge_fail, Toast.LENGTH_SHORT).show();
				stopCode();
				break;
			case 3:
				Toast.makeText(UserGetPassword.this, R.string.user_chenge_fail, Toast.LENGTH_SHORT).show();
				stopCode();
				break;
			// verification code sent; obj holds the code
			case AuthCode.AUTHCODE_HANDLERMSG_SUCCESS:
				autoCode = (String)msg.obj;
				startCode();
				Toast.makeText(getApplicationContext(), R.string.user_reg_send_code_s, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;	
			case AuthCode.AUTHCODE_HANDLERMSG_PHONEERR:
				Toast.makeText(getApplicationContext(), R.string.user_change_err_phone, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case AuthCode.AUTHCODE_HANDLERMSG_FAIL:
				Toast.makeText(getApplicationContext(), R.string.user_reg_send_code_e, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 500:
				Toast.makeText(getApplicationContext(), R.string.user_reg_send_code_f, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 501:
				Toast.makeText(getApplicationContext(), R.string.user_reg_err_phone_use, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			// one-second countdown tick for the "get code" button
			case 16:
				// Decrements before showing the count: startCode sets 60 and sends at once, so the
				// first tick shows "59s". Ticks follow every second until the count hits 0, about
				// 59 seconds later, and then stopCode restores the button.
				codeTCnt--;
				if(codeTCnt > 0){
					mHandler.sendEmptyMessageDelayed(16, 1000);
					btGetCode.setText(codeTCnt+"s");
				}else{
					stopCode();
				}
			}
		}
	};
	/**
	 * Seconds left on the countdown; 0 means no countdown is running.
	 */
	private int codeTCnt = 0; 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initToolBar();
		edPhone = (EditText)findViewById(R.id.user_change_phone);
		edCode = (EditText)findViewById(R.id.user_change_auth_code);
		edPwd = (EditText)findViewById(R.id.user_change_pwd);
		btGetCode = (Button)findViewById(R.id.user_change_bt_getvercode);
		btConfirm = (Button)findViewById(R.id.user_change_bt_confirm);
		btConfirm.setOnClickListener(myOnClickListener);
		btGetCode.setOnClickListener(myOnClickListener);
		sqlManager = SQLManager.getSQLManger(this);
		progressDialog = new ProgressDialog(this);
		// Keeps the dialog open until the code reply dismisses it, so the request cannot be
		// repeated mid-flight.
		progressDialog.setCanceledOnTouchOutside(false);
		edPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Inputs are checked only when a field loses focus, and the result is shown as an
				// inline error.
				if(!hasFocus){
					String phone = edPhone.getText().toString().trim();
					if(UserInfo.isMobileNO(phone) || UserInfo.checkEmail(phone)){
						edPhone.setError(null);
					}else{
						edPhone.setError(getResources().getString(R.string.user_change_err_phoneoremail));
					}
				}
			}
		});
		edCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus){
					String authCode = edCode.getText().toString().trim();
					if(authCode!=null && "".equals(authCode) && !authCode.equals(autoCode)){
						edCode.setError(getResources().getString(R.string.user_reg_code_err));
					}else{
						edCode.setError(null);
					}
				}
			}
		});
		edPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus){
					boolean res = UserInfo.checkPWD(edPwd.getText().toString().trim());
					if(!res){
						edPwd.setError(getResources().getString(R.string.user_regpwdhint));
					}else{
						edPwd.setError(null);
					}
				}
			}
		});
	}

	@Override
	protected void initToolBar() {
		super.initToolBar();
		mToolbar.setTitle(R.string.user_forgetpwd);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
          
        // Result 0 tells the caller that no password was changed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            this.setResult(0);
          }
        return super.onKeyDown(keyCode, event);  
    } 
	private void startCode() {
		btGetCode.setBackgroundResource(R.drawable.item_bg_gray);
		// Disabling the button blocks a second code request while the countdown runs.
		btGetCode.setEnabled(false);
		codeTCnt = 60;
		mHandler.sendEmptyMessage(16);
	}

	private void stopCode() {
		codeTCnt = 0;
		btGetCode.setBackgroundResource(R.drawable.item_bg_blue);
		btGetCode.setEnabled(true);
		btGetCode.setText(R.string.user_register_getvercode);
		// Removing pending ticks keeps a queued message 16 from overwriting the restored button
		// text.
		mHandler.removeMessages(16);
	}
	private void changeUserPasswd() {
		final String code = edCode.getText().toString().trim();
		// The code must be exactly six digits before any network call.
		if(code == null || code.length()!=6 || !NumUtil.isNumber(code)){
			Toast.makeText(this, R.string.user_reg_code_err, Toast.LENGTH_SHORT).show();
			return;
		}
		final String newPassWD = edPwd.getText().toString().trim();
		if(!UserInfo.checkPWD(newPassWD)){
			Toast.makeText(this, R.string.user_reg_err_pwd, Toast.LENGTH_SHORT).show();
			return;
		}
		
		final String infoTmp = edPhone.getText().toString().trim();
		final int type = UserInfo.isPhoneOrEmail(infoTmp);
		
		// A separate dialog from the code-request one, closed by the worker after the result is
		// posted.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.user_change_processing));
		dialog.show();
		new Thread(){
			@Override
			public void run() {
				super.run();
				// The entered contact is passed twice; any result without a case in mHandler shows
				// nothing.
				int result = UserLogin.forgetPassword(infoTmp, type, infoTmp, code, newPassWD,UserGetPassword.this);
				mHandler.sendEmptyMessage(result);
				dialog.dismiss();
			}
		}.start();
	}

	@Override
	protected int getLayoutView() {
		return R.layout.usergetpassword;  
	}

	@Override
	protected Toolbar getToolBar() {
		return (Toolbar)findViewById(R.id.maintoolbar);
	}

}
