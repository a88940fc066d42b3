/*
 * Drives the SDK the way a host app would, under Robolectric. It sets the app id and context on
 * SnailData, installs a LoginCallbackListener on LoginDispatcher, then registers, queries the
 * balance, commits one statistics event and logs out. It calls waitFor after each step. Every
 * callback goes through print, which sets the shared done flag that waitFor polls, so any callback
 * ends the wait. At the end it prints each request that PlatformStub.received returns for the
 * empty path, then stops the stub; nothing is asserted.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.snail.statistics.SnailStatistics;
import com.tortetro.sdkcore.aas.logic.LoginCallbackListener;
import com.tortetro.sdkcore.aas.logic.LoginDispatcher;
import com.tortetro.sdkcore.aas.logic.SdkServerUtil;
import com.tortetro.sdkcore.entry.SnailData;
import com.tortetro.sdkcore.open.QueryBalanceListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformStub;

/**
 * The host app's part, and no more: against the stand-in of the platform's servers, register an
 * account (which logs in), query the balance, report one event and log out, printing each
 * callback, each toast and what the stand-in received. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Set by print and cleared at the start of each waitFor, so the isLogin lines printed between
     * steps do not end the next wait early.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        PlatformStub stub = new PlatformStub();
        stub.start();
        Application app = RuntimeEnvironment.getApplication();
        SnailData.getInstance().setAppId(1001);
        SnailData.getInstance().setContext(app);
        final LoginDispatcher dispatcher = LoginDispatcher.getInstance();
        dispatcher.setContext(app);
        dispatcher.setCallback(new LoginCallbackListener() {
            public void end(int code) { print("end(" + code + ")"); }
            public void end(int type, int code) { print("end(" + type + ", " + code + ")"); }
            public void forwardTo() { print("forwardTo(): logged in as " + dispatcher.getPlainAccount()); }
        });

        // If no callback arrives, waitFor gives up after its 400 rounds and the run moves on to
        // the next step anyway.
        dispatcher.generalRegister("example01", "example-password");
        waitFor();
        print("isLogin() = " + dispatcher.isLogin());

        dispatcher.queryBalance(app, new QueryBalanceListener() {
            public void onResult(int code, int coins, int tickets) {
                print("queryBalance: code " + code + ", coins " + coins + ", tickets " + tickets);
            }
        });
        waitFor();

        SnailStatistics.commitOneEvent(app, "http://log.platform.example/event?name=example&step=1");
        waitFor();

        SdkServerUtil.logout(app);
        waitFor();
        print("isLogin() after logout = " + dispatcher.isLogin());

        for (PlatformStub.Received r : stub.received("")) {
            System.out.println("stand-in received: " + r);
        }
        stub.stop();
    }

    private void print(String line) {
        System.out.println(line);
        done = true;
    }

    /** Lets the app's main looper run, its clock moving on, until a callback came and settled. */
    private void waitFor() throws InterruptedException {
        done = false;
        // Up to 400 rounds. Each sleeps 20 ms of real time so worker threads can post to the main
        // looper, then idleFor runs the queued tasks and moves the looper clock on 100 ms. The
        // wait therefore caps at about 8 s real time and 40 s looper time.
        for (int i = 0; i < 400 && !done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // After the first callback, 25 more idle rounds (about 0.5 s real time) let follow-up
        // callbacks and toasts posted in response run before the next step starts.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This reads the latest toast of the whole run, so a toast from an earlier step is printed
        // again when no newer one has appeared.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
