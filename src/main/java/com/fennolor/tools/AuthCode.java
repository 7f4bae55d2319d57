/*
 * Requests a verification code by SMS or e-mail from a web service and reports the outcome to the
 * caller's Handler. Each method checks the number or address with UserInfo first, then posts a
 * form on a new thread because the OKNetUtil call blocks. The trimmed reply becomes a message: a
 * six-digit reply is the code, any other numeric reply is sent as its own message code, and
 * exceptions become AUTHCODE_HANDLERMSG_FAIL.
 */
package com.fennolor.tools;

import android.content.Context;
import android.os.Handler;

import com.fennolor.net.OKNetUtil;
import com.fennolor.user.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class AuthCode {
	
	//定义消息
	public static final int AUTHCODE_HANDLERMSG_PHONEERR=0x101,AUTHCODE_HANDLERMSG_FAIL=0x102,AUTHCODE_HANDLERMSG_SUCCESS=0x100;

	/**
	 * 发送短信验证码
	 * @param messagetype 验证码用途
	 * @param handler	当前Activity Handler
	 * @param phoneNum	用户接收验证码的手机号
	 * @param context	当前上文
	 */
	public static void getAuthCode(final String messagetype,final Handler handler, final String phoneNum, Context context) {
		new Thread() {
			public void run() {
				super.run();
				if (!UserInfo.isMobileNO(phoneNum)) {
					// 手机号码格式不正确
					handler.sendEmptyMessage(AUTHCODE_HANDLERMSG_PHONEERR);
					return;
				}
				// 将被处理的消息
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("TelNumber", phoneNum);
				map.put("MessageType", messagetype);
				try {
						String CodeorFalseCode = OKNetUtil.getInstance().synPostStr("http://health.vendor.example/GetVerifyCode",map).trim();
					// For example, "123456" gives what 0x100 with the code in obj, "3" gives what
					// 3, and a non-numeric reply throws NumberFormatException and gives
					// AUTHCODE_HANDLERMSG_FAIL.
					if (CodeorFalseCode.matches("[0-9]{6}"))
						// 成功则验证码
						handler.obtainMessage(AUTHCODE_HANDLERMSG_SUCCESS,
								0, 0, CodeorFalseCode).sendToTarget();
					else
						// 失败则错误代码
						handler.sendEmptyMessage(Integer
								.valueOf(CodeorFalseCode));

				} catch (Exception e) {
					e.printStackTrace();
					// 请检查网络
					handler.sendEmptyMessage(AUTHCODE_HANDLERMSG_FAIL);
				}
			}
		}.start();
	}

	/**
	 * 发送邮箱验证码
	 * @param messagetype 验证码用途
	 * @param handler	当前Activity Handler
	 * @param Email	用户接收验证码的邮箱
	 * @param context	当前上文
	 */
	public static void getAuthCodeByEmail(final String messagetype,final Handler handler, final String Email, Context context) {
		new Thread() {
			public void run() {
				super.run();
				// An address that fails the check reuses the phone-error code.
				if (!UserInfo.checkEmail(Email)) {
					// 邮箱格式不正确
					handler.sendEmptyMessage(AUTHCODE_HANDLERMSG_PHONEERR);
					return;
				}
				// 将被处理的消息
				String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
						"<Root>" +
						"<VERSION>1.0</VERSION>" +
						"<ITEM>" +
						"<SMTP>smtp.vendor.example</SMTP>" +
						"<FROM>mailer@vendor.example</FROM>" +
						"<TO>"+Email+"</TO>" +
						"<COPYTO></COPYTO>" +
						"<SUBJECT></SUBJECT>" +
						"<CONTENT></CONTENT>" +
						"<USERNAME>mailer@vendor.example</USERNAME>" +
						"<PASSWORD>PASSWORD_PLACEHOLDER</PASSWORD>" +
						"<FILENAME></FILENAME>" +
						"</ITEM></Root>";

				Map<String, Object> map = new HashMap<String, Object>();
				// The EMAIL field carries the mail-job XML built above, with the recipient in its
				// TO element; the other fields are fixed.
				map.put("EMAIL", content);
				map.put("MessageType", messagetype);
				try {
					String CodeorFalseCode = OKNetUtil.getInstance().synPostStr("http://health.vendor.example/SendMail",map).trim();
					// Same reply handling as getAuthCode.
					if (CodeorFalseCode.matches("[0-9]{6}"))
						// 成功则验证码
						handler.obtainMessage(AUTHCODE_HANDLERMSG_SUCCESS,0,0,CodeorFalseCode).sendToTarget();
					else
						// 失败则错误代码
						handler.sendEmptyMessage(Integer.valueOf(CodeorFalseCode));

				} catch (Exception e)
				{
					e.printStackTrace();
					// 请检查网络
					handler.sendEmptyMessage(AUTHCODE_HANDLERMSG_FAIL);
				}
			}
		}.start();
	}
}
