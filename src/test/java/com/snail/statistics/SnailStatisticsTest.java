/*
 * Checks SnailStatistics end to end against PlatformStub. It covers events leaving as POST forms
 * or as GET requests with a user-agent record, the extend_data layouts, storing failed sends and
 * resending them, DBModel's stored-row format, DBManager's status handling, device and card ids,
 * and the network type. The base class supplies app, stub, await and startStub. Tests that reach
 * the network use await, because requests arrive later.
 */
package com.snail.statistics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.snail.statistics.db.DBHelper;
import com.snail.statistics.db.DBManager;
import com.snail.statistics.model.DBModel;
import com.tortetro.sdkcore.StandInTest;
import com.tortetro.sdkcore.aas.logic.SnailLog;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformStub;

public class SnailStatisticsTest extends StandInTest {

    /**
     * Waits until the stub has at least one request for path, then returns the first in its list;
     * asking twice for one path returns the same request.
     */
    private PlatformStub.Received receivedOne(String path) {
        await(() -> !stub.received(path).isEmpty());
        return stub.received(path).get(0);
    }

    /**
     * Counts every row of a table through a fresh DBHelper, closing both the cursor and the helper
     * before returning.
     */
    private int rows(String table) {
        DBHelper helper = new DBHelper(app);
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
        int n = c.getCount();
        c.close();
        helper.close();
        return n;
    }

    @Test
    public void postsAnEventsQueryAsAForm() {
        // The one-argument form sends a POST with the URL's query turned into form fields, so name
        // and n arrive as params.
        SnailStatistics.commitOneEvent(app, "http://log.platform.example/event?name=open&n=1");
        PlatformStub.Received r = receivedOne("/event");
        assertEquals("POST", r.method);
        assertEquals("open", r.params.get("name"));
        assertEquals("1", r.params.get("n"));
    }

