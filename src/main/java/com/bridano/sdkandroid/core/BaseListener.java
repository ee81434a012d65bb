package com.bridano.sdkandroid.core;

/**
 * Common type of the SDK's listeners.
 */
interface BaseListener {
}
