/*
 * Tests balance queries, ordering through the pay app, feedback, activation, and SdkServerUtil's
 * helpers for channel, platform id, app channel, vendor and signing. Network calls are awaited
 * through calls, as in the other tests. The file-backed helpers read JSON from paths held in
 * StoreFileUtil's static fields and keep the values in static fields, which forgetStoreData
 * empties so a later file is read within the same test.
 */
package com.tortetro.sdkcore.aas.logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.tortetro.sdkcore.StandInTest;
import com.tortetro.sdkcore.entry.SnailData;
import com.tortetro.sdkcore.open.MiscCallbackListener;
import com.tortetro.sdkcore.open.OnActiveResultListener;
import com.tortetro.sdkcore.open.QueryBalanceListener;
import com.tortetro.sdkcore.open.SDKType;
import com.tortetro.sdkcore.util.Const;
import com.tortetro.sdkcore.util.MD5;
import com.tortetro.sdkcore.util.ShareUtil;
import com.tortetro.sdkcore.util.StoreFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class StoreTest extends StandInTest {

    /**
     * Logs code, coins and tickets; every failure below reports -1 for both amounts.
     */
    private final QueryBalanceListener balance = (code, coins, tickets) ->
            calls.add("balance " + code + " " + coins + " " + tickets);

    private final OnActiveResultListener active = new OnActiveResultListener() {
        public void needActive() { calls.add("needActive"); }
        public void unwantedActive() { calls.add("unwantedActive"); }
    };

    @Test
    public void queriesTheBalance() throws Exception {
        login("payer", "pw");
        dispatcher.queryBalance(app, balance);
        awaitCall("balance 0 0 0");
        dispatcher.saveSessionId("dead");
        dispatcher.queryBalance(app, balance);
        awaitCall("balance 1008 -1 -1");
        // With the stub stopped the query ends with -16. startStub then gives tearDownStandIn a
        // running server to stop.
        stub.stop();
        dispatcher.queryBalance(app, balance);
        awaitCall("balance -16 -1 -1");
        startStub();
    }

    @Test
    public void paysForAnOrderInThePayApp() {
        MiscCallbackListener.setListener(new MiscCallbackListener() {
            public void onFinishLogin(int code) { }
            public void onFinishPay(int code) { calls.add("pay " + code); }
        });
        login("buyer", "pw");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Sends the game's order G-1 to /sdk/user/order, then starts the pay app for a result. The
        // intent carries the server's numeric order id and the money 600 as String extras.
        SdkServerUtil.submitOrder(activity, "G-1", "7", "gem", 2, 600, "two gems");
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(SdkServerUtil.SNAIL_PAY_ACTIVITY_REQUESTCODE, started.requestCode);
        Intent intent = started.intent;
        assertEquals("com.tortetro.obox.OBOX_APP_PAY", intent.getAction());
        String orderId = intent.getStringExtra("com.tortetro.oboxpay.appOrder");
        assertEquals("G-1", stub.received("/sdk/user/order").get(0).params.get("cOrderNum"));
        assertTrue(Long.parseLong(orderId) > 0);
        assertEquals("600", intent.getStringExtra("com.tortetro.oboxpay.money"));

        // With a dead session the order fails before the pay app starts, and onFinishPay gets
        // 1008.
        dispatcher.saveSessionId("dead");
        SdkServerUtil.submitOrder(activity, "G-2", "7", "gem", 1, 300, "one gem");
        awaitCall("pay 1008");
    }

    @Test
    public void sendsFeedback() {
        login("writer", "pw");
        SdkServerUtil.feedBack("great game", "me@example.com", code -> calls.add("feedback " + code));
        awaitCall("feedback 0");
        // Empty content and contact end with 1001.
        SdkServerUtil.feedBack("", "", code -> calls.add("feedback " + code));
        awaitCall("feedback 1001");
    }

    @Test
    public void asksForActivation() {
        login("activator", "pw");
        SdkServerUtil.getActiveState(active);
        awaitCall("needActive");
        // The activation URL stored on SnailData holds the uid.
        assertTrue(SnailData.getInstance().getActiveUrl().contains(dispatcher.getUid()));
        dispatcher.saveSessionId("dead");
        SdkServerUtil.getActiveState(active);
        // With a dead session the answer is unwantedActive rather than an error.
        awaitCall("unwantedActive");
    }

    /**
     * Writes text to the file whose path sits in the named StoreFileUtil static field, making its
     * folders first.
     */
    private static void write(String staticPathField, String text) throws Exception {
        File file = new File((String) ReflectionHelpers.getStaticField(StoreFileUtil.class, staticPathField));
        file.getParentFile().mkdirs();
        StoreFileUtil.writeFileSdcard(file.getPath(), text);
    }

    private static void forgetStoreData() {
        for (String field : new String[] {"sPlatformVersion", "sChannel", "sPlatformId"}) {
            ReflectionHelpers.setStaticField(StoreFileUtil.class, field, "");
        }
    }

    @Test
    public void channelAndPlatform() throws Exception {
        // With no store file these come back as 630 and 36. The list file is then matched by
        // package name, so only this app's entry counts.
        assertEquals("630", SdkServerUtil.getChannel(app));
        assertEquals("36", SdkServerUtil.getPlatformId());
        write("OTO_FILE", "{\"list\":[{\"CPackageName\":\"other\",\"CPlatformVersion\":\"0\",\"CChannel\":\"0\","
                + "\"IPlatformId\":\"0\"},{\"CPackageName\":\"" + app.getPackageName()
                + "\",\"CPlatformVersion\":\"3.1\",\"CChannel\":\"812\",\"IPlatformId\":\"40\"}]}");
        assertEquals("812", SdkServerUtil.getChannel(app));
        assertEquals("40", SdkServerUtil.getPlatformId());
        assertEquals("3.1", StoreFileUtil.getPlatformVersion());

        // Under O2O the platform id is 6 whatever the file holds, and a saved c_f_l value replaces
        // the channel.
        Const.curSDKType = SDKType.O2O;
        assertEquals("6", SdkServerUtil.getPlatformId());
        ShareUtil.save(app, "c_f_l", "555");
        assertEquals("555", SdkServerUtil.getChannel(app));

        Const.curSDKType = SDKType.HAND;
        // Under HAND the single-object SDDATA file is read once forgetStoreData has dropped the
        // values taken from the list file.
        forgetStoreData();
        write("SDDATA_FILE_NAME", "{\"CPlatformVersion\":\"1.0\",\"CChannel\":\"9\",\"IPlatformId\":\"51\"}");
        assertEquals("51", SdkServerUtil.getPlatformId());
        assertEquals("1.0", StoreFileUtil.getPlatformVersion());
    }

    @Test
    public void appChannelFromThePackageFileIsCached() throws Exception {
        // With no channel entry the result is empty. Nulling acId on SnailData makes the next call
        // read the package again.
        assertEquals("", SdkServerUtil.getAppChannel(app));
        ReflectionHelpers.setField(SnailData.getInstance(), "acId", null);

        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        // The channel is the part of a META-INF entry name after snailchannel_, read from the APK
        // at sourceDir.
        zip.putNextEntry(new ZipEntry("META-INF/snailchannel_1234"));
        zip.closeEntry();
        zip.close();
        app.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("1234", SdkServerUtil.getAppChannel(app));
        // Once read, the channel is kept: a missing APK still gives 1234.
        app.getApplicationInfo().sourceDir = "missing";
        assertEquals("1234", SdkServerUtil.getAppChannel(app));
    }

    @Test
    public void vendorSignAndAccountView() {
        // With no subscriber id the vendor is N/A; with this subscriber id it is 1.
        assertEquals("N/A", SdkServerUtil.getVendor(app));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460011234567890");
        assertEquals("1", SdkServerUtil.getVendor(app));

        // An empty builder signs to empty; otherwise the sign is the lower-case MD5 of the text
        // followed by Const.SIGN.
        assertEquals("", SdkServerUtil.getSign(new StringBuilder()));
        assertEquals(MD5.encrypt("abc" + Const.SIGN).toLowerCase(), SdkServerUtil.getSign(new StringBuilder("abc")));

        dispatcher.saveAccount("viewer");
        TextView view = new TextView(app);
        // setAccount shows the plain saved account name in the view.
        SdkServerUtil.setAccount(view);
        assertEquals("viewer", view.getText().toString());
    }
}