    @Test
    public void sendsTheDeviceRecordAsUserAgent() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SnailStatistics.CHANNELID, "77").commit();
        SnailStatistics.initUserAgent(app, true, "cat", "plat", "2.0");
        String ua = SnailStatistics.getUserAgent(app, "last", "ch");
        // A limit of -1 keeps trailing empty fields, so the 16 fields include any empty ones.
        String[] fields = ua.split("\\|", -1);
        assertEquals(16, fields.length);
        assertEquals(SnailStatistics.getDeviceUUID(app), fields[0]);
        assertEquals("77", fields[2]);
        assertEquals("ch", fields[4]);
        assertEquals("Android " + Build.VERSION.RELEASE, fields[10]);
        assertEquals("last", fields[15]);

        // The four-argument form sends a GET, keeping the query on the URL, with the same record
        // as User-Agent.
        SnailStatistics.commitOneEvent(app, "http://log.platform.example/ua?k=v", "last", "ch");
        PlatformStub.Received r = receivedOne("/ua");
        assertEquals("GET", r.method);
        assertEquals("v", r.params.get("k"));
        assertEquals(ua, r.userAgent);
    }

    @Test
    public void appendsTheFullExtendData() {
        // With a channel argument, extend_data equals getExtendData's output minus its prefix;
        // without one, the channel slot reads null, giving the trailing |null|cid|.
        SnailStatistics.commitOneEvent(app, "http://log.platform.example/full?k=v", true, "cid", "9");
        SnailStatistics.commitOneEvent(app, "http://log.platform.example/noChannel?k=v", true, "cid");
        String expected = SnailStatistics.getExtendData(app, SnailStatistics.FULL_DATA, "cid", "9");
        assertEquals(expected.substring("&extend_data=".length()), receivedOne("/full").params.get("extend_data"));
        assertTrue(receivedOne("/noChannel").params.get("extend_data").endsWith("|null|cid|"));
    }

    @Test
    public void extendDataLayouts() {
        String uuid = SnailStatistics.getDeviceUUID(app);
        String version = com.tortetro.sdkcore.util.SnailUtil.getAppVersion(app);
        // SHORT_DATA is |uuid|version|channel|; a null last value adds no slot, and a given one is
        // appended followed by its own bar.
        assertEquals("&extend_data=|" + uuid + "|" + version + "|7|", SnailStatistics.getExtendData(app,
                SnailStatistics.SHORT_DATA, null, "7"));
        assertEquals("&extend_data=|" + uuid + "|" + version + "|7|last|", SnailStatistics.getExtendData(app,
                SnailStatistics.SHORT_DATA, "last", "7"));
        // FULL_DATA has 17 fields, with uuid at 9, the channel at 14 and last at 15; an unknown
        // type such as 5 gives only the prefix.
        String[] full = SnailStatistics.getExtendData(app, SnailStatistics.FULL_DATA, "last", "7").split("\\|", -1);
        assertEquals(17, full.length);
        assertEquals(uuid, full[9]);
        assertEquals("7", full[14]);
        assertEquals("last", full[15]);
        assertEquals("&extend_data=", SnailStatistics.getExtendData(app, 5, "last", "7"));
    }

    @Test
    public void storesAFailedSendAndResendsIt() throws Exception {
        // With the stub stopped, both sends fail, so each is kept as an unsent row. The second
        // targets a path the stub does not serve.
        stub.stop();
        SnailStatistics.commitOneEvent(app, "http://log.platform.example/later?k=1");
        await(() -> DBManager.getInstancs(app).query().size() == 1);
        SnailStatistics.commitOneEvent(app, "http://api.platform.example/store/platform/no/such/call", "a", "b");
        await(() -> DBManager.getInstancs(app).query().size() == 2);

        startStub();
        // With sSaveSendData set, a row deleted after delivery is copied to sendstatistics, so the
        // /later row moves there and the other row stays behind.
        SnailStatistics.sSaveSendData = true;
        SnailStatistics.commitAllData(app);
        await(() -> rows("statistics") == 1 && rows("sendstatistics") == 1);
        assertEquals("1", receivedOne("/later").params.get("k"));
        // the 404 row went back to UNSEND and is read again
        assertEquals(1, DBManager.getInstancs(app).query().size());
    }

    @Test
    public void storedRowsKeepPrefixAndUserAgent() {
        // Round trip through getsaveUrl: a row with a user agent keeps both the agent and the full
        // URL, and is a GET with no params.
        DBModel ua = new DBModel(new DBModel("http://h/p?a=1", "agent|x").getsaveUrl());
        assertEquals("agent|x", ua.getUseragent());
        assertEquals("http://h/p?a=1", ua.getReqUrl());
        assertEquals(0, ua.getHttpMethod());
        assertNull(ua.getParams());

        // The true flag marks a POST: the query leaves the URL and becomes params, and a key with
        // no '=' maps to an empty value.
        DBModel post = new DBModel(new DBModel("http://h/p?a=1&b", true).getsaveUrl());
        assertEquals(1, post.getHttpMethod());
        assertEquals("http://h/p", post.getReqUrl());
        Map<String, String> params = post.getParams();
        assertEquals("1", params.get("a"));
        assertEquals("", params.get("b"));

        // Rows built straight from a URL, whether http or https, have no user agent and keep the
        // whole URL.
        DBModel plain = new DBModel("http://h/p?a=1");
        assertNull(plain.getUseragent());
        assertEquals("http://h/p?a=1", plain.getReqUrl());
        assertNull(plain.getParams());

        DBModel secure = new DBModel("https://h/p?a=1");
        assertNull(secure.getUseragent());
        assertEquals("https://h/p?a=1", secure.getReqUrl());
    }

    @Test
    public void managerReadsOnlyUnsentRowsAndCopiesADeleteOnce() {
        DBManager manager = DBManager.getInstancs(app);
        manager.addData(new DBModel("http://h/a"));
        manager.addData(new DBModel("http://h/b"));
        List<DBModel> rows = manager.query();
        manager.updateStatues(rows.get(0).getId(), DBManager.DataStatues.SENDING);
        assertEquals("http://h/b", manager.query().get(0).getReqUrl());
        assertEquals(1, manager.query().size());

        manager.updateAllDate();
        assertTrue(manager.query().isEmpty());

        SnailStatistics.sSaveSendData = true;
        manager.deleteData(rows.get(1));
        manager.deleteData(rows.get(1));
        assertEquals(1, rows("sendstatistics"));
        assertEquals(1, rows("statistics"));
    }

    @Test
    public void deviceIds() {
        // The serial "ab" is not used, so a random 36-character UUID is generated and stored. A
        // later serial does not replace it until the preferences are cleared.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ab");
        String random = SnailStatistics.getDeviceUUID(app);
        assertEquals(36, random.length());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SERIAL123");
        assertEquals("stored wins", random, SnailStatistics.getDeviceUUID(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        assertEquals("SERIAL123", SnailStatistics.getDeviceUUID(app));

        android.telephony.TelephonyManager tm = app.getSystemService(android.telephony.TelephonyManager.class);
        // getCardUUID joins the 4-digit SIM serial in front of the device id and uses a 20-digit
        // serial alone. With no serial, it returns null for the 4-digit line number but returns
        // the 11-digit one.
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSimSerialNumber("8986");
        assertEquals("8986356938035643809", SnailStatistics.getCardUUID(app));
        shadowOf(tm).setSimSerialNumber("89860012345678901234");
        assertEquals("89860012345678901234", SnailStatistics.getCardUUID(app));
        shadowOf(tm).setSimSerialNumber("");
        shadowOf(tm).setLine1Number("1234");
        assertNull(SnailStatistics.getCardUUID(app));
        shadowOf(tm).setLine1Number("13800138000");
        assertEquals("13800138000", SnailStatistics.getCardUUID(app));

        // getDeviceID returns the telephony device id, or this fixed colon-separated value when
        // there is none; getAppChannel is empty in this setup.
        assertEquals("356938035643809", SnailStatistics.getDeviceID(app));
        shadowOf(tm).setDeviceId(null);
        assertEquals("02:00:00:00:00:00", SnailStatistics.getDeviceID(app));
        assertEquals("", SnailStatistics.getAppChannel(app));
    }

    @Test
    public void networkConnection() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Connected mobile gives "3" and connected Wi-Fi gives "1". Mobile is cleared before Wi-Fi
        // is set so each case has one network, and with neither the result is "0".
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertEquals("3", SnailStatistics.getNetworkConnection(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals("1", SnailStatistics.getNetworkConnection(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals("0", SnailStatistics.getNetworkConnection(app));
    }

    @Test
    public void loginAndEnterReachTheLogHost() {
        // SnailLog's URLs reach /sdk/login and /sdk/enter, with each value readable as a query
        // param.
        SnailLog.collectLogin(app, 120, 1);
        SnailLog.collectEnter(app, 1001, "sess", "42");
        assertEquals("120", receivedOne("/sdk/login").params.get("cost"));
        Map<String, String> enter = receivedOne("/sdk/enter").params;
        assertEquals("1001", enter.get("appId"));
        assertEquals("sess", enter.get("sessionId"));
        assertEquals("42", enter.get("uid"));
    }
}
