/*
 * Relays each broadcast's campaign id and status extras to the CampaignListener supplied at
 * construction; when no listener was given, broadcasts are received and ignored.
 */
package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/***
 * Forwards campaign status broadcasts to the listener
 */
public class CampaignStatusReceiver extends BroadcastReceiver {
    private CampaignListener listener = null;

    public CampaignStatusReceiver(CampaignListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(listener!=null){
            // If either extra is absent, getStringExtra yields null and the listener receives null
            // for that argument.
            listener.onCampaignStatusChanged(intent.getStringExtra("com.bridano.sdkandroid.CAMPAIGN_ID"), intent.getStringExtra("com.bridano.sdkandroid.CAMPAIGN_STATUS"));
        }

    }

}
