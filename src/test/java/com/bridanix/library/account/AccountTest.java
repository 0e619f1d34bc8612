package com.bridanix.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.SdkTest;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.stub.SignInService;
import com.bridanix.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends SdkTest {
    private static final String FIZZ = "fizz";
    private StubServer server;
    private String id;

    @Before
    public void startModules() throws Exception {
        server = server();
        // Takes up to nine digits from the nanosecond clock, which keeps users unique between
        // tests on the same server; with "13" in front it gives a mobile of at most 11 digits.
        id = String.valueOf(System.nanoTime() % 1_000_000_000L);
        initNetwork("AccountTest", false);
        JSONObject wx = new JSONObject();
        wx.put("wxAppId", "wx-app-" + id);
        wx.put("wxSecret", "wx-secret");
        // The test below asserts that this WeChat app id and secret show up in YyInter.wxAppId and
        // wxSecret.
        BaseExternal.syncObtain(Request.newInstance("com.bridanix.library.account", "init", wx));
        // initApi waits up to 10 seconds for Api.init's answer; a false answer fails setup.
        assertTrue(initApi());
    }

    /**
     * Blocks up to 10 seconds for whichever callback comes first; a timeout throws
     * TimeoutException and fails the test.
     */
    private static String call(Consumer<AccountApiCallback> job) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        job.accept(new AccountApiCallback() {
            @Override
            public void onSuccess(String userInfo) {
                result.complete("ok:" + userInfo);
            }

            @Override
            public void onFail(String msg) {
                result.complete("fail:" + msg);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Fails with the whole result as its message unless it starts with "ok:", then parses the text
     * after those 3 characters as JSON.
     */
    private static JSONObject ok(String result) {
        assertTrue(result, result.startsWith("ok:"));
        return JSON.parseObject(result.substring(3));
    }

    /**
     * Builds a set-up Activity for the sign-in call; qq picks Account.qqLogin, otherwise
     * Account.wxLogin runs with the WeChat secret set at init.
     */
    private static String signIn(boolean qq, String appId) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CompletableFuture<String> result = new CompletableFuture<>();
        AccountLoginCallback callback = new AccountLoginCallback() {
            @Override
            public void onSuccess(String loginCode) {
                result.complete("ok:" + loginCode);
            }

            @Override
            public void onFail() {
                result.complete("fail");
            }
        };
        if (qq) {
            Account.qqLogin(activity, appId, "qq-secret", callback);
        } else {
            Account.wxLogin(activity, appId, YyInter.wxSecret, callback);
        }
        return result.get(10, TimeUnit.SECONDS);
    }

    private String smsCode(String mobile) throws Exception {
        ok(call(cb -> Account.sendSmsCode(mobile, "bind", cb)));
        return server.smsCode(mobile);
    }

    @Test
    public void registerLoginCodeLoginChangePasswordAndLoginAgain() throws Exception {
        String mobile = "13" + id;
        assertEquals(mobile, ok(call(cb -> Account.passwordRegister(mobile, "pw1", "pw1", cb))).getString("userName"));
        assertEquals(mobile, server.user(mobile).getString("mobile"));
        assertEquals(mobile, ok(call(cb -> Account.passwordLogin(FIZZ, "/user/login-with-password",
                mobile, "pw1", cb))).getString("mobile"));

        ok(call(cb -> Account.sendSmsCode(mobile, "login", cb)));
        String code = server.smsCode(mobile);
        assertNotNull(code);
        // A code with one extra digit must be rejected, and the module reports that case with the
        // message "fail".
        assertEquals("fail:fail", call(cb -> Account.codeLogin(mobile, code + "9", cb)));
        assertEquals(mobile, ok(call(cb -> Account.codeLogin(mobile, code, cb))).getString("userName"));
        // codeLogin posts to the /default path, with the action name and the code in the body,
        // unlike the calls that take the FIZZ prefix.
        assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/default")
                && r.body.contains("login-with-val-code") && r.body.contains(code)));

        // The prefix and the path are joined into the request path; for example, "fizz" and
        // "/user/change-password" give "/fizz/user/change-password", as checked below.
        assertEquals(mobile, ok(call(cb -> Account.sendSmsCode(FIZZ, "/user/send-sms-code", mobile, 2, cb)))
                .getString("mobile"));
        String code2 = server.smsCode(mobile);
        ok(call(cb -> Account.changePassword(FIZZ, "/user/change-password", mobile, code2, "pw2", cb)));
        assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/fizz/user/change-password")
                && r.body.contains(code2)));
        // After the change, the old password must fail and the new one must succeed through
        // AccountApiManager's login.
        assertEquals("fail:wrong user name or password", call(cb -> Account.passwordLogin(FIZZ,
                "/user/login-with-password", mobile, "pw1", cb)));
        assertEquals(mobile, ok(call(cb -> AccountApiManager.Login_with_password(mobile, "pw2", cb)))
                .getString("userName"));
    }

    @Test
    public void registerWithPhoneCodeNeedsMatchingPasswords() throws Exception {
        String name = "reg" + id;
        // Mismatched passwords are refused before any user is created, as the null lookup below
        // proves.
        assertEquals("fail:passwords differ", call(cb -> Account.passwordRegister(FIZZ,
                "/user/register-with-password", name, "pw", "1234", "other", cb)));
        assertNull(server.user(name));
        assertEquals(name, ok(call(cb -> Account.passwordRegister(FIZZ,
                "/user/register-with-password", name, "pw", "1234", "pw", cb))).getString("userName"));
        assertNotNull(server.user(name));
    }

    @Test
    public void wechatUserBindsMobilesEditsProfileAndIsDisabled() throws Exception {
        assertEquals("wx-app-" + id, YyInter.wxAppId);
        assertEquals("wx-secret", YyInter.wxSecret);
        SignInService.signIn(YyInter.wxAppId, "wxuser");
        String loginCode = signIn(false, YyInter.wxAppId);
        assertTrue(loginCode, loginCode.startsWith("ok:wxuser-"));

        String unionId = "union" + id, wxName = "wx_" + unionId;
        // substring(3) drops "ok:" to pass the bare login code; the server stores this user under
        // "wx_" plus the union id.
        ok(call(cb -> AccountApiManager.Wechat_login_um(FIZZ, "/user/wechat-login-um", unionId,
                loginCode.substring(3), "Nick", "refresh", "http://head/1.png", "city", "province",
                "country", "1", cb)));
        JSONObject user = server.user(wxName);
        assertEquals(loginCode.substring(3), user.getString("openId"));
        assertEquals("Nick", user.getString("nickName"));
        assertEquals("http://head/1.png", user.getString("headUrl"));
        assertEquals("1", user.getString("sex"));

        // Four mobiles, one per bind call, each needing its own fresh SMS code.
        String m1 = "141" + id, m2 = "142" + id, m3 = "143" + id, m4 = "144" + id;
        String c1 = smsCode(m1);
        ok(call(cb -> AccountApiManager.Account_Bind_Mobile(FIZZ, "/user/account-bind-mobile", m1, c1, cb)));
        assertEquals(wxName, server.user(m1).getString("userName"));
        String c2 = smsCode(m2);
        ok(call(cb -> Account.accountBindMobile(m2, c2, cb)));
        assertEquals(wxName, server.user(m2).getString("userName"));
        String c3 = smsCode(m3);
        ok(call(cb -> Account.accountBindMobilePassword(m3, c3, "pw3", cb)));
        assertEquals(wxName, server.user(m3).getString("userName"));
        String c4 = smsCode(m4);
        ok(call(cb -> Account.accountBindMobilePassword(FIZZ, "/user/account-bind-mobile-password",
                m4, c4, "pw4", cb)));
        // After the last bind, which also sets a password, the WeChat user's own mobile field is
        // m4.
        assertEquals(m4, server.user(wxName).getString("mobile"));

        ok(call(cb -> Account.modifyUserProfile(FIZZ, "/user/modify-user-profile", "Neo", "2",
                "2000-01-02", "hello", "http://head/2.png", cb)));
        user = server.user(wxName);
        // The five profile fields are joined with | so one assert checks them all in order.
        assertEquals("Neo|2|2000-01-02|hello|http://head/2.png", String.join("|", user.getString("nickName"),
                user.getString("sex"), user.getString("birthday"), user.getString("userCommit"),
                user.getString("headUrl")));

        // Both the answer and the server's record must say disabled.
        assertTrue(ok(call(cb -> Account.disableAccount(FIZZ, "/user/disable-account", cb))).getBooleanValue("disabled"));
        assertTrue(server.user(wxName).getBooleanValue("disabled"));
    }

    @Test
    public void qqAndWechatSignInFailWithoutASignedInUser() throws Exception {
        String qqAppId = "qq-app-" + id;
        SignInService.signIn(qqAppId, "qquser");
        assertTrue(signIn(true, qqAppId).startsWith("ok:qquser-"));
        // After signOut the same QQ app id fails, and WeChat sign-in for an app id with no
        // signed-in user fails the same way.
        SignInService.signOut(qqAppId);
        assertEquals("fail", signIn(true, qqAppId));
        assertEquals("fail", signIn(false, ""));
    }
}
