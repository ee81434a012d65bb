/*
 * Fetches the Google Play advertising id info once on a background thread and keeps it in a static
 * cache, so later calls get the cached value at once on the caller's own thread. While a fetch is
 * running, any further request is retried every second until the cache is filled. If Play Services
 * throws or returns null, the device's Android ID is used as the id, with limit ad tracking set to
 * true.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Timer;
import java.util.TimerTask;

class AdvertisingIdHelper {

    private static volatile boolean             isFetching = false;
    /**
     * Read once, when the class is first loaded, so a later change to the manager's context is not
     * seen here.
     */
    private static      Context                 appContext = BridaNoManagerBase.getInstance().getContext();
    private static volatile AdvertisingIdClient.Info advertisingInfo;

    private AdvertisingIdHelper() {

    }

    /**
     * Synchronized on the class, so only one caller can see isFetching as false and start a fetch.
     * The background thread writes the fields without the lock, which is why they are volatile.
     */
    static synchronized void requestAdvertisingInfo(final AdvertisingInfoCallback callback) {
        if (callback == null) return;
        if (advertisingInfo != null) {
            callback.onAdvertisingInfoReceived(advertisingInfo);
        } else if (!isFetching) {
            isFetching = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Read before the try, so the fallback below has an id even when the Play
                    // Services call throws.
                    final String backupAndroidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    try {
                        advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                        if (advertisingInfo == null) {
                            throw new PlayServicesUnavailableException("Play Services Unavailable. (v9.8+ fix)");
                        }
                    } catch (Exception e) {
                        advertisingInfo = new AdvertisingIdClient.Info(backupAndroidId, true);
                    }
                    // On this path the callback runs on the fetch thread, not on the caller's
                    // thread.
                    callback.onAdvertisingInfoReceived(advertisingInfo);
                    // Cleared only after the callback, but a request arriving earlier already sees
                    // the cached info and returns it directly.
                    isFetching = false;
                }
            }).start();
        } else {
            // A fetch is already running: retry once it had time to finish, then end the timer
            final Timer retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    retryTimer.cancel();
                    // The retried call takes the class lock again. If the fetch is still running,
                    // it schedules another one-second retry.
                    requestAdvertisingInfo(callback);
                }
            }, 1000);
        }
    }

    private static class PlayServicesUnavailableException extends Exception {
        public PlayServicesUnavailableException(String message) {
            super(message);
        }
    }
}
