package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Model for the event tracking data
 * </p>
 * <p>
 * Defines methods to extract data from the event tracking model
 */
class EventData implements Serializable {

    /// INSTANCE INFO
    @SerializedName("event")
    private String   event;
    @SerializedName("urls")
    private String[] urls;

    /**
     * <p>Getters</p>
     */
    public String[] getUrls() {
        return urls;
    }

    /**
     * Returns "" on any failure, after logging it.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null event is left out of the output.
            json.put("event", event);
            JSONArray urlArray = new JSONArray();
            // Null urls become an empty array, never a missing key.
            if (urls != null) {
                for (String url : urls) {
                    urlArray.put(url);
                }
            }
            json.put("urls", urlArray);
        } catch (Exception e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
            return "";
        }
        return json.toString();
    }

    /**
     * <p>Getters</p>
     */
    public String getEvent() {
        return event;
    }
}
