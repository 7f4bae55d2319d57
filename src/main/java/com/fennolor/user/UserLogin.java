/*
 * Each operation puts URL-encoded form values into a map and posts it to SERVER_URL plus a servlet
 * name through request. request checks connectivity, makes the call and splits the reply into a
 * numeric code and optional data. post returns only the code; postForUser, used by login and
 * register, also turns the data into a UserInfo and hands it back in out[0]. Any failure along the
 * way becomes result 0.
 */
package com.fennolor.user;

import android.content.Context;

import com.fennolor.net.NetWork;
import com.fennolor.net.OKNetUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户帐号的云端操作:登录、注册、找回密码、修改手机号/邮箱/资料。
 * 均为同步网络请求,须在工作线程调用。返回码:0 = 网络不通或无法连接服务器,1 = 成功,
 * 2 = 帐号密码错误或验证码错误,3 = 帐号不存在,501 = 手机号/邮箱已被使用。
 */
public class UserLogin {

    public static final String SERVER_URL = "http://health.vendor.example/";

    public static final int RESULT_NETWORK_ERR = 0, RESULT_OK = 1, RESULT_ERR = 2, RESULT_NO_USER = 3,
            RESULT_ACCOUNT_USED = 501;

    /**
     * 登录
     * @param user 含手机号或邮箱及密码
     * @param type 1:手机号登录 5:邮箱登录
     * @param out out[0] 登录成功时为服务器上的完整用户信息
     */
    public static int login(UserInfo user, int type, Context context, UserInfo[] out) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TYPE", type);
        // Type 5 sends the email as the account; any other type sends the mobile phone.
        map.put("ACCOUNT", enc(type == 5 ? user.email : user.mobilePhone));
        map.put("PASSWORD", enc(user.password));
        // The plain password goes along so the returned user can keep it.
        return postForUser("UserLoginServlet", map, user.password, context, out);
    }

    /**
     * 注册新帐号,验证码由 AuthCode 发送到该手机号/邮箱
     * @param user 含手机号或邮箱、密码和昵称(name)
     * @param type 1:手机号 5:邮箱
     * @param out out[0] 成功时为新建的用户
     */
    public static int register(UserInfo user, int type, String code, Context context, UserInfo[] out) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TYPE", type);
        map.put("ACCOUNT", enc(type == 5 ? user.email : user.mobilePhone));
        map.put("CODE", enc(code));
        map.put("PASSWORD", enc(user.password));
        map.put("name", enc(user.name));
        return postForUser("UserRegisterServlet", map, user.password, context, out);
    }

    /**
     * 找回密码
     * @return 0:网络不通 1:成功 2:验证码错误 3:帐号不存在
     */
    public static int forgetPassword(String account, int type, String userName, String code, String newPassword,
            Context context) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TYPE", type);
        map.put("ACCOUNT", enc(account));
        map.put("CODE", enc(code));
        map.put("PASSWORD", enc(newPassword));
        return post("ForgetPasswordServlet", map, context);
    }

    /**
     * 修改手机号,user.mobilePhone 为新号码
     */
    public static int modifyTelNumber(String userId, String smsCode, UserInfo user, Context context) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", enc(userId));
        map.put("TelNumber", enc(user.mobilePhone));
        map.put("CODE", enc(smsCode));
        return post("ModifyTelNumberServlet", map, context);
    }

    /**
     * 修改邮箱
     */
    public static int modifyEMail(String userId, String code, String newEmail, Context context) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", enc(userId));
        map.put("EMAIL", enc(newEmail));
        map.put("CODE", enc(code));
        return post("ModifyEMailServlet", map, context);
    }

    /**
     * 修改普通资料(含密码)
     */
    public static int modifyOrdinaryInfo(Context context, UserInfo user) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", enc(user.userId));
        // The password is sent with the other profile fields.
        map.put("PASSWORD", enc(user.password));
        map.put("name", enc(user.name));
        map.put("email", enc(user.email));
        map.put("sex", enc(user.sex));
        map.put("birthday", enc(user.birthday));
        map.put("height", enc(user.height));
        map.put("weight", enc(user.weight));
        map.put("allergy", enc(user.allergy));
        return post("ModifyUserInfoServlet", map, context);
    }

    private static int post(String servlet, Map<String, Object> map, Context context) {
        String[] reply = request(servlet, map, context);
        // Example: a reply "501" yields 501; codes pass through unchecked.
        return reply == null ? RESULT_NETWORK_ERR : Integer.valueOf(reply[0]);
    }

    private static int postForUser(String servlet, Map<String, Object> map, String password, Context context,
            UserInfo[] out) {
        String[] reply = request(servlet, map, context);
        if (reply == null) {
            return RESULT_NETWORK_ERR;
        }
        int result = Integer.valueOf(reply[0]);
        // Only success parses a user; any other code is returned with out[0] left alone.
        if (result == RESULT_OK) {
            try {
                // A reply with no data line, or JSON without userId, throws; the catch turns that
                // into 0.
                UserInfo user = fromJson(new JSONObject(reply[1]));
                // 服务器不返回密码,保留本地输入的密码供下次自动登录
                user.password = password;
                // Called once all fields, the password included, are set.
                user.initUserData();
                // out must have at least one element.
                out[0] = user;
            } catch (Exception e) {
                e.printStackTrace();
                return RESULT_NETWORK_ERR;
            }
        }
        return result;
    }

    /**
     * 回复格式:第一行为结果码,其后(可选)为数据。无网络、连接失败或回复无法解析时返回null
     */
    private static String[] request(String servlet, Map<String, Object> map, Context context) {
        // Without a connection no request is made.
        if (!NetWork.netWorkIsOK(context)) {
            return null;
        }
        try {
            // Trimming the whole reply drops a trailing newline.
            String reply = OKNetUtil.getInstance().synPostStr(SERVER_URL + servlet, map).trim();
            // Limit 2 keeps everything after the first newline in one piece, so multi-line JSON
            // survives. Example: "1\n{...}" gives ["1", "{...}"], and "2" gives ["2"].
            String[] lines = reply.split("\n", 2);
            // Also strips a carriage return left by CRLF line ends.
            lines[0] = lines[0].trim();
            // A first line that is not all digits, such as plain text or an empty reply, counts as
            // a failed request.
            if (!lines[0].matches("[0-9]+")) {
                return null;
            }
            return lines;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static UserInfo fromJson(JSONObject json) throws JSONException {
        UserInfo user = new UserInfo();
        // userId is required; the other fields use optString, which does not throw when a key is
        // absent.
        user.userId = json.getString("userId");
        user.userName = json.optString("userName");
        user.name = json.optString("name");
        user.mobilePhone = json.optString("mobilePhone");
        user.email = json.optString("email");
        user.sex = json.optString("sex");
        user.birthday = json.optString("birthday");
        user.height = json.optString("height");
        user.weight = json.optString("weight");
        user.bloodType = json.optString("bloodType");
        user.allergy = json.optString("allergy");
        user.registerTime = json.optString("registerTime");
        return user;
    }

    /** 表单值在此编码, OKNetUtil.synPostStr 按原样拼接 */
    private static String enc(String value) {
        try {
            // A null value is sent as empty. Example: "a b@c" becomes "a+b%40c".
            return URLEncoder.encode(value == null ? "" : value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this branch is not reached in
            // practice.
            return "";
        }
    }
}
