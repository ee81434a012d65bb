/*
 * Receives the Campaign that a player has just begun to show.
 */
package com.bridano.sdkandroid.core;

/**
 * Told when the player starts showing a campaign.
 */
interface ViewStartedHandler {
    void onViewStarted(Campaign campaign);
}
