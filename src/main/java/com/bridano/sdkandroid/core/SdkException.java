package com.bridano.sdkandroid.core;

/**
 * Custom exception class.
 */
class SdkException extends Exception {

    /**
     * Add a custom message to the exception.
     * @param message
     */
    SdkException(String message) {
        // Checked exception that carries only a message.
        super(message);
    }
}
