package com.tortetro.sdkcore.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.tortetro.sdkcore.StandInTest;
import com.tortetro.sdkcore.aas.model.LoginRole;
import com.tortetro.sdkcore.entry.SnailData;
import com.tortetro.sdkcore.util.ShareUtil;
import com.tortetro.sdkcore.util.SnailUtil;
import com.tortetro.sdkcore.util.TimerCountTask;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class LocalDataTest extends StandInTest {

    private static String voucher(String id, int cType, String sms, String name, int balance) {
        return "{\"iVoucherId\":\"" + id + "\",\"cType\":" + cType + ",\"cIsSms\":\"" + sms
                + "\",\"cVoucherName\":\"" + name + "\",\"iBalance\":" + balance + "}";
    }

    private static JSONObject answer(String... rows) throws JSONException {
        return new JSONObject("{\"header\":[\"voucherName\",\"list\"],\"data\":[" + String.join(",", rows) + "]}");
    }

    @Test
    public void vouchers() throws Exception {
        SnailTicketCache cache = SnailTicketCache.getInstance();
        String smsGroup = "[\"A\",[" + voucher("v1", 1, "1", "短信券", 5) + "," + voucher("v2", 1, "0", "x", 3) + "]]";
        String plainGroup = "[\"C\",[" + voucher("v5", 1, "0", "普通券", 4) + "]]";
        cache.initTickets(answer(smsGroup, plainGroup), "138");
        assertEquals("138", cache.getTel());
        assertEquals(12, cache.getSecletedMoney());
        assertEquals("短信券,普通券", cache.getSecTickets());
        assertEquals("短信券", cache.getSecSMSTicName());
        assertTrue(cache.needSms());
        assertEquals("", cache.getIVoucherId());

        cache.initTickets(answer(plainGroup, "[\"D\",[]]"), "");
        assertFalse(cache.needSms());
        assertEquals("", cache.getSecSMSTicName());
        cache.clear();
        assertFalse(cache.hasData());

        try {
            cache.initTickets(new JSONObject("{\"header\":[\"list\"]}"), "");
            fail();
        } catch (JSONException e) {
            assertTrue(e.getMessage().contains("{\"header\":[\"list\"]}"));
        }
    }

    @Test
    public void aPremiumGroupCountsItsSelectedEntry() throws Exception {
        SnailTicketCache cache = SnailTicketCache.getInstance();
        String premium = "[\"B\",[" + voucher("v3", 2, "1", "高级券", 10) + "," + voucher("v4", 2, "0", "y", 20) + "]]";
        cache.initTickets(answer(premium, "[\"C\",[" + voucher("v5", 1, "0", "普通券", 4) + "]]"), "");
        assertEquals(14, cache.getSecletedMoney());
        assertEquals("高级券,普通券", cache.getSecTickets());
        assertEquals("v3", cache.getIVoucherId());
        assertTrue(cache.needSms());
        assertEquals("高级券", cache.getSecSMSTicName());
    }

    @Test
    public void rolesAfterLogin() throws Exception {
        LoginRole roles = LoginRole.getInstance();
        roles.initData(new JSONArray("[[\"1\",\"a\"],[\"2\",\"b\"]]"), new JSONArray("[\"id\",\"name\"]"));
        assertEquals("b", roles.getRoleMap()[1].get("name"));
        assertEquals("1", roles.getRoleMap()[0].get("id"));
        roles.clear();
        assertNull(roles.getRoleMap());
    }

    private static Map<String, String> config(String name, String status, String conf) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("cFuncName", name);
        map.put("cStatus", status);
        map.put("sConf", conf);
        map.put("iPlatformId", " 36 ");
        return map;
    }

    @Test
    public void platformConfiguration() {
        SnailData data = SnailData.getInstance();
        assertNull(data.getConfigData("hotline"));
        assertTrue(data.isPayOpen());
        assertFalse(data.isTradeOpen());
        assertEquals("000-00000000", data.getHotLine());
        data.setConfigData(config("payonfloat ", "0", null));
        data.setConfigData(config("tradeonfloat", "1", null));
        data.setConfigData(config("giftpacks", "1", null));
        data.setConfigData(config("activationcode", "1", null));
        data.setConfigData(config("hotline", "1", "400-1234567"));
        assertFalse(data.isPayOpen());
        assertTrue(data.isTradeOpen() && data.isGiftPacksOpen() && data.isActivationCodeOpen());
        assertEquals("400-1234567", data.getHotLine());
        assertEquals(Integer.valueOf(36), data.getConfigData("hotline").iPlatformId);
        assertNull(data.getConfigData("none"));

        assertFalse(data.islandscape());
        data.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertTrue(data.islandscape());

        assertTrue(data.needReadAppCId());
        data.setAppCId("c1");
        assertFalse(data.needReadAppCId());
        assertEquals("c1", data.getAppCId());
    }

    @Test
    public void countdown() {
        StringBuilder ticks = new StringBuilder();
        TimerCountTask task = new TimerCountTask();
        task.setTimeTaskListener(new TimerCountTask.OnTimerTaskListener() {
            public void notifyUIRefresh(int timeLeft) { ticks.append(timeLeft).append(' '); }
            public void notifyCountFinish() { ticks.append("done "); }
        });
        task.isRun = true;
        task.startTimer(3);
        await(() -> !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
        advance(1);
        assertEquals("2 ", ticks.toString());
        advance(2);
        assertEquals("2 1 done ", ticks.toString());
        assertFalse(task.isRun);

        task.isRun = true;
        task.startTimer(5);
        await(() -> !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
        task.stopCount();
        advance(5);
        assertEquals("2 1 done ", ticks.toString());
    }

    @Test
    public void deviceIdentity() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("356938035643809");
        assertEquals("356938035643809", SnailUtil.getCIMEI(app));
        shadowOf(tm).setDeviceId(null);
        assertEquals("02:00:00:00:00:00", SnailUtil.getCIMEI(app));
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(noMac);
        assertEquals("stored", "02:00:00:00:00:00", SnailUtil.getCIMEI(app));
        ShareUtil.clear(app, "e_c_e");
        String random = SnailUtil.getCIMEI(app);
        assertEquals(36, random.length());
        assertEquals(random, SnailUtil.getCIMEI(app));

        String uuid = SnailUtil.getDeviceUUID(app);
        assertEquals("unknown", uuid);
        shadowOf(tm).setDeviceId("356938035643809");
        assertEquals("stored first", uuid, SnailUtil.getDeviceUUID(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        assertEquals("356938035643809", SnailUtil.getDeviceUUID(app));

        String[][] providers = {{"460001", "2"}, {"460021", "2"}, {"460011", "1"}, {"460031", "3"}, {"310260", ""}};
        for (String[] p : providers) {
            shadowOf(tm).setSubscriberId(p[0]);
            assertEquals(p[1], SnailUtil.getProviderName(app));
        }
    }

    @Test
    public void deviceHelpers() throws Exception {
        assertTrue(SnailUtil.isNetworkAvailable(app));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(SnailUtil.isNetworkAvailable(app));

        int id = SnailUtil.getResId(app, "snail_dialogTitle_txing", "string");
        assertEquals("温馨提示", app.getString(id));
        assertEquals(0, SnailUtil.getLayoutId(app, "snail_none"));
        assertEquals(0, SnailUtil.getDrawableId(app, "snail_none"));

        RuntimeEnvironment.setQualifiers("hdpi");
        assertEquals(14, SnailUtil.dip2px(app, 9));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 7, 42}));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        assertEquals("192.168.7.42", SnailUtil.getIPAddress(app));

        SnailUtil.showToast("经由SnailData");
        assertEquals("经由SnailData", ShadowToast.getTextOfLatestToast());
        SnailData.getInstance().setContext(null);
        SnailUtil.showToast("经由LoginDispatcher");
        assertEquals("经由LoginDispatcher", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedCredentials() {
        assertFalse(dispatcher.checkAID() || dispatcher.checkUUID() || dispatcher.checkAccount()
                || dispatcher.checkPassword());
        dispatcher.saveAID("aid-1");
        dispatcher.saveUUID("uuid-1");
        dispatcher.saveAccount("holder");
        dispatcher.savePassword("abcdef");
        dispatcher.saveRoleSession("rs");
        dispatcher.saveNickName("昵称");
        assertTrue(dispatcher.checkAID() && dispatcher.checkUUID() && dispatcher.checkAccount()
                && dispatcher.checkPassword());
        assertEquals("aid-1", dispatcher.getAID());
        assertEquals("uuid-1", dispatcher.getUUID());
        assertEquals("ABCDEF", dispatcher.getPassword());
        assertEquals("rs", dispatcher.getRoleSession());
        assertEquals("昵称", dispatcher.getNickName());
        assertNotEquals("aid-1", ShareUtil.read(app, "a_i", ""));

        Intent intent = new Intent();
        dispatcher.saveBoolFromRandomReg(true);
        dispatcher.setAccountAndPsw(intent);
        assertEquals("holder", intent.getStringExtra("com.tortetro.cjg.ACCOUNT"));
        assertEquals("ABCDEF", intent.getStringExtra("com.tortetro.cjg.password"));
        assertTrue(intent.getBooleanExtra("com.tortetro.cjg.ifrg", false));

        assertFalse(dispatcher.forwardToLogin(Robolectric.buildActivity(Activity.class).setup().get()));
    }
}
