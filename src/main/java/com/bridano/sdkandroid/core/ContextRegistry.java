/*
 * A process-wide lazy singleton guarded by the class lock. Passing a non-null context to
 * getInstance also adds it to the set, and asking twice still keeps one entry. The set holds a
 * strong reference to each context until stopListening removes it.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * The contexts the SDK listens on: a context is registered when it asks for the registry, and
 * forgotten when it stops listening.
 */
final class ContextRegistry {

    private static ContextRegistry instance;
    private final Set<Context> listening = new HashSet<Context>();

    private ContextRegistry() {
    }

    static synchronized ContextRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new ContextRegistry();
        }
        if (context != null) {
            instance.listening.add(context);
        }
        return instance;
    }

    synchronized void stopListening(Context context) {
        listening.remove(context);
    }
}
