/*
 * Holds a video ID and advert code that Gson fills from the JSON fields "videoId" and
 * "advertCode"; it is Serializable for Java serialization.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class VideoInfo implements Serializable {

    public String getVideoId() {
        return videoId;
    }

    public String getAdvertCode() {
        return advertCode;
    }

    @SerializedName("videoId")
    private String videoId;

    @SerializedName("advertCode")
    private String advertCode;
}
