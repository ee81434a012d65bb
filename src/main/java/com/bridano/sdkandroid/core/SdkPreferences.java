package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class which manages sdk preferences
 * This class is a singleton
 */

public class SdkPreferences {

    private static SdkPreferences instance;
    private static Context appContext;
    private final SharedPreferences prefs;
    private static final String PREFS_NAME = "com.bridano.sdkandroid";
    private static final String KEY_FIRST_LAUNCH = "com.bridano.sdkandroid.firstlaunch";
    private static final String KEY_SDK_VERSION = "com.bridano.sdkandroid.sdkversion";

    private SdkPreferences(){
        prefs = (appContext!=null) ? appContext.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE) : null;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized SdkPreferences getInstance(Context context){
        if(instance == null){
            // Only the first call's context is kept and later ones are ignored. If it is null,
            // prefs stays null and every method becomes a no-op returning false.
            appContext = context;
            instance = new SdkPreferences();
        }
        return instance;
    }

    /**
     * Mark the first launch as done and save the current sdk version
     * @param sdkVersion
     */
    public void saveSdkVersion(String sdkVersion){
        if(prefs !=null){
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(KEY_FIRST_LAUNCH,true);
            edit.putString(KEY_SDK_VERSION, sdkVersion);
            // apply() writes to disk asynchronously. The in-memory value is visible at once.
            edit.apply();
        }
    }


    /**
     * Check whether the first launch has been recorded
     * @return the stored first launch flag
     */
    public boolean isFirstLaunch(){
        return prefs != null && prefs.getBoolean(KEY_FIRST_LAUNCH, false);
    }

    /**
     * compare given sdk version to stored sdk version and store it if it differs
     * @param sdkVersion
     * @return true if the stored version was different
     */
    public boolean updateSdkVersion(String sdkVersion){

        // "NONE" is the default when nothing is stored, so the first call returns true unless
        // sdkVersion equals "NONE". A null sdkVersion throws.
        if(prefs!=null && prefs.getString(KEY_SDK_VERSION,"NONE").compareTo(sdkVersion)!=0){
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(KEY_SDK_VERSION, sdkVersion);
            edit.apply();
            return true;
        } else{
            return false;
        }
    }
}
