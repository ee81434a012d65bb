/*
 * A single-method interface, so a caller can receive the fetched AdvertisingIdClient.Info through
 * a lambda or an anonymous class.
 */
package com.bridano.sdkandroid.core;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Receives the advertising info that AdvertisingIdHelper fetched.
 */
interface AdvertisingInfoCallback {
    void onAdvertisingInfoReceived(AdvertisingIdClient.Info advertisingInfo);
}
