/*
 * Base for the Robolectric tests of the login library. Before each test it clears the library's
 * static state by reflection and starts a new PlatformStub server. It then wires the Robolectric
 * application and a recording LoginCallbackListener into SnailData and LoginDispatcher. Subclasses
 * make dispatcher calls, then block in await, awaitCall or awaitAdvancing, which pump the main
 * looper until the calls list holds an expected entry. The stub is stopped after each test, so no
 * test code may touch stub or dispatcher before setUpStandIn has run.
 */
package com.tortetro.sdkcore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.snail.statistics.SnailStatistics;
import com.snail.statistics.db.DBManager;
import com.tortetro.sdkcore.aas.logic.LoginCallbackListener;
import com.tortetro.sdkcore.aas.logic.LoginDispatcher;
import com.tortetro.sdkcore.aas.logic.SnailLog;
import com.tortetro.sdkcore.aas.model.LoginRole;
import com.tortetro.sdkcore.aas.model.ResponseData;
import com.tortetro.sdkcore.entry.SnailData;
import com.tortetro.sdkcore.model.AccountListCache;
import com.tortetro.sdkcore.model.SnailTicketCache;
import com.tortetro.sdkcore.open.MiscCallbackListener;
import com.tortetro.sdkcore.open.SDKType;
import com.tortetro.sdkcore.util.Const;
import com.tortetro.sdkcore.util.MD5;
import com.tortetro.sdkcore.util.SnailUtil;
import com.tortetro.sdkcore.util.StoreFileUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformStub;

/**
 * Each test gets fresh library singletons, the stand-in of the platform's servers, and a login
 * listener that records its calls, as the host app's login screens hand theirs in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected PlatformStub stub;
    protected Application app;
    protected LoginDispatcher dispatcher;
    /**
     * Every callback the listeners receive, as plain strings in order of arrival. Tests match
     * entries by exact text, so the formats built here and in subclasses must stay in step with
     * their assertions.
     */
    protected final List<String> calls = new ArrayList<String>();

    /**
     * The one-argument end writes "end <code>" and the two-argument end writes "end <type>
     * <code>", so "end 0" and "end 0 -14" come from different overloads.
     */
    protected final LoginCallbackListener listener = new LoginCallbackListener() {
        public void end(int code) { calls.add("end " + code); }
        public void end(int type, int code) { calls.add("end " + type + " " + code); }
        public void forwardTo() { calls.add("forwardTo"); }
    };

    @Before
    public void setUpStandIn() throws Exception {
        // Nulls every static reference field of these classes so that singletons such as
        // LoginDispatcher.getInstance() are built afresh. Primitive fields cannot take null and
        // final fields cannot be reassigned, so they are skipped. Enum and String fields are also
        // left as they are.
        for (Class<?> c : new Class<?>[] {LoginDispatcher.class, SnailData.class, AccountListCache.class,
                ResponseData.class, LoginRole.class, SnailTicketCache.class, DBManager.class, SnailUtil.class,
                MiscCallbackListener.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
                        && !Modifier.isFinal(f.getModifiers()) && !f.getType().isEnum()
                        && f.getType() != String.class) {
                    ReflectionHelpers.setStaticField(f, null);
                }
            }
        }
        // StoreFileUtil's String fields escape the loop above, so they are reset to empty by name,
        // as StoreTest.forgetStoreData also does.
        for (String field : new String[] {"sPlatformVersion", "sChannel", "sPlatformId"}) {
            ReflectionHelpers.setStaticField(StoreFileUtil.class, field, "");
        }
        SnailStatistics.useragent = null;
        SnailStatistics.sSaveSendData = false;
        SnailLog.loginStartTime = 0;
        // Every test starts as the GAME SDK type; StoreTest switches it to O2O and HAND within one
        // test.
        Const.curSDKType = SDKType.GAME;

        app = RuntimeEnvironment.getApplication();
        startStub();
        SnailData.getInstance().setContext(app);
        // The app id reaches request paths: AccountSecurityTest checks that a query path starts
        // with /api/1001/.
        SnailData.getInstance().setAppId(1001);
        dispatcher = LoginDispatcher.getInstance();
        dispatcher.setContext(app);
        dispatcher.setCallback(listener);
    }

    /**
     * Kept separate and protected so that a test which stops the stub part way through, as
     * StoreTest.queriesTheBalance does, can start a new one before tearDownStandIn calls stop.
     */
    protected void startStub() throws Exception {
        stub = new PlatformStub();
        stub.start();
    }

    @After
    public void tearDownStandIn() {
        stub.stop();
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        loop(condition, Duration.ZERO);
    }

    protected void awaitCall(String call) {
        await(() -> calls.contains(call));
    }

    /** As awaitCall, with the main looper's clock moving on 100 ms a step. */
    protected void awaitAdvancing(String call) {
        loop(() -> calls.contains(call), Duration.ofMillis(100));
    }

    /**
     * Fails with "timed out" after 15 s of wall time. Each pass runs the main looper's due tasks
     * with its clock moved on by step (zero for await), then sleeps 20 ms so that background work
     * and the stub can answer. For example, at 100 ms a pass, a task delayed 2 s fires after about
     * 20 passes.
     */
    private static void loop(BooleanSupplier condition, Duration step) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Moves the looper clock on by whole seconds in one go, running every task that falls due,
     * such as a timeout.
     */
    protected static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Passwords reach the library as upper-case MD5 hex, and the tests compare stored passwords
     * against this same form.
     */
    protected static String md5(String password) {
        return MD5.encrypt(password).toUpperCase();
    }

    /** An account on the server, logged in through generalLogin as the login screen does. */
    protected PlatformStub.Account login(String name, String password) {
        PlatformStub.Account account = stub.addAccount(name, password, "");
        dispatcher.generalLogin(name, md5(password), false);
        awaitCall("forwardTo");
        calls.clear();
        return account;
    }
}
