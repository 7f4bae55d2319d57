/*
 * Drives the login screen: it loads cached accounts from SQLManager into userlist, fills the name
 * and password fields from the entry flagged as last login, and offers a drop-down PopupWindow to
 * pick or delete cached accounts. Pressing login classifies the account as phone or e-mail and
 * runs UserLogin.login on a LoginTh worker thread. The result returns to the UI thread as a
 * USER_LOGIN message on handler, which opens MainActivity online, opens it offline for an account
 * already cached, or shows a toast. Registration and password recovery run as child activities
 * whose results arrive in onActivityResult under request codes 1 and 2. The popup is built in
 * onWindowFocusChanged, because it needs the measured width of the name field.
 */
package com.fennolor.Health;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.net.MyHttpClient;
import com.fennolor.net.NetWork;
import com.fennolor.user.UserInfo;
import com.fennolor.user.UserLogin;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class StartUserLog extends AppCompatActivity implements IWXAPIEventHandler{
	/**
	 * Created on the first login attempt and reused afterwards; dismissed when the USER_LOGIN
	 * result is handled.
	 */
	private ProgressDialog mProDialog;
	private UserListAdapter optionsAdapter;
	private SQLManager sqlManager;
	private MyOnClickListener myListener;
	/**
	 * Worker that runs userLogin; dropped on a failed login so the next press starts a new one.
	 */
	private LoginTh loginThread;
	private EditText editUserName, editUserPwd;
	private ListView userListView;
	private ImageView showUserList;
	private Button btLogin;
	private TextView registerText, forgetPasswordText;
	private PopupWindow selectPopupWindow = null;
	/**
	 * Measured width of the name field, used as the popup width so the drop-down lines up with the
	 * field.
	 */
	private int pwidth = 0;
	/**
	 * Set true by the worker thread when it starts and reset on the UI thread when its result is
	 * handled; while true, the login button starts no new thread.
	 */
	private boolean isLogin = false;
	/**
	 * Filled from the fields by the click handler; a successful login replaces it with the user
	 * returned by UserLogin.
	 */
	private UserInfo logUser = new UserInfo();
	/**
	 * Passed from the launching intent to MainActivity unchanged; 0 when the extra is absent.
	 */
	private int newVerCode = 0;
	private static final String TAG = "frf";
	private IWXAPI api;
	/**
	 * Message codes for handler; for the two popup messages arg1 carries the row position in
	 * userlist.
	 */
	private static final int USER_LOGIN = 1;
	private static final int POPMSG_DELUSER = 2;
	private static final int POPMSG_SELUSER = 3;
	
	public static final String APP_ID = "wx123";
	public static final String GRANT_TYPE = "authorization_code";
	public String SECRET = "SECRET";
	/**
	 * Result of UserInfo.isPhoneOrEmail for the typed account; -1 until the first login press.
	 */
	private int mLoginUserInfoType = -1;
	/**
	 * Built without an explicit looper, so it binds to the thread that creates the activity, and
	 * all UI changes from the login thread and list rows happen here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case USER_LOGIN:
				isLogin = false;
				btLogin.setText(R.string.user_userlog);
				if(mProDialog != null){
					mProDialog.dismiss();
				}
				Intent intent = new Intent(StartUserLog.this, MainActivity.class);
				intent.putExtra("newVer", newVerCode);
				// arg1 is the result code returned by UserLogin.login.
				switch (msg.arg1){
				case UserLogin.RESULT_OK:		//登录成功
					Bundle data = new Bundle();
					data.putSerializable("username", logUser);
					intent.putExtras(data);
					intent.putExtra("isConNet", true);
					sqlManager.insertLoginUser(logUser);		//记录登录用户信息
					startActivity(intent);
					finish();
					break;
				case UserLogin.RESULT_ERR:		//登录失败
					loginThread = null;
					Toast.makeText(StartUserLog.this, R.string.user_loginerr, Toast.LENGTH_SHORT).show();
					break;
				// Any other code falls back to offline login: when the account was logged in on
				// this device before, its cached record is loaded and MainActivity starts with
				// isConNet false; otherwise a no-network toast is shown.
				default:
					if(logUser != null && sqlManager.isLoginUser(logUser.userId)){	//判断是否登录过
						logUser = sqlManager.getLoginUser(logUser.userId);
						sqlManager.insertLoginUser(logUser);		//记录登录用户信息
						Bundle bd = new Bundle();
						bd.putSerializable("username", logUser);
						intent.putExtras(bd);
						intent.putExtra("isConNet", false);
						startActivity(intent);
						finish();
					}else{
						Toast.makeText(StartUserLog.this, R.string.network_network_off, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				break;
			case POPMSG_DELUSER:
				dismiss();		//消失窗口
				// arg1 is the position of the row whose delete icon was tapped.
				delLoginUser(msg.arg1);		//删除登录用户
				break;
				
			case POPMSG_SELUSER:
				// An e-mail user has no phone: the account is then the e-mail, as the list shows it.
				editUserName.setText(TextUtils.isEmpty(userlist.get(msg.arg1).mobilePhone) ? userlist.get(msg.arg1).email : userlist.get(msg.arg1).mobilePhone);
				editUserPwd.setText(userlist.get(msg.arg1).password);
				dismiss();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Cached accounts shared by the adapter, the popup handlers and the account lookup in the
	 * login press; rebuilt from SQLManager by initDatas.
	 */
	private List<UserInfo> userlist = new ArrayList< UserInfo>();
	/**
	 * Lets popupWindwShowing and dismiss act only when the popup state actually changes.
	 */
	private boolean popShowFlag = false;

	/**
	 * Creates the SDK API object and registers APP_ID with it; called on every tap of the
	 * third-party login button, just before sendAuthRequest.
	 */
	private void regToWx() {
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID);
	}

	/**
	 * Asks the SDK to start authorization with the user-info scope; the answer is expected in
	 * onResp.
	 */
	private void sendAuthRequest() {
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	/**
	 * On ERR_OK the response's token field is used as the authorization code and posted, together
	 * with the app id, secret and grant type, to the OAuth access-token endpoint; other error
	 * codes are ignored, and an exception from the HTTP call is only printed.
	 */
	@Override
	public void onResp(BaseResp baseResp) {
		if(baseResp.errCode == BaseResp.ErrCode.ERR_OK){
			String code = ((SendAuth.Resp)baseResp).token;
			Log.d(TAG,"code received");
			String strurl = "https://api.weixin.qq.com/sns/oauth2/access_token";
			String request = String.format("appid=%s&SECRET=%s&code=%s&GRANT_TYPE=%s",APP_ID,SECRET,code,GRANT_TYPE);
			try {
				MyHttpClient.sendHttps(strurl,request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.start_userlog);
		// Only a warning: the screen still loads, so cached accounts can be used for offline
		// login.
		if (!NetWork.isNetworkConnected(this) && !NetWork.isWifiConnected(this)) {
			Toast.makeText(this, R.string.network_network_off, Toast.LENGTH_SHORT).show();
		}
		
		newVerCode = getIntent().getIntExtra("newVer", 0);	//新版本信息
		sqlManager = SQLManager.getSQLManger(StartUserLog.this);
		initwidget();
	}

	/* 获得请求码requestCode 得到请求结果 ，进行相应的操作*/
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both child activities report success with resultCode 1. After a registration, login is
		// skipped and MainActivity opens with the returned user. After password recovery, the
		// account comes back in "info" and the password field is cleared.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:	//注册返回
			if(resultCode == 1){	//注册成功
				UserInfo user = (UserInfo) data.getSerializableExtra("username");
				Intent intent = new Intent(StartUserLog.this, MainActivity.class);
				intent.putExtra("username", user);
				intent.putExtra("newVer", newVerCode);
				startActivity(intent);
				finish();
			}
			break;
		case 2:
			if(resultCode == 1){
				String username = data.getStringExtra("info");
				editUserName.setText(username);
				editUserPwd.setText("");
			}
			break;
		} 
	}
	
	/*用户登录*/
	private void userLogin() {
		// Runs on LoginTh, not the UI thread. retUser is a one-slot array used as an out
		// parameter, and logUser is replaced only on RESULT_OK. The result code goes to handler as
		// arg1, so all UI work stays in handleMessage.
		UserInfo retUser[] = new UserInfo[1];
		int res = UserLogin.login(logUser, mLoginUserInfoType, this,retUser);
		if(res == UserLogin.RESULT_OK){
			logUser = retUser[0];
		}
		handler.obtainMessage(USER_LOGIN, res, 0, logUser).sendToTarget(); 
	}
	
	/*debug用户登录*/
	public void debugLogin(){
		// Stores a fixed account as a logged-in user and opens MainActivity without the extras the
		// other paths add, and without finishing this screen.
		UserInfo user = new UserInfo();
		user.userName = "root";
		user.password = "root";
		user.userId = "4";
		sqlManager.insertLoginUser(user);
		startActivity(new Intent(this,MainActivity.class));
	}
	
	/**
	 * A touch outside the rectangle of the arrow icon closes the popup; the event is still passed
	 * on to the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float rect_left = showUserList.getLeft();
		float rect_right = rect_left + showUserList.getWidth();
		float rect_top = showUserList.getTop();
		float rect_bottom = rect_top + showUserList.getHeight();
		if(x < rect_left || x > rect_right || y < rect_top || y > rect_bottom){
			dismiss();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Shows the list below the name field with the arrow pointing up; the popup's dismiss listener
	 * restores the arrow. selectPopupWindow stays null until the window first gains focus.
	 */
	public void popupWindwShowing(){
		if(!popShowFlag){
			popShowFlag = true;
			showUserList.setImageResource(R.mipmap.arrows_up);
			selectPopupWindow.showAsDropDown(editUserName);	
		}
	}
	
	public void dismiss(){
		if(popShowFlag){
			popShowFlag = false;
			selectPopupWindow.dismiss();
		}
	}

	/**
	 * 获取editusername的宽度
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, so a new popup and adapter are built each time using the
		// field's current width.
		super.onWindowFocusChanged(hasFocus);
		pwidth = editUserName.getWidth();
		initpopupWindow();
	}
	
	private void initwidget() {
		myListener = new MyOnClickListener();
		showUserList = (ImageView)findViewById(R.id.start_userlog_moreuser);
		editUserPwd = (EditText)findViewById(R.id.start_userlog_pwdedit);
		editUserName = (EditText)findViewById(R.id.start_userlog_usernameedit);
		btLogin = (Button)findViewById(R.id.start_userlog_log);
		registerText = (TextView)findViewById(R.id.start_userlog_adduser);
		forgetPasswordText = (TextView)findViewById(R.id.start_userlog_getpwd);
		// The click handler treats this view as the WeChat login button.
		View weixinLoginButton = findViewById(R.id.start_userlog_qq);
		weixinLoginButton.setOnClickListener(myListener);
		showUserList.setOnClickListener(myListener);
		btLogin.setOnClickListener(myListener);
		registerText.setOnClickListener(myListener);
		forgetPasswordText.setOnClickListener(myListener);
		// Must follow the findViewById calls, because initDatas writes into the name and password
		// fields.
		initDatas();
	}
	/**
	 * 删除登录用户
	 */
	private void delLoginUser(final int ipo){
		// On confirm, the entry is deleted from the database and from userlist, and the list
		// refreshes. The fields then show the new first entry, or are cleared when none are left.
		// ipo is the position captured when the dialog opened.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.const_tip));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(getString(R.string.user_login_deluser));
		builder.setPositiveButton(getString(R.string.const_submit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sqlManager.delLoginUser(userlist.get(ipo).userId);
						userlist.remove(ipo);
						optionsAdapter.notifyDataSetChanged();
						selectPopupWindow.update();	
						if(userlist.isEmpty()){
							editUserName.setText("");
							editUserPwd.setText("");
						}else{
							editUserName.setText(TextUtils.isEmpty(userlist.get(0).mobilePhone) ? userlist.get(0).email : userlist.get(0).mobilePhone);
							editUserPwd.setText(userlist.get(0).password);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.const_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	/**
	 * 添加登录用户
	 */
	private void initDatas() {
		// Cleared first so a repeated call adds no duplicates. The phone number is shown in
		// preference to the e-mail. If several entries carry "Y", the last one in list order ends
		// up in the fields.
		userlist.clear();
		List<UserInfo> loginUsers = sqlManager.getLoginUsers();
		if(loginUsers != null && loginUsers.size() > 0){
			for(UserInfo user:loginUsers){
				userlist.add(user);
				if(user.isLastLogin.equals("Y")){
					if(!(TextUtils.isEmpty(user.mobilePhone))){
						editUserName.setText(user.mobilePhone);
					}else if(!(TextUtils.isEmpty(user.email))){
						editUserName.setText(user.email);
					}
					editUserPwd.setText(user.password);
				}
			}
		}
		
	}
	
	/*显示注册过的用户*/
	private void initpopupWindow() {
		// The popup is not focusable, so the text fields keep keyboard focus while the list is
		// open.
		View layout  = this.getLayoutInflater().inflate(R.layout.userlog_userlist, null);
		userListView = (ListView) layout.findViewById(R.id.userlog_username_list);
		optionsAdapter = new UserListAdapter(this,handler);
		userListView.setAdapter(optionsAdapter);
		selectPopupWindow = new PopupWindow(layout, pwidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				showUserList.setImageResource(R.mipmap.arrows_down_normal);
			}
		});
		selectPopupWindow.setOutsideTouchable(true);	//设置窗体之外可点击消失
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());		//设置窗体背景
	}
	
	/**
	 * One listener serves all five clickable views and dispatches on the view id.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.start_userlog_moreuser:	
				if(!popShowFlag){
					popupWindwShowing();
				}else{
					dismiss();
				}
				break;
			case R.id.start_userlog_adduser:	//注册
				Intent intent = new Intent(StartUserLog.this, UserRegister.class);
				StartUserLog.this.startActivityForResult(intent, 1);
				break;
			
			case R.id.start_userlog_getpwd:		//忘记密码
				Intent goNetIntent = new Intent(StartUserLog.this,UserGetPassword.class);
				StartUserLog.this.startActivityForResult(goNetIntent, 2);			
				break;
			case R.id.start_userlog_qq:		//微信登录
				regToWx();
				sendAuthRequest();
				break;
			case R.id.start_userlog_log:	//登录
				final String name = editUserName.getText().toString().trim();
				final String pwd = editUserPwd.getText().toString().trim();
				// Type 1 stores the name as mobilePhone and type 5 as email; any other type stops
				// with a toast before a thread is started.
				mLoginUserInfoType = UserInfo.isPhoneOrEmail(name);
				if(mLoginUserInfoType == 1){	//手机号
					logUser.mobilePhone = name;
				}else if(mLoginUserInfoType == 5){	//邮箱
					logUser.email = name;
				}else{
					Toast.makeText(StartUserLog.this, R.string.user_reg_err_phone, Toast.LENGTH_SHORT).show();
					break;
				}
				logUser.password = pwd;
				logUser.userId = "";	//离线登录时按帐号找缓存的用户
				// A cached entry matching by phone or e-mail supplies the userId the offline
				// fallback looks up; with several matches, the last one wins.
				for (UserInfo user : userlist) {
					if (name.equals(user.mobilePhone) || name.equals(user.email)) logUser.userId = user.userId;
				}
				if (logUser.password == null || "".equals(logUser.password)) {
					Toast.makeText(StartUserLog.this, R.string.user_loginerr, Toast.LENGTH_SHORT).show();
					break;
				}
				// Checked after the fields, so an empty password gets the login-error toast first.
				if (!NetWork.netWorkIsOK(StartUserLog.this)) {
					Toast.makeText(StartUserLog.this, R.string.network_network_off, Toast.LENGTH_SHORT).show();
					break;
				}
				// A press while a login is running does nothing; the button text and progress
				// dialog show it is busy.
				if(!isLogin){			
					if (loginThread != null) {
						loginThread = null;
					}
					loginThread = new LoginTh();
					loginThread.setName("userLogin");
					loginThread.start();
					btLogin.setText(getString(R.string.user_userloging));
					if(mProDialog == null){
						mProDialog = new ProgressDialog(StartUserLog.this);
						mProDialog.setMessage(getString(R.string.user_userloging));
						mProDialog.setCanceledOnTouchOutside(false);
					}
					mProDialog.show();
				}
				break;
			default:
				break;
			}
		}
	}

	/*  返回键事件    */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and ends the process, so the super call is reached only for
		// other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 确定按下退出键
			this.finish();
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Marks the first run as done whenever this screen is destroyed, whether or not a login
	 * succeeded.
	 */
	protected void onDestroy() {
		super.onDestroy();
		SettingEdit se = SettingEdit.getSharedPre(this);
		se.setFirstRun(false);
	}
	
	/**
	 * Sets isLogin itself before calling userLogin; the flag is cleared when handler processes
	 * USER_LOGIN.
	 */
	private class LoginTh extends Thread {
		public void run() {
			isLogin = true;
			super.run();
			userLogin();
		}
	};
	/**
	 * Reads userlist directly, so notifyDataSetChanged after changing that list is enough to
	 * refresh the rows. Row taps post messages to the given handler rather than acting directly.
	 */
	private class UserListAdapter extends BaseAdapter {
		private Context context;
		private Handler _handler;
		private LayoutInflater listContainer;
		public UserListAdapter(Context context,Handler handler){
			this.context = context;
			_handler = handler;
			listContainer = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return userlist.size();
		}
		@Override
		public Object getItem(int poi) {
			return userlist.get(poi);
		}
		@Override
		public long getItemId(int poi) {
			return poi;
		}
		@Override
		public View getView(final int selectPo, View convertView, ViewGroup parent) {
			UserName userName=null;
			
			// Reuses recycled rows through the UserName holder stored as the view tag; the
			// listeners are set again on every bind so they carry the current position.
			if(convertView==null){
				userName=new UserName();
				convertView=listContainer.inflate(R.layout.userlog_username_list_item, null);
				userName.username=(TextView) convertView.findViewById(R.id.userlog_listitem_name);
				userName.deluser=(ImageView) convertView.findViewById(R.id.userlog_listitem_delimg);
				userName.userhead=(ImageView) convertView.findViewById(R.id.userlog_listitem_head);
				convertView.setTag(userName);
			}else{
				userName=(UserName)convertView.getTag();
			}
			// As in the fields, the phone number is preferred to the e-mail.
			if(!TextUtils.isEmpty(userlist.get(selectPo).mobilePhone)){
				userName.username.setText(userlist.get(selectPo).mobilePhone);
			}else if(!TextUtils.isEmpty(userlist.get(selectPo).email)){
				userName.username.setText(userlist.get(selectPo).email);
			}
			Bitmap bitmap = userlist.get(selectPo).getUserHead();
			userName.userhead.setImageBitmap(bitmap);
			// Tapping the avatar or the name selects the account; tapping the delete icon asks to
			// remove it.
			userName.userhead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_handler.obtainMessage(POPMSG_SELUSER,selectPo,0).sendToTarget();
				}
			});
			userName.username.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_handler.obtainMessage(POPMSG_SELUSER,selectPo,0).sendToTarget();
				}
			});
			userName.deluser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_handler.obtainMessage(POPMSG_DELUSER,selectPo,0).sendToTarget();
				}
			});
			return convertView;
		}
		/**
		 * Holds the row's views so a recycled row needs no further findViewById calls.
		 */
		private class UserName{
			public TextView username;
			public ImageView deluser;
			public ImageView userhead;
		}
	}
}
