/*
 * Gson-mapped holder for the campaigns found in a JSON "entities" array; the getter returns a
 * shallow copy, or null when absent.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * Class holding a list of campaigns
 */
public class CampaignList {
    @SerializedName("entities")
    private Campaign[] entities;

    public Campaign[] getEntities() {
        return entities == null ? null : entities.clone();
    }
}
