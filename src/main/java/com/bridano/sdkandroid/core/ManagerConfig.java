/*
 * Holds the game id, logging flag and callback, and exposes the most recently constructed instance
 * statically. Each BridaNo.init creates one, so InitInfo and SdkUtils read the config of whichever
 * init ran last. A null game id means offline mode to SdkUtils.isOfflineMode.
 */
package com.bridano.sdkandroid.core;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * The game's settings for the SDK: game id, logging flag and callback. The last one created is
 * the current one.
 */
public class ManagerConfig {

    static final String SDK_VERSION = "1.3.8";
    private static ManagerConfig instance;

    private final String gameId;
    /**
     * Off by default; only setLoggingEnabled turns it on.
     */
    private boolean loggingEnabled = false;
    private BridaNoCallBack callback;

    public ManagerConfig(String gameId, BridaNoCallBack callback) {
        this.gameId = gameId;
        this.callback = callback;
        instance = this;
    }

    public static synchronized ManagerConfig getInstance() {
        return instance;
    }

    public String getGameId() {
        return gameId;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public BridaNoCallBack getCallback() {
        return callback;
    }

    public void setCallback(BridaNoCallBack callback) {
        this.callback = callback;
    }
}
