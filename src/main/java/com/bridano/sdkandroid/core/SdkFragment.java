package com.bridano.sdkandroid.core;

import android.app.Fragment;

/**
 * <p>
 * Base Fragment for the SDK Fragments
 * </p>
 */
public class SdkFragment extends Fragment
{
    /// Data
    public static final String SETTINGS_KEY  = "settings";
    public static final String ANIMATION_KEY = "animation";
    public static final String CAMPAIGN_KEY  = "campaign";

    /**
     * Public, unlike settings, so code outside subclasses can assign the campaign.
     */
    public  Campaign placement;
    protected InitInfo settings;

    /// Methods
    public void refresh()
    { }
}
