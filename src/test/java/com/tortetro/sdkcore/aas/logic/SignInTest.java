/*
 * Tests registration, login, role entry, session checks, logout and the local account store of
 * LoginDispatcher and SdkServerUtil against the PlatformStub server. Network results are awaited
 * through calls or the stub's received requests. SdkServerUtil's game-entry and verify calls are
 * asserted straight after they return, so their outcome is settled by then. MiscCallbackListener's
 * static listener is cleared in setUpStandIn, and listenForFinish sets one that collects
 * onFinishLogin codes into finished.
 */
package com.tortetro.sdkcore.aas.logic;

import static org.junit.Assert.*;

import com.tortetro.sdkcore.StandInTest;
import com.tortetro.sdkcore.aas.model.LoginRole;
import com.tortetro.sdkcore.model.AccountListCache;
import com.tortetro.sdkcore.open.MiscCallbackListener;
import com.tortetro.sdkcore.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformStub;

public class SignInTest extends StandInTest {

    /**
     * The onFinishLogin codes in order; tests compare the whole list as text, such as "[0, 0,
     * 9007]".
     */
    private final List<Integer> finished = new ArrayList<Integer>();

    private void listenForFinish() {
        MiscCallbackListener.setListener(new MiscCallbackListener() {
            public void onFinishLogin(int code) { finished.add(code); }
            public void onFinishPay(int code) { }
        });
    }

