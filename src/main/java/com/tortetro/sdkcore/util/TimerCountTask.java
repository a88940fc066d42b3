/*
 * Counts down whole seconds on the main thread and reports each tick to a listener. startTimer
 * starts a thread that only schedules the first tick on a main-looper Handler. Each tick then
 * schedules the next one a second later while time is left and isRun is true, so callers must set
 * isRun to true before calling startTimer. stopCount clears isRun and drops the listener, so the
 * next pending tick ends the count without any callback.
 */
package com.tortetro.sdkcore.util;

import android.os.Handler;
import android.os.Looper;

public class TimerCountTask {

    private OnTimerTaskListener listener;


    public int sTimeLeft;
    public boolean isRun;

    private static Handler timerHandler;
    static {
        timerHandler = new Handler(Looper.getMainLooper());
    }

    public interface OnTimerTaskListener {
        void notifyUIRefresh(int timeLeft);
        void notifyCountFinish();
    }


    public void setTimeTaskListener(OnTimerTaskListener listener) {
        this.listener = listener;
    }

    public void removeTimeTaskListener() {
        listener = null;
    }

    public void startTimer(final int seconds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                countTime(seconds);
            }
        }) .start();
    }


    private void countTime(final int seconds) {
        timerHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // For example, startTimer(3) with isRun true gives refresh(2) after one second and
                // refresh(1) after two. After three seconds sTimeLeft is 0, isRun is set false and
                // finish is reported. The next tick is scheduled before the listener is called.
                int timeLeft = seconds - 1;
                sTimeLeft = timeLeft;
                if (timeLeft > 0 && isRun) {
                    countTime(timeLeft);
                    if (listener != null) {
                        listener.notifyUIRefresh(timeLeft);
                    }
                } else {
                    isRun = false;
                    if (listener != null) {
                        listener.notifyCountFinish();
                    }
                }
            }
        }, 1000);
    }

    public void stopCount() {
        removeTimeTaskListener();
        isRun = false;
    }

}
