/*
 * Shows the signed-in user's phone, email and avatar, and lets the user change the password, phone
 * or email, view linked accounts, open backups or log out. All of these read and write the shared
 * `MainActivity.userInfo`. The phone, email and password dialogs each rebind the shared fields
 * `edit1`–`edit3` (and `btGetCode` for phone and email) to their own inflated views, so those
 * fields always refer to the most recently opened dialog. Code requests go through `AuthCode`, and
 * update requests run on background threads. Both report back only through `mHandler`: its what=0
 * messages carry a status in `arg1`, where 10 shows progress and 1 saves the user to the local
 * database and refreshes the screen.
 */
package com.fennolor.Health;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.database.SQLManager;
import com.fennolor.tools.AuthCode;
import com.fennolor.tools.NumUtil;
import com.fennolor.user.UserInfo;
import com.fennolor.user.UserLogin;

public class UserCenter extends BaseActivity {

	/**
	 * Local database helper; `mHandler` uses it to save the updated shared user after a successful
	 * change.
	 */
	private SQLManager sqlManager;
	/**
	 * Shared by all three change dialogs. Password dialog: old, new and repeat. Phone dialog: new
	 * number, code and current password. Email dialog: current password, new email and code.
	 */
	private EditText edit1, edit2, edit3;
	/**
	 * Get-code button of whichever phone or email dialog was opened last; the countdown in
	 * `mHandler` changes its text and enabled state.
	 */
	private Button btGetCode;
	/**
	 * `userInfoTmp` holds the latest candidate value (a new phone, email or password) and is
	 * overwritten by focus listeners and get-code clicks. `oldPwd` holds the password across a
	 * background request so it can be put back afterwards.
	 */
	private String userInfoTmp, oldPwd;

