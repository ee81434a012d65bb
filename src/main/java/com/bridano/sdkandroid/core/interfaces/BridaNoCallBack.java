package com.bridano.sdkandroid.core.interfaces;

import com.bridano.sdkandroid.core.BridaNoBase;

import java.util.HashMap;

/**
 * The game's listener for the SDK's events.
 */
public interface BridaNoCallBack {

    /**
     * The list of campaigns, or the download status of one of them, changed.
     */
    void bridaNoCampaignsUpdate();

    /**
     * The player was closed; the map holds the status code and the reward.
     */
    void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> viewInformation);

    /**
     * The server validated the view; the map holds the status code and the reward.
     */
    void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> viewInformation);
}
