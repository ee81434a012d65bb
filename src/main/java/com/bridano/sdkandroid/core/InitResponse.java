/*
 * Wraps the settings under the init key; getInitInfo returns null when the answer has no such key.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * The init answer, which carries the SDK's settings.
 */
public class InitResponse {

    @SerializedName("init")
    private InitInfo initInfo;

    public InitInfo getInitInfo() {
        return initInfo;
    }
}
