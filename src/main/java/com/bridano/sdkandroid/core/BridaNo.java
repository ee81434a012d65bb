package com.bridano.sdkandroid.core;

import android.content.Context;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * The SDK class a game calls: init starts the manager, which fetches and downloads the campaigns.
 */
public class BridaNo extends BridaNoBase {

    private BridaNoManagerBase manager = null;

    public BridaNo() {
    }

    @Override
    public void init(Context context, String gameId) {
        init(context, gameId, null);
    }

    /**
     * A null game id starts the SDK in offline mode, with the game's bundled campaigns.
     */
    @Override
    public void init(Context context, String gameId, BridaNoCallBack listener) {
        manager = new BridaNoManagerBase(context, new ManagerConfig(gameId, listener));
        manager.registerReceiver2();
        manager.start();
    }

    @Override
    public boolean videoIsAvailableForPlacement(String placementId) {
        return manager != null && manager.isAvailable(placementId);
    }

    @Override
    public void setBridaNoCallBack(BridaNoCallBack callback) {
        if (manager != null) {
            manager.setCallback(callback);
        }
    }

    @Override
    public void setVerboseTag(boolean value) {
        Logger.setVerbose(value);
    }
}
