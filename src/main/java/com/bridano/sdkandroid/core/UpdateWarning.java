/*
 * Logs an outdated-SDK warning at a fixed rate, given in minutes by the init info. The first
 * warning is logged immediately, on one scheduler thread. A null info or an interval of 0 or less
 * schedules nothing.
 */
package com.bridano.sdkandroid.core;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class UpdateWarning {
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private final int intervalMinutes;

    public UpdateWarning(final InitInfo initInfo) {
        intervalMinutes = (initInfo != null) ? initInfo.getIntervalMinutes() : 0;
        if (intervalMinutes > 0) {
            scheduleWarning();
        }
    }


    private void scheduleWarning() {
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.w("com.bridano.sdkandroid", "[Clipstar] Warning : you are currently using an older version of Clipstar's SDK. Please consider updating your SDK to the latest version to get access to all the latest features. The latest SDK and the associated release notes can be downloaded from http://sdk.clipstar.example/android-sdk.");
                try {
                    // Holds the single scheduler thread for one second after each warning. With
                    // rates of at least a minute, the runs never overlap.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
                }
            }
        }, 0, intervalMinutes, TimeUnit.MINUTES);
    }
}
