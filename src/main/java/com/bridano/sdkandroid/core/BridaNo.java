/*
 * The public entry point. init builds a fresh manager from a new ManagerConfig, registers its
 * receiver and starts it, and every other call forwards to that manager. Calls made before init
 * see a null manager: they do nothing or report no video.
 */
package com.bridano.sdkandroid.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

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
        // Each init replaces the manager, and the new ManagerConfig also becomes the current
        // config that ManagerConfig.getInstance returns.
        manager = new BridaNoManagerBase(context, new ManagerConfig(gameId, listener));
        manager.registerReceiver();
        manager.start();
    }

    @Override
    public boolean videoIsAvailableForPlacement(String placementId) {
        // False before init.
        return manager != null && manager.isAvailable(placementId);
    }

    /**
     * Opens the player on the placement's ready campaign: for result when the context is an
     * Activity. Offline, the bundled campaign plays.
     */
    @Override
    public void playAdForPlacement(Context context, String placementId, int requestCode) {
        Campaign campaign = null;
        if (manager != null) {
            // Offline, any campaign the manager has for the placement plays; online, only one the
            // manager reports as available.
            campaign = manager.isOfflineMode ? manager.getCampaign(placementId) : manager.getAvailableCampaign(placementId);
        }
        if (campaign == null) {
            return;
        }

        Intent intent = new Intent(context, VideoPlayerActivity.class).putExtra(SdkFragment.CAMPAIGN_KEY, campaign);
        // From an Activity, the result comes back to its onActivityResult with requestCode. Any
        // other context needs FLAG_ACTIVITY_NEW_TASK to start an activity and gets no result.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void setBridaNoCallBack(BridaNoCallBack callback) {
        // Before init there is no manager, so the callback is dropped; pass it to init instead.
        if (manager != null) {
            manager.setCallback(callback);
        }
    }

    @Override
    public void setVerboseTag(boolean value) {
        Logger.setVerbose(value);
    }
}
