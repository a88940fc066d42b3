/*
 * Tests LoginDispatcher's account-security calls against the PlatformStub server: password change,
 * email and mobile binding, password reset by SMS, SSO tickets and the gift result. Each test logs
 * in through login, fires a call, waits for the matching string in calls, then checks the toast
 * text, the dispatcher's stored values and what the stub recorded. Several tests save the session
 * id "dead" before a second call to drive its failure path.
 */
package com.tortetro.sdkcore.aas.logic;

import static org.junit.Assert.*;

import com.tortetro.sdkcore.StandInTest;
import com.tortetro.sdkcore.open.BindCallbackListener;
import com.tortetro.sdkcore.open.OnGetGiftListener;
import com.tortetro.sdkcore.open.ResetPwdListener;
import com.tortetro.sdkcore.util.SsoUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformStub;

public class AccountSecurityTest extends StandInTest {

    /**
     * Both overloads log into calls. The two-argument one adds the mobile, which is how
     * bindsAMobile tells "bind 2 13700137000" from the bare codes.
     */
    private final BindCallbackListener bind = new BindCallbackListener() {
        public void onResult(int code) { calls.add("bind " + code); }
        public void onResult(int code, String mobile) { calls.add("bind " + code + " " + mobile); }
    };

    private final ResetPwdListener reset = code -> calls.add("reset " + code);

    /**
     * Records the TGT with its session id, the ST, or a bare "fail", so tests can split the TGT
     * line on spaces.
     */
    private final SsoUtil.SnailGetSSOListener sso = new SsoUtil.SnailGetSSOListener() {
        public void onGetTGTSuccess(String tgt, String sessionid) { calls.add("tgt " + tgt + " " + sessionid); }
        public void onGetStSuccess(String st) { calls.add("st " + st); }
        public void onFail(String msg, Throwable e) { calls.add("fail"); }
    };

    @Test
    public void changesThePassword() {
        login("changer", "old");
        String session = dispatcher.getSsoSessionId();
        dispatcher.changePwd(md5("old"), md5("new"));
        awaitCall("forwardTo");
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(md5("new"), dispatcher.getPassword());
        assertEquals(md5("new"), dispatcher.getPassword("changer"));
        // A password change also replaces the SSO session id the dispatcher holds.
        assertNotEquals(session, dispatcher.getSsoSessionId());
        assertEquals(md5("new"), stub.account("changer").password);
    }

    @Test
    public void wrongOldPasswordOrDeadSession() {
        login("changer2", "old");
        dispatcher.changePwd(md5("bad"), md5("new"));
        awaitCall("end 0");
        assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());

        calls.clear();
        // A dead SSO session makes the change end with 0 and sets the change-password flag.
        // checkChangPwdFlag then logs the user out and clears the flag.
        dispatcher.saveSsoSessionId("dead");
        dispatcher.changePwd(md5("old"), md5("new"));
        awaitCall("end 0");
        assertTrue(dispatcher.getChangPwdFlag());
        dispatcher.checkChangPwdFlag();
        assertFalse(dispatcher.isLogin());
        assertFalse(dispatcher.getChangPwdFlag());
    }

    @Test
    public void bindsAnEmail() {
        PlatformStub.Account account = login("mailer", "pw");
        // The blank address sends nothing: after both calls the stub has exactly one emailAuth.do.
        dispatcher.bindEmail(" ");
        dispatcher.bindEmail("mailer@example.com");
        awaitCall("forwardTo");
        assertEquals("验证邮件已发送", ShadowToast.getTextOfLatestToast());
        assertEquals("mailer@example.com", account.email);
        assertEquals(1, stub.received("emailAuth.do").size());
    }

    @Test
    public void bindsAMobile() {
        login("binder", "pw");
        // The bind codes trace the flow. The account was made with no mobile and gives 3. A sent
        // code gives 4, a wrong code 8, and a good bind 4 again. Finally 2 comes back with the
        // bound number.
        dispatcher.getBindMobileNum(bind);
        awaitCall("bind 3");
        dispatcher.getMobileCode("13700137000", bind);
        awaitCall("bind 4");
        dispatcher.bindMobile("13700137000", "x", bind);
        awaitCall("bind 8");
        calls.clear();
        dispatcher.bindMobile("13700137000", stub.smsCode("13700137000"), bind);
        awaitCall("bind 4");
        dispatcher.getBindMobileNum(bind);
        awaitCall("bind 2 13700137000");
    }

    @Test
    public void resetsAForgottenPasswordBySms() {
        stub.addAccount("forgot", "old", "13600136000");
        stub.addAccount("unbound", "old", "");
        dispatcher.queryPassPortMobile("unbound", reset);
        awaitCall("reset -1");
        assertEquals("您的账号尚未绑定手机！", ShadowToast.getTextOfLatestToast());

        calls.clear();
        dispatcher.queryPassPortMobile("forgot", reset);
        awaitCall("reset 0");
        // Index 1 is the second querypassportmobile request, the one for "forgot"; its path must
        // carry the app id 1001 set in setUpStandIn.
        assertTrue(stub.received("/querypassportmobile").get(1).path.startsWith("/api/1001/"));
        String code = stub.smsCode("forgot");
        calls.clear();
        // A code with an extra leading x is refused with -1. The real code then succeeds, the new
        // password is kept under the account name as MD5, and a fresh login with it reaches
        // forwardTo.
        dispatcher.resetPassword("forgot", "x" + code, "fresh", reset);
        awaitCall("reset -1");
        calls.clear();
        dispatcher.resetPassword("forgot", code, "fresh", reset);
        awaitCall("reset 0");
        assertEquals(md5("fresh"), dispatcher.getPassword("forgot"));

        dispatcher.generalLogin("forgot", md5("fresh"), false);
        awaitCall("forwardTo");
    }

    @Test
    public void getsSsoTickets() {
        login("ssouser", "pw");
        String session = dispatcher.getSsoSessionId();
        dispatcher.snailGetTGT(app, sso);
        await(() -> calls.stream().anyMatch(c -> c.startsWith("tgt ")));
        // The first entry reads "tgt <tgt> <session>", so index 1 is the ticket and index 2 must
        // equal the logged-in SSO session id.
        String[] tgt = calls.get(0).split(" ");
        assertTrue(tgt[1].startsWith("https://sso.company.example/v1/tickets/TGT-"));
        assertEquals(session, tgt[2]);

        SsoUtil.postST("http://game.example/", tgt[1], sso);
        await(() -> calls.stream().anyMatch(c -> c.startsWith("st ST-")));

        // With a dead SSO session the TGT request reports fail.
        dispatcher.saveSsoSessionId("dead");
        dispatcher.snailGetTGT(app, sso);
        awaitCall("fail");
    }

    @Test
    public void giftResult() {
        dispatcher.setGetLiftListener(new OnGetGiftListener() {
            public void onSuccess() { calls.add("gift ok"); }
            public void onFailure() { calls.add("gift failed"); }
        });
        // Code 0 reaches onSuccess and code 3 reaches onFailure, both on the calling thread, since
        // the assertion follows with no wait.
        dispatcher.setGetLiftResult(0);
        dispatcher.setGetLiftResult(3);
        assertEquals("[gift ok, gift failed]", calls.toString());
    }
}
