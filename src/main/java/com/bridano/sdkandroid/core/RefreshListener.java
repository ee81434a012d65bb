/*
 * CompleteViewTask calls onRefresh after each parsed view report.
 */
package com.bridano.sdkandroid.core;

/**
 * Asked to fetch the campaigns again.
 */
interface RefreshListener {
    void onRefresh();
}
