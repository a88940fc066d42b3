/*
 * Tests one-key login. The library sends an SMS holding the encoded card id to the platform's
 * number, then asks the server whether that SMS has arrived. Robolectric's SmsManager shadow
 * captures the send. The test hands the text to the stub as the delivered message and replays the
 * sent intent as an ordered broadcast carrying the radio's result code. Each test covers one
 * outcome: new registration, a known number, the confirm dialog, a missing card id, a failed send,
 * an SMS the server never gets, and the send timeout.
 */
package com.tortetro.sdkcore.aas.logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;

import com.tortetro.sdkcore.StandInTest;
import com.tortetro.sdkcore.util.EncryptUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformStub;

public class OneKeyLoginTest extends StandInTest {

    /**
     * The card id given to queryState; the SMS text must be SWA# followed by EncryptUtils.encode
     * of it.
     */
    private static final String CARD = "89860012345678901234";
    private static final String MOBILE = "13800138000";

    @Before
    public void registerReceiver() {
        // Clears the shadow so awaitSms cannot see a message left by another test, then registers
        // the library's receiver for the sent broadcast.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        dispatcher.regSMSReceiver();
    }

    /** The SMS the library sent, once its send timeout is scheduled. */
    private ShadowSmsManager.TextSmsParams awaitSms() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Also waits until the main looper has a task scheduled, so the send timeout exists before
        // a test moves the clock; sendTimesOut relies on this.
        await(() -> sms.getLastSentTextMessageParams() != null
                && !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
        return sms.getLastSentTextMessageParams();
    }

    /** The radio reports the send as an ordered broadcast, so that getResultCode() sees it. */
    private void radio(ShadowSmsManager.TextSmsParams sms, int resultCode) {
        // The saved intent from the sent PendingIntent is broadcast ordered, with resultCode as
        // the initial code, so the receiver reads RESULT_OK or the error given.
        app.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, resultCode,
                null, null);
    }

    private void sendAndDeliver(String mobile) {
        dispatcher.queryState(CARD);
        ShadowSmsManager.TextSmsParams sms = awaitSms();
        assertEquals(PlatformStub.TARGET_NUMBER, sms.getDestinationAddress());
        assertEquals("SWA#" + EncryptUtils.encode(CARD), sms.getText());
        // The stub records the SMS as coming from mobile, the number the server then registers or
        // logs in.
        stub.deliverSms(mobile, sms.getDestinationAddress(), sms.getText());
        radio(sms, Activity.RESULT_OK);
    }

    @Test
    public void registersAndLogsInTheNumberBySms() {
        sendAndDeliver(MOBILE);
        // Moving the looper clock lets the library's delayed queries to the server run.
        awaitAdvancing("forwardTo");
        assertEquals(1, stub.received("oneKeyToRegister.do").size());
        assertTrue(dispatcher.isLogin());
        assertEquals(MOBILE, dispatcher.getPlainAccount());
        assertEquals(CARD, dispatcher.getUUID());

        // with the aid stored, the server's sendSms false logs in without an SMS
        calls.clear();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        dispatcher.queryState(CARD);
        awaitAdvancing("forwardTo");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(2, stub.received("oneKeyToLogin.do").size());
    }

    @Test
    public void aKnownNumberLogsStraightIn() {
        PlatformStub.Account account = stub.addAccount("13900139000", "pw", "13900139000");
        sendAndDeliver("13900139000");
        awaitAdvancing("forwardTo");
        // An account already tied to the delivering number is logged in with no
        // oneKeyToRegister.do request, and its aid is taken.
        assertTrue(stub.received("oneKeyToRegister.do").isEmpty());
        assertEquals(account.aid, dispatcher.getAID());
    }

    @Test
    public void theDialogAsksFirst() {
        dispatcher.queryState(CARD);
        awaitSms();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The dialog needs an Activity. The first queryState already sent an SMS, which is cleared
        // so the last awaitSms sees only the one sent after the positive button.
        dispatcher.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

        dispatcher.sendRegMsgByisNeedDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        assertEquals("一键登录将发送一条短信完成注册，是否继续？", shadowOf(dialog).getMessage().toString());
        // The negative button ends with -2 once the main looper has run its pending work.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("end -2"));

        dispatcher.sendRegMsgByisNeedDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSms();
    }

    @Test
    public void noCardUuid() {
        // A null card id ends with -5 and a toast, before any SMS.
        dispatcher.queryState(null);
        awaitCall("end -5");
        assertEquals("无法获取设备唯一号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSmsSend() {
        dispatcher.queryState(CARD);
        // A generic failure from the radio ends with -4.
        radio(awaitSms(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        awaitAdvancing("end -4");
    }

    @Test
    public void smsNeverReachesTheCarrier() {
        dispatcher.queryState(CARD);
        radio(awaitSms(), Activity.RESULT_OK);
        // The radio reports OK but the stub never got the text, so the library sends
        // queryMobilePreRegisterInfo.do eight times before ending with -10.
        awaitAdvancing("end -10");
        assertEquals("快速注册失败", ShadowToast.getTextOfLatestToast());
        assertEquals(8, stub.received("queryMobilePreRegisterInfo.do").size());
    }

    @Test
    public void sendTimesOut() {
        dispatcher.queryState(CARD);
        awaitSms();
        // Twenty seconds of looper time with no radio report fires the timeout, and end -15 is the
        // only call.
        advance(20);
        assertEquals("[end -15]", calls.toString());
    }
}
