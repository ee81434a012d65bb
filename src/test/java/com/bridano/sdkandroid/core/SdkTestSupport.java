/*
 * Helpers shared by the Robolectric tests. newProcess clears the SDK's static singletons and flags
 * by reflection, so each test starts as a new process would. fromJson parses inline JSON written
 * with single quotes. waitFor polls a condition while letting the main looper run, since server
 * answers and broadcasts arrive asynchronously. RecordingCallback stores whatever the SDK hands to
 * the game.
 */
package com.bridano.sdkandroid.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: a fresh process for each test, a recording callback, and a wait that lets
 * the main looper deliver.
 */
final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** The SDK's singletons start anew, as in a new process. */
    static void newProcess() throws Exception {
        // Each pair names a class in the core package and one of its static fields. If a field is
        // renamed, the reflective lookup throws, so this list must follow the SDK's fields.
        String[][] statics = {
                {"BridaNoManagerBase", "instance"}, {"ManagerConfig", "instance"},
                {"StackTraceReporter", "instance"}, {"SdkPreferences", "instance"},
                {"CampaignTimer", "instance"}, {"AnalyticsTracker", "instance"},
                {"RequestQueueProvider", "queue"}, {"InitInfo", "updateWarningStarted"}, {"Logger", "verbose"}};
        for (String[] s : statics) {
            Field f = Class.forName("com.bridano.sdkandroid.core." + s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            // Static fields take null as the target object. A primitive boolean cannot be set to
            // null, hence Boolean.FALSE for those fields.
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }

    static <T> T fromJson(String json, Class<T> type) {
        // Every single quote becomes a double quote, so test JSON needs no escaping; a single
        // quote inside a value is converted as well.
        return new Gson().fromJson(json.replace('\'', '"'), type);
    }

    static File videoDir(Context context) {
        // This is the same directory name FileManager uses for videos, so the tests look at the
        // SDK's own cache.
        return context.getDir(FileManager.StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE);
    }

    /** Lets the main looper deliver until the condition holds, for at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of wall-clock time from the start of the wait.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled before each check so that posts from worker threads to the main
            // thread are delivered. A condition already true returns without sleeping, and an
            // exception thrown by the condition ends the wait.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    static class RecordingCallback implements BridaNoCallBack {
        /**
         * Counts bridaNoCampaignsUpdate calls; closed and validated keep each map in call order.
         */
        int campaignUpdates = 0;
        final List<HashMap<BridaNoBase.VCData, String>> closed = new ArrayList<>();
        final List<HashMap<BridaNoBase.VCData, String>> validated = new ArrayList<>();

        @Override
        public void bridaNoCampaignsUpdate() {
            campaignUpdates++;
        }

        @Override
        public void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> info) {
            closed.add(info);
        }

        @Override
        public void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> info) {
            validated.add(info);
        }
    }
}
