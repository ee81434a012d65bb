/*
 * Static helpers for the SDK: a network check, offline and disabled tests on a ManagerConfig, and
 * a timestamp. The mode tests read only the game id. A config with a null id is both offline and
 * disabled, while a null config is disabled but not offline.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class SdkUtils {

    private SdkUtils() {
    }

    /**
     * True when the device has a connected network.
     */
    static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no ConnectivityManager and having no active network both count as no network.
        NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * With no game id the SDK runs from the game's bundled campaigns.
     */
    static boolean isOfflineMode(ManagerConfig config) {
        return config != null && config.getGameId() == null;
    }

    /**
     * Nothing is reported to the servers without a config or in offline mode.
     */
    static boolean isDisabled(ManagerConfig config) {
        return config == null || isOfflineMode(config);
    }

    static String formatDate(Locale locale) {
        // A fresh formatter on each call, because SimpleDateFormat is not thread-safe. The result
        // is local time with a numeric zone offset, formatted in the given locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", locale).format(new Date());
    }
}
