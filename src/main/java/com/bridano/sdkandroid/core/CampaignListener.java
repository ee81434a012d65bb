/*
 * Declares two events: a whole parsed campaigns answer, and a status change for one campaign
 * identified by id.
 */
package com.bridano.sdkandroid.core;

/**
 * Callback for campaign results.
 */
interface CampaignListener extends BaseListener {

    /**
     * Receives campaign data and per-campaign status updates.
     */
    void onCampaignsReceived(CampaignsResponse response);
    void onCampaignStatusChanged(String id, String status);
}
