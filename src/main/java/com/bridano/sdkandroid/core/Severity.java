/*
 * Declares an empty interface; it has no members and serves as a marker type.
 */
package com.bridano.sdkandroid.core;

public interface Severity {
}
