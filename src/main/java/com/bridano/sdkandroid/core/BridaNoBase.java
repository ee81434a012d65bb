package com.bridano.sdkandroid.core;

import android.content.Context;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.util.Map;

/**
 * Base class whose public methods mostly do nothing or return defaults; concrete SDK classes
 * override them.
 */
public abstract class BridaNoBase {

    public enum VCStatusCode{

        VC_STATUS_CODE_SUCCESS,
        VC_STATUS_CODE_CANCEL,
        VC_STATUS_CODE_ERROR
    }

    public enum VCUserGender
    {
        VC_USER_GENDER_MALE,
        VC_USER_GENDER_FEMALE,
        VC_USER_GENDER_UNDEFINED
    }

    public enum VCUserInfos{

        VC_USER_GENDER,
        VC_USER_BIRTH_YEAR,
        VC_USER_APP_ID
    }

    public enum VCData{

        VC_DATA_STATUS_CODE,
        VC_DATA_REWARD
    }


    /**
     * Protected so the class can only be created through a subclass.
     */
    protected BridaNoBase() {
    }


    /**
     * Initialize SDK.
     * @param context
     * @param gameId
     */
    public void init(Context context, String gameId){

    }


    /**
     * Initialize SDK.
     * @param context
     * @param gameId
     * @param listener
     */
    public void init(Context context, String gameId, BridaNoCallBack listener){

    }


    /**
     * Verify if a video is available.
     * @param placementId
     * @return
     */
    public boolean videoIsAvailableForPlacement(String placementId){

        // By default no video is reported as available.
        return false;
    }


    /**
     * Play a video ad regarding a placement ID.
     * @param context
     * @param placementId
     * @param requestCode
     */
    public void playAdForPlacement(Context context, String placementId, int requestCode){

    }


    /**
     * Set listener interface.
     * @param callback
     */
    public void setBridaNoCallBack(BridaNoCallBack callback){

    }


    /**
     * Save user's info.
     * @param userInfo
     */
    public void setUserInfos(Map<VCUserInfos, String> userInfo){

        // A null map is ignored; any other map is passed to the BridaNoManagerBase instance.
        if (userInfo != null){

            BridaNoManagerBase.getInstance().setUserInfo(userInfo);
        }
    }


    /**
     * Set the TAG visibility.
     * @param value
     */
    public void setVerboseTag(boolean value){

    }

}
