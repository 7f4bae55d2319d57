package com.fennolor.user;

import android.content.Context;

import com.fennolor.Health.CloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** UserLogin against the health-cloud stand-in, reached through the proxy properties. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {
    @Rule
    public CloudRule cloud = new CloudRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the object that was registered, not out[0], so callers log in with the password as
     * typed. register must give 1.
     */
    private UserInfo registered(String phone, String password) throws Exception {
        UserInfo user = new UserInfo();
        user.mobilePhone = phone;
        user.password = password;
        user.name = "Ann";
        UserInfo[] out = new UserInfo[1];
        assertEquals(1, UserLogin.register(user, 1, cloud.code(phone, "GET_REGISTER_CODE"), context, out));
        return user;
    }

    @Test
    public void loginGivesTheServersUser() throws Exception {
        UserInfo user = registered("13800000001", "abcd");
        UserInfo[] out = new UserInfo[1];
        assertEquals(1, UserLogin.login(user, 1, context, out));
        assertEquals("Ann", out[0].name);
        assertEquals("abcd", out[0].password);
        assertEquals("501", cloud.code("13800000001", "GET_MODIFY_CODE"));
    }

    @Test
    public void wrongPasswordGives2() throws Exception {
        UserInfo user = registered("13800000002", "abcd");
        user.password = "wrong";
        assertEquals(2, UserLogin.login(user, 1, context, new UserInfo[1]));
    }

    @Test
    public void unreachableServerGivesTheOfflineCode() throws Exception {
        UserInfo user = registered("13800000003", "abcd");
        cloud.down();
        assertEquals(0, UserLogin.login(user, 1, context, new UserInfo[1]));
    }

    @Test
    public void forgetPasswordNeedsTheCode() throws Exception {
        UserInfo user = registered("13800000004", "abcd");
        String code = cloud.code("13800000004", "GET_MODPASS_CODE");
        // The wrong code is sure to differ from the real one: "000000", or "111111" when "000000"
        // is the real code.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(2, UserLogin.forgetPassword("13800000004", 1, "13800000004", wrong, "efgh", context));
        assertEquals(1, UserLogin.forgetPassword("13800000004", 1, "13800000004", code, "efgh", context));
        // Logging in with the new password shows that the second call changed it on the server.
        user.password = "efgh";
        assertEquals(1, UserLogin.login(user, 1, context, new UserInfo[1]));
    }

    /** UserInfo's text form is read back, also with a short birthday and a register time without seconds. */
    @Test
    public void userTextWithShortDatesIsReadBack() {
        UserInfo user = new UserInfo();
        user.userId = "7";
        user.birthday = "1990-5-7";
        user.registerTime = "2024-05-06 07:08";
        UserInfo back = UserInfo.getUserFormString(user.toString());
        // The round trip keeps the short birthday as it was, while the register time comes back
        // with its colon as an underscore: "07:08" becomes "07_08".
        assertEquals("7|1990-5-7|2024-05-06 07_08", back.userId + "|" + back.birthday + "|" + back.registerTime);
    }
}