    @Test
    public void registerThenLogsIn() {
        dispatcher.generalRegister("newuser", "pass1234");
        // Once the stub has the register.do request, the looper clock moves on 3 s so that delayed
        // follow-up work runs before forwardTo is awaited.
        await(() -> !stub.received("register.do").isEmpty());
        advance(3);
        awaitCall("forwardTo");
        assertTrue(dispatcher.isLogin());
        assertEquals("newuser", dispatcher.getPlainAccount());
        assertEquals(md5("pass1234"), dispatcher.getPassword());

        calls.clear();
        // Names are compared without regard to case: NEWUSER collides with newuser and ends with
        // type 1, code -18.
        dispatcher.generalRegister("NEWUSER", "other");
        awaitCall("end 1 -18");
        assertEquals("用户名已存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsInWithAnAccount() {
        PlatformStub.Account account = stub.addAccount("player01", "pw123456", "");
        dispatcher.generalLogin("player01", md5("pw123456"), false);
        awaitCall("forwardTo");
        assertTrue(dispatcher.isLogin());
        assertEquals(account.aid, dispatcher.getAID());
        assertEquals(account.uid, dispatcher.getUid());
        // getAccount gives the masked name and getPlainAccount the typed one;
        // accountIsStoredMasked lists more cases.
        assertEquals("pla***r01", dispatcher.getAccount());
        assertEquals("player01", dispatcher.getPlainAccount());
        assertEquals("player01", dispatcher.getShowAlias());
        // The stored password is found by name regardless of case.
        assertEquals(md5("pw123456"), dispatcher.getPassword("PLAYER01"));
        assertEquals("r" + account.uid, LoginRole.getInstance().getRoleMap()[0].get("nRoleUserId"));
        // The stub receives two /sdk/login reports, and the second carries result 1.
        await(() -> stub.received("/sdk/login").size() == 2);
        assertEquals("1", stub.received("/sdk/login").get(1).params.get("result"));

        calls.clear();
        // loginFromCache sends a second generalLogin.do.
        dispatcher.loginFromCache();
        awaitCall("forwardTo");
        assertEquals(2, stub.received("generalLogin.do").size());
    }

    @Test
    public void wrongPasswordEndsTheLogin() {
        stub.addAccount("player02", "right", "");
        dispatcher.generalLogin("player02", md5("wrong"), false);
        awaitCall("end 0 -14");
        assertEquals("密码不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(dispatcher.isLogin());
    }

    @Test
    public void randomRegisterLogsInWithTheGivenAccount() {
        // randomRegister takes its listener directly; the recording listener is passed, and the
        // new account must exist on the stub under the plain account name.
        SdkServerUtil.randomRegister(app, listener);
        awaitCall("forwardTo");
        assertTrue(dispatcher.isLogin());
        assertTrue(dispatcher.getBoolAboutRandomReg());
        assertNotNull(stub.account(dispatcher.getPlainAccount()));
    }

    @Test
    public void entersTheGameWithARole() {
        listenForFinish();
        PlatformStub.Account account = login("player03", "pw");
        final String[][] identity = new String[1][];
        // The role user id is "r" followed by the uid. The identity arrives through the callback
        // later, hence the await.
        SdkServerUtil.getRoleIdentity("r" + account.uid, (code, data) -> identity[0] = data);
        await(() -> identity[0] != null);
        // Team 0 with an identity sets the role user id and the role session from element 1, and
        // reports 0 at once. The /sdk/enter report reaches the stub later.
        SdkServerUtil.gameLoginByTeam(0, identity[0], app);
        assertEquals("r" + account.uid, dispatcher.getRoleUserId());
        assertEquals(identity[0][1], dispatcher.getRoleSession());
        assertEquals("[0]", finished.toString());
        await(() -> stub.received("/sdk/enter").size() == 1);
        assertEquals(account.uid, stub.received("/sdk/enter").get(0).params.get("uid"));

        // gameLoginDefault uses the bare uid as role user id and reports 0. Team 9007 with a null
        // identity reports 9007 and still sends a second /sdk/enter.
        SdkServerUtil.gameLoginDefault(app);
        assertEquals(account.uid, dispatcher.getRoleUserId());
        SdkServerUtil.gameLoginByTeam(9007, null, app);
        assertEquals("[0, 0, 9007]", finished.toString());
        await(() -> stub.received("/sdk/enter").size() == 2);
    }

    @Test
    public void enteringWithoutLoginGivesMinus3() {
        listenForFinish();
        SdkServerUtil.gameLoginDefault(app);
        // Without a login, both entry paths report -3, even with a full identity array.
        SdkServerUtil.gameLoginByTeam(0, new String[] {"", "", "n", "p"}, app);
        assertEquals("[-3, -3]", finished.toString());
    }

    @Test
    public void verifiesAStoredLogin() {
        login("player04", "pw");
        String oldSession = dispatcher.getSessionId();
        // verifyLogin replaces the session id and sets INIT_STATE to 1; with a dead session it
        // logs out.
        SdkServerUtil.verifyLogin(app);
        assertTrue(dispatcher.isLogin());
        assertNotEquals(oldSession, dispatcher.getSessionId());
        assertEquals(1, SdkServerUtil.INIT_STATE);

        dispatcher.saveSessionId("dead");
        SdkServerUtil.verifyLogin(app);
        assertFalse(dispatcher.isLogin());
    }

    @Test
    public void refusedAppKeyFailsInit() {
        login("player05", "pw");
        // INIT_STATE is a static int on SdkServerUtil, which setUpStandIn does not clear, so the
        // test sets it itself. Here verifyAppInfo sets it to -1, keeps the login and sends no
        // /sdk/online.
        SdkServerUtil.INIT_STATE = 0;
        SdkServerUtil.verifyAppInfo(app);
        assertEquals(-1, SdkServerUtil.INIT_STATE);
        assertTrue(dispatcher.isLogin());
        assertTrue(stub.received("/sdk/online").isEmpty());
    }

    @Test
    public void logoutSendsTheRealUidAndSession() {
        PlatformStub.Account account = login("player06", "pw");
        String session = dispatcher.getSessionId();
        SdkServerUtil.logout(app);
        assertFalse(dispatcher.isLogin());
        await(() -> !stub.received("/sdk/user/logout").isEmpty());
        // nUserId must be the account's uid, and cIdentity the session id read before logout.
        Map<String, String> sent = stub.received("/sdk/user/logout").get(0).params;
        assertEquals(account.uid, sent.get("nUserId"));
        assertEquals(session, sent.get("cIdentity"));
    }

    @Test
    public void accountIsStoredMasked() {
        // For example, abc keeps one letter at each end around one star, abcd one at each end
        // around three, and abcdef two at each end; player01 above keeps three at each end. The
        // plain name is always kept beside the masked one.
        String[][] cases = {{"abc", "a*c"}, {"abcdef", "ab***ef"}, {"abcd", "a***d"}, {"abcdefg", "ab***fg"}};
        for (String[] c : cases) {
            dispatcher.saveAccount(c[0]);
            assertEquals(c[1], dispatcher.getAccount());
            assertEquals(c[0], dispatcher.getPlainAccount());
        }
        // With is_acc_login false, getShowAlias gives the saved alias.
        ShareUtil.save(app, "is_acc_login", false);
        dispatcher.saveAlias("nick");
        assertEquals("nick", dispatcher.getShowAlias());
    }

    @Test
    public void accountListKeepsTheNewestTen() {
        // Twelve names, then User5 again as user5: the repeat moves to the front with its new
        // password, User11 comes next, and the cap of ten drops User0 and User1. Removal also
        // matches names regardless of case.
        for (int i = 0; i < 12; i++) {
            dispatcher.saveAccountArray("User" + i, "P" + i);
        }
        dispatcher.saveAccountArray("user5", "P5b");
        List<AccountListCache.Account> list = dispatcher.getAccountArray();
        assertEquals("user5", list.get(0).accountName);
        assertEquals("user11", list.get(1).accountName);
        assertEquals(10, list.size());
        assertEquals("P5b", dispatcher.getPassword("USER5"));
        assertEquals("", dispatcher.getPassword("user0"));
        dispatcher.removeAccount("User5");
        assertEquals("", dispatcher.getPassword("user5"));
    }
}
