/*
 * The Gson target for the campaigns answer. Both fields come only from JSON keys, so a missing
 * status_code reads 0 and a missing campaigns key leaves the list null.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * The campaigns answer: a status code and the list of campaigns.
 */
public class CampaignsResponse {

    @SerializedName("status_code")
    private int statusCode;
    @SerializedName("campaigns")
    private CampaignList campaignList;

    public int getStatusCode() {
        return statusCode;
    }

    public CampaignList getCampaignList() {
        return campaignList;
    }
}
