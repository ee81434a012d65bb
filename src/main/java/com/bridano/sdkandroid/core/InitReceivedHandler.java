/*
 * One callback serves both success and failure, so implementations must handle a null argument.
 */
package com.bridano.sdkandroid.core;

/**
 * Receives the answer to the init request; null when the request failed.
 */
interface InitReceivedHandler {
    void onInitReceived(InitResponse initResponse);
}