	private TextView tvUserPhone,tvUserEmail;
	private ImageView imgUserHead;
	/**
	 * One progress dialog is reused for code sending and for updates; only `mHandler` dismisses
	 * it.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * User data is not loaded here but in `onStart`, so the display also refreshes each time the
	 * screen becomes visible again.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sqlManager = SQLManager.getSQLManger(this);
		
		mToolbar.setTitle(R.string.usercentre_title);

		intiWidget();
	}

	protected Toolbar getToolBar() {
		return (Toolbar) findViewById(R.id.maintoolbar);
	}

	/**
	 * All seven rows share `myOnClickListener`, which dispatches on view id. The progress dialog
	 * ignores outside touches, so it stays up until a handler message dismisses it.
	 */
	private void intiWidget() {
		imgUserHead = (ImageView) findViewById(R.id.usercenter_userhead);
		tvUserPhone = (TextView) findViewById(R.id.user_chinfo_phone_text);
		tvUserEmail = (TextView) findViewById(R.id.user_center_email_text);
		
		findViewById(R.id.user_chinfo_ch).setOnClickListener(myOnClickListener);
		findViewById(R.id.user_chinfo_password).setOnClickListener(myOnClickListener);
		findViewById(R.id.user_chinfo_phone).setOnClickListener(myOnClickListener);
		findViewById(R.id.user_chinfo_email).setOnClickListener(myOnClickListener);
		findViewById(R.id.user_chinfo_bound).setOnClickListener(myOnClickListener);
		findViewById(R.id.user_chinfo_backups).setOnClickListener(myOnClickListener);
		findViewById(R.id.user_chinfo_exit_bt).setOnClickListener(myOnClickListener);
		
		progressDialog = new ProgressDialog(UserCenter.this);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * A null user leaves the views unchanged. Missing values (see `checkStringHaveValue`) show a
	 * placeholder string for phone and empty text for email. The avatar is replaced only when a
	 * bitmap exists, so otherwise the current image stays.
	 */
	private void setUserInfo(UserInfo userInfo){
		if(userInfo != null){
			if(checkStringHaveValue(userInfo.mobilePhone)){
				userInfo.mobilePhone.substring(0,3);
				userInfo.mobilePhone.substring(7);
				tvUserPhone.setText(userInfo.mobilePhone);
			}else{
				tvUserPhone.setText(R.string.user_change_nophone);
			}
			
			if(checkStringHaveValue(userInfo.email)){
				userInfo.email.substring(userInfo.email.indexOf("@"));
				tvUserEmail.setText(userInfo.email);
			}else{
				tvUserEmail.setText("");
			}
			
			if(userInfo.getUserHead() != null){
				imgUserHead.setImageBitmap(userInfo.getUserHead());
			}
		}
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.user_chinfo_backups:
				Intent intent_backup = new Intent(UserCenter.this, UserBackUpCenter.class);
				startActivity(intent_backup);
				break;
			case R.id.user_chinfo_exit_bt:
				Intent intenta = new Intent();
				// The "userexit" broadcast goes out before the login screen opens and this
				// activity finishes.
				sendBroadcast(new Intent("userexit"));
				intenta.setClass(UserCenter.this, StartUserLog.class);
				startActivity(intenta);
				finish();
				break;
			case R.id.user_chinfo_ch:
				Intent intent = new Intent(UserCenter.this, UserInfomationChange.class);
				Bundle bun = new Bundle();
				// The shared user object is passed under the key "username", and the editor is
				// started with request code 0x100.
				bun.putSerializable("username", MainActivity.userInfo);
				intent.putExtras(bun);
				startActivityForResult(intent, 0x100);
				break;
			case R.id.user_chinfo_password:
				showChangePwdDialog();
				break;
			case R.id.user_chinfo_phone:
				showChangePhoneDialog();
				break;
			case R.id.user_chinfo_email:
				showChangeEmailDialog();
				break;
			case R.id.user_chinfo_bound:
				showBoundAccountDialog();
				break;
			}
		}
	};
	
	/**
	 * Returns false for null, "", "0", "0.0" and "null" in any letter case. For example "NULL"
	 * gives false, while "0.00" gives true because only the exact strings are matched.
	 */
	private boolean checkStringHaveValue(String value){
		if(value == null || value.equals("") || value.equals("0") || value.equals("0.0") || "null".equalsIgnoreCase(value))
			return false;
		else
			return true;
	}

	private void showChangePhoneDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(UserCenter.this);
		builder.setTitle(getString(R.string.user_change_phone));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		View view = getLayoutInflater().inflate(R.layout.userchangephone, null);
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.const_submit), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String code = edit2.getText().toString().trim();
				// The code in `edit2` must be six digits and equal `autoCode` from the last
				// successful code send. While `autoCode` is still null, `equals` fails and every
				// entry is rejected.
				if (!NumUtil.isNumber(code) || code.length() != 6 || !code.equals(autoCode)) {
					Toast.makeText(UserCenter.this, R.string.user_reg_code_err, Toast.LENGTH_SHORT).show();
					return;
				}
				// The new number (`userInfoTmp`) goes into the shared user before the request, so
				// a status of 1 saves it to the database. The old number is kept in `tmp` for
				// rollback.
				final String tmp = MainActivity.userInfo.mobilePhone;
				MainActivity.userInfo.mobilePhone = userInfoTmp;
				// `arg1` 10 makes `mHandler` show the progress dialog before the request starts.
				mHandler.obtainMessage(0, 10, 0).sendToTarget();
				new Thread() {
					public void run() {
						super.run();
						// The password is saved and restored around the call, so any change the
						// call makes to the shared user's `password` field is undone.
						oldPwd = MainActivity.userInfo.password;
						int ret = UserLogin.modifyTelNumber(MainActivity.userInfo.userId, code, MainActivity.userInfo, UserCenter.this);
						MainActivity.userInfo.password = oldPwd;
						// The old number travels as `obj`; `mHandler` writes it back for status
						// 501 or any other status except 1 and 10.
						mHandler.obtainMessage(0, ret, 0, tmp).sendToTarget();
					}
				}.start();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.const_cancel), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show(); // 显示
		// Rebinds `edit1`–`edit3` and `btGetCode` to this dialog's inputs and attaches their
		// listeners.
		changePhone(view);
	}
	
	private void showChangeEmailDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(UserCenter.this);
		builder.setTitle(getString(R.string.user_change_email));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		View view = getLayoutInflater().inflate(R.layout.userchangephonebyemail, null);
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.const_submit), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// In the email dialog the code is in `edit3`, and it is checked against `autoCode`
				// the same way as in the phone dialog.
				final String code = edit3.getText().toString().trim();
				if (!NumUtil.isNumber(code) || code.length() != 6 || !code.equals(autoCode)) {
					Toast.makeText(UserCenter.this, R.string.user_reg_code_err, Toast.LENGTH_SHORT).show();
					return;
				}
				final String tmp = MainActivity.userInfo.email;
				MainActivity.userInfo.email = userInfoTmp;
				mHandler.obtainMessage(0, 10, 0).sendToTarget();
				new Thread() {
					public void run() {
						super.run();
						oldPwd = MainActivity.userInfo.password;
						// The request uses `userInfoTmp`, the email taken from `edit2` at the last
						// get-code click or focus loss.
						int ret = UserLogin.modifyEMail(MainActivity.userInfo.userId, code, userInfoTmp, UserCenter.this);
						MainActivity.userInfo.password = oldPwd;
						// A failed email change is rolled back here on the worker thread. No `obj`
						// is posted, because `mHandler` only restores the phone number from `obj`.
						if (ret != UserLogin.RESULT_OK) MainActivity.userInfo.email = tmp;
						mHandler.obtainMessage(0, ret, 0).sendToTarget();
					}
				}.start();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.const_cancel), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show(); // 显示
		changeEmail(view);
	}
	
	private void showChangePwdDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(UserCenter.this);
		builder.setTitle(getString(R.string.user_change_pwd));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		View view = getLayoutInflater().inflate(R.layout.userchangepwd, null);
		builder.setView(view);
		// 确定按钮
		builder.setPositiveButton(getString(R.string.const_submit),new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// These reads are not trimmed, unlike the focus listeners. A trailing space
				// therefore fails the exact comparison with the stored password.
				String oldPwd = edit1.getText().toString();
				String newPwd = edit2.getText().toString();
				String rePwd = edit3.getText().toString();
				if(!MainActivity.userInfo.password.equals(oldPwd)){
					Toast.makeText(UserCenter.this, R.string.user_change_oldpwderr, Toast.LENGTH_SHORT).show();
					return ;
				}
				// The new password must be non-empty, pass `UserInfo.checkPWD` and match the
				// repeat field before `chUserPwdTh` runs.
				if(newPwd == null || "".equals(newPwd) || rePwd == null || "".equals(rePwd) || !UserInfo.checkPWD(newPwd) || !newPwd.equals(rePwd)){
					Toast.makeText(UserCenter.this, R.string.user_change_newpwderr, Toast.LENGTH_SHORT).show();
					return ;
				}
				
				chUserPwdTh(newPwd);
				
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(getString(R.string.const_cancel), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show(); // 显示
		changePwd(view);
	}
	
	/**
	 * The get-code button checks the current password first, then requires a valid email that
	 * differs from the current one. An invalid email returns with no toast, because `edit2`'s
	 * focus listener shows that error. On success `userInfoTmp` is left holding the new email for
	 * the submit step.
	 */
	private void changeEmail(View view){
		edit1 = (EditText) view.findViewById(R.id.user_chinfo_email_passwd_edit);
		edit2 = (EditText) view.findViewById(R.id.user_chinfo_email_email_edit);
		edit3 = (EditText) view.findViewById(R.id.user_chinfo_email_code_edit);
		btGetCode = (Button) view.findViewById(R.id.user_chinfo_email_getvercode);

		btGetCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userInfoTmp = edit1.getText().toString().trim();
				if (!MainActivity.userInfo.password.equals(userInfoTmp)) {
					Toast.makeText(UserCenter.this, getResources().getString(R.string.user_change_oldpwderr), Toast.LENGTH_SHORT).show();
					return;
				}
				userInfoTmp = edit2.getText().toString().trim();
				if (!UserInfo.checkEmail(userInfoTmp) || MainActivity.userInfo.email.equals(userInfoTmp)) {
					return;
				}
				progressDialog.setMessage(getString(R.string.user_reg_send_code));
				progressDialog.show();
				// The code arrives asynchronously as an `AuthCode` message to `mHandler`, which
				// stores it and starts the countdown.
				AuthCode.getAuthCodeByEmail("GET_MODIFY_CODE", mHandler, userInfoTmp, UserCenter.this);
			}
		});

		edit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// Validation runs only when the field loses focus and shows an inline error instead of
			// a toast.
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!MainActivity.userInfo.password.equals(edit1.getText().toString().trim())) {
						edit1.setError(getResources().getString(R.string.user_change_oldpwderr));
					} else {
						edit1.setError(null);
					}
				}
			}
		});

		edit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Losing focus also updates `userInfoTmp`, so the email submitted is the last
					// one entered here or sent a code.
					userInfoTmp = edit2.getText().toString().trim();
					if (MainActivity.userInfo.email.equals(userInfoTmp) || !UserInfo.checkEmail(userInfoTmp)) {
						edit2.setError(getResources().getString(R.string.user_change_err_email));
					} else {
						edit2.setError(null);
					}
				}
			}
		});
	}
	
	/**
	 * For each of the three account icons, tests by view id whether the matching linked id is null
	 * or empty.
	 */
	private View.OnClickListener myBoundOnClickListener = new View.OnClickListener() {

		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.user_bound_weibo:
				if (MainActivity.userInfo.weiBo == null || MainActivity.userInfo.weiBo.equals("")) {

				} else {

				}
				break;
			case R.id.user_bound_wechat:
				if (MainActivity.userInfo.weChat == null || MainActivity.userInfo.weChat.equals("")) {

				} else {

				}
				break;
			case R.id.user_bound_qq:
				if (MainActivity.userInfo.qqNum == null || MainActivity.userInfo.qqNum.equals("")) {

				} else {

				}
				break;
			}

		}
	};

	/**
	 * The dialog has only a submit button, which just closes it; `boundAccount` sets up the icons.
	 */
	private void showBoundAccountDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserCenter.this);
		builder.setTitle(getString(R.string.user_change_bound));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		View view = getLayoutInflater().inflate(R.layout.userboundaccount, null);
		builder.setView(view);
		// 确定按钮
		builder.setPositiveButton(getString(R.string.const_submit), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show(); // 显示
		boundAccount(view);
	}

	/**
	 * `edit2`'s listener stores a valid new password in `userInfoTmp`, and `edit3`'s listener
	 * compares the repeat entry against it.
	 */
	private void changePwd(View view) {
		edit1 = (EditText) view.findViewById(R.id.user_chinfo_pwd_old);
		edit2 = (EditText) view.findViewById(R.id.user_chinfo_pwd_new_1);
		edit3 = (EditText) view.findViewById(R.id.user_chinfo_pwd_new_2);

		edit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				String oldPwd;
				if (!hasFocus) {
					oldPwd = edit1.getText().toString().trim();
					if (oldPwd != null && oldPwd.equals(MainActivity.userInfo.password)) {
						edit1.setError(null);
					} else {
						edit1.setError(getString(R.string.user_change_oldpwderr));
					}
				}
			}
		});

		edit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					userInfoTmp = edit2.getText().toString().trim();
					if (UserInfo.checkPWD(userInfoTmp)) {
						edit2.setError(null);
					} else {
						edit2.setError(getString(R.string.user_change_newpwderr));
						// Clearing the candidate makes the repeat-field comparison fail, so an
						// invalid new password also flags the repeat field.
						userInfoTmp = null;
					}
				}
			}
		});

		edit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				String oldPwd;
				if (!hasFocus) {
					oldPwd = edit3.getText().toString().trim();
					if (oldPwd != null && oldPwd.equals(userInfoTmp)) {
						edit3.setError(null);
					} else {
						edit3.setError(getString(R.string.user_change_twopwderr));
					}
				}
			}
		});
	}
	
	/**
	 * Does nothing for a null or empty password. The shared user takes the new password before the
	 * request, and the outcome decides whether it stays or `oldPwd` is restored. The `oldPwd`
	 * field is shared with the phone and email threads.
	 */
	private void chUserPwdTh(final String pwd) {
		if (pwd != null && !pwd.equals("")) {
			oldPwd = MainActivity.userInfo.password;
			MainActivity.userInfo.password = pwd;
			new Thread() {
				public void run() {
					super.run();
					int ret = -1;

					// The request is built from a copy of the shared user that carries the new
					// password.
					UserInfo user = new UserInfo(MainActivity.userInfo);
					user.password = pwd;
					mHandler.obtainMessage(0, 10, 0).sendToTarget();
					ret = UserLogin.modifyOrdinaryInfo(UserCenter.this, user);

					// Only `RESULT_OK` keeps the new password; any other result restores the one
					// saved before the request.
					if (ret == UserLogin.RESULT_OK) {
						MainActivity.userInfo.password = pwd;
					} else {
						MainActivity.userInfo.password = oldPwd;
					}
					// No `obj` is sent, so `mHandler` leaves the phone number alone whatever the
					// status.
					mHandler.obtainMessage(0, ret, 0).sendToTarget();
				}
			}.start();
		}
	}

	private void changePhone(View view) {
		edit1 = (EditText) view.findViewById(R.id.user_chinfo_phone_edit);
		edit2 = (EditText) view.findViewById(R.id.user_chinfo_phone_code);
		edit3 = (EditText) view.findViewById(R.id.user_chinfo_passwd_edit);
		btGetCode = (Button) view.findViewById(R.id.user_chinfo_phone_getvercode);

		// The current password in `edit3` is checked before the number in `edit1`. The number must
		// be a valid mobile number and differ from the current one; only then is the progress
		// dialog shown and a code requested.
		btGetCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userInfoTmp = edit3.getText().toString().trim();
				if (!MainActivity.userInfo.password.equals(userInfoTmp)) {
					Toast.makeText(UserCenter.this, getResources().getString(R.string.user_change_oldpwderr), Toast.LENGTH_SHORT).show();
					return;
				}
				userInfoTmp = edit1.getText().toString().trim();
				if (!UserInfo.isMobileNO(userInfoTmp) || MainActivity.userInfo.mobilePhone.equals(userInfoTmp)) {
					Toast.makeText(UserCenter.this, R.string.user_change_err_phoneoremail, Toast.LENGTH_SHORT).show();
					return;
				}
				progressDialog.setMessage(getString(R.string.user_reg_send_code));
				progressDialog.show();
				AuthCode.getAuthCode("GET_MODIFY_CODE", mHandler, userInfoTmp, UserCenter.this);
			}
		});

		edit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					userInfoTmp = edit1.getText().toString().trim();
					// Accepts a valid mobile number that differs from the current one, or an email
					// equal to the current email. Entering the current number itself shows the
					// error.
					if ((UserInfo.isMobileNO(userInfoTmp) && !MainActivity.userInfo.mobilePhone.equals(userInfoTmp))
							|| (UserInfo.checkEmail(userInfoTmp) && MainActivity.userInfo.email.equals(userInfoTmp))) {
						edit1.setError(null);
					} else {
						edit1.setError(getResources().getString(R.string.user_change_err_phone));
					}
				}
			}
		});

		edit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (MainActivity.userInfo.password.equals(edit3.getText().toString().trim())) {
						edit3.setError(null);
					} else {
						edit3.setError(getResources().getString(R.string.user_change_oldpwderr));
					}
				}
			}
		});
	}

	/**
	 * An icon switches to its "bounded" image when the user's matching id is non-empty; otherwise
	 * the layout's default image stays.
	 */
	private void boundAccount(View view) {
		ImageView weiboImage = (ImageView) view.findViewById(R.id.user_bound_weibo);
		ImageView wechatImage = (ImageView) view.findViewById(R.id.user_bound_wechat);
		ImageView qqImage = (ImageView) view.findViewById(R.id.user_bound_qq);

		weiboImage.setOnClickListener(myBoundOnClickListener);
		wechatImage.setOnClickListener(myBoundOnClickListener);
		qqImage.setOnClickListener(myBoundOnClickListener);

		if (MainActivity.userInfo.qqNum != null && !MainActivity.userInfo.qqNum.equals("")) {
			qqImage.setImageResource(R.mipmap.user_bound_qq_bounded);
		}
		if (MainActivity.userInfo.weChat != null && !MainActivity.userInfo.weChat.equals("")) {
			wechatImage.setImageResource(R.mipmap.user_bound_wechat_bounded);
		}
		if (MainActivity.userInfo.weiBo != null && !MainActivity.userInfo.weiBo.equals("")) {
			weiboImage.setImageResource(R.mipmap.user_bound_weibo_bounded);
		}
	}

	/**
	 * Created with the activity, so messages posted from worker threads are handled on the thread
	 * that built it. what=0 carries update status in `arg1`, 16 is the countdown tick, and 500,
	 * 501 and the `AuthCode` constants report code requests.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				switch (msg.arg1) {
				// Status 1 counts as success. The shared user is saved, its login record is
				// replaced by delete then insert, and the views are refreshed.
				case 1:
					sqlManager.updateUser(MainActivity.userInfo);
					sqlManager.delLoginUser(MainActivity.userInfo.userId);
					sqlManager.insertLoginUser(MainActivity.userInfo);
					setUserInfo(MainActivity.userInfo);
					Toast.makeText(UserCenter.this, R.string.user_chenge_success, Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					break;
				case 10:
					progressDialog.setMessage(getString(R.string.user_change_processing));
					progressDialog.show();
					break;
				// The number is already in use. An `obj`, sent only by the phone change, rolls the
				// shared phone back to the old number.
				case 501:
					Toast.makeText(UserCenter.this, R.string.user_reg_err_phone_use, Toast.LENGTH_SHORT).show();
					if (msg.obj != null) {
						MainActivity.userInfo.mobilePhone = (String) msg.obj;
					}
					progressDialog.dismiss();
					break;
				// Every other status is a failure, with the same phone rollback when an `obj` is
				// present.
				default:
					Toast.makeText(UserCenter.this, R.string.user_chenge_fail, Toast.LENGTH_SHORT).show();
					if (msg.obj != null) {
						MainActivity.userInfo.mobilePhone = (String) msg.obj;
					}

					progressDialog.dismiss();
					break;
				}
				break;
			// Each tick decrements and reschedules itself one second later. From 60 the button
			// shows 59s down to 1s; the tick that reaches 0 calls `stopCode` and re-enables the
			// button.
			case 16:
				codeTCnt--;
				if(codeTCnt>0){
					mHandler.sendEmptyMessageDelayed(16, 1000);
					btGetCode.setText(codeTCnt + "s");
					btGetCode.setEnabled(false);
					btGetCode.setBackgroundResource(R.drawable.item_bg_gray);
				}else{
					stopCode();
					btGetCode.setEnabled(true);
					btGetCode.setBackgroundResource(R.drawable.item_bg_blue);
				}
				break;
			// Codes 500 and 501 here are what values for code-request failures, separate from the
			// what=0 status values above.
			case 500:
				Toast.makeText(UserCenter.this, R.string.user_reg_send_code_f, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 501:
				Toast.makeText(UserCenter.this, R.string.user_reg_err_phone_use, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case AuthCode.AUTHCODE_HANDLERMSG_FAIL:
				Toast.makeText(UserCenter.this, R.string.user_reg_send_code_e, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			// The message payload is the expected code. It is kept in `autoCode` for comparison on
			// submit, and the 60-second resend countdown starts.
			case AuthCode.AUTHCODE_HANDLERMSG_SUCCESS:
				autoCode = (String) msg.obj;
				startCode();
				Toast.makeText(UserCenter.this, R.string.user_reg_send_code_s, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;

			case AuthCode.AUTHCODE_HANDLERMSG_PHONEERR:
				Toast.makeText(UserCenter.this, R.string.user_change_err_phone, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			}

		}
	};
	
	/**
	 * `codeTCnt` is the number of seconds left on the resend countdown. `autoCode` is null until
	 * the first successful code message.
	 */
	private int codeTCnt = 0;
	private String autoCode;
	
	/**
	 * The first tick is sent immediately, so the button changes right away.
	 */
	private void startCode(){
		codeTCnt = 60;
		mHandler.sendEmptyMessage(16);
	}
	
	/**
	 * Removing queued ticks stops the countdown even when this is called partway through.
	 */
	private void stopCode(){
		codeTCnt = 0;
		btGetCode.setEnabled(true);
		btGetCode.setText(R.string.user_register_getvercode);
		mHandler.removeMessages(16);
	}
	
	protected void onStart() {
		super.onStart();
		
		// Refreshes the display on every start, so edits made in other screens show when the user
		// returns.
		setUserInfo(MainActivity.userInfo);
	}

	protected int getLayoutView() {
		return R.layout.usercenter;
	}
}
