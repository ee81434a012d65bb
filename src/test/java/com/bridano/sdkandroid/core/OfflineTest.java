/*
 * Runs BridaNo.init with a null game id, so the SDK works offline from files found under res/raw
 * on the test class path. setUp locates that directory beside robolectric.properties. One test
 * copies the example's bundle into it, and tearDown empties it again so the other test sees no
 * dictionary.
 */
package com.bridano.sdkandroid.core;

import static com.bridano.sdkandroid.core.SdkTestSupport.videoDir;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * With no game id the SDK runs from the dictionary and media bundled under res/raw on the class
 * path; the example's bundle is put there for a test and taken away after it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * This path is relative to the working directory the tests run from.
     */
    private final File bundle = new File("example/offline/res/raw");
    private File raw;
    private Application app;
    private SdkTestSupport.RecordingCallback callback;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        callback = new SdkTestSupport.RecordingCallback();
        // robolectric.properties is a class-path resource, so its parent is the class-path root
        // under which res/raw is looked up.
        File classes = new File(getClass().getClassLoader().getResource("robolectric.properties").toURI()).getParentFile();
        raw = new File(classes, "res/raw");
    }

    @After
    public void tearDown() {
        // Only the files are removed, not the directory; listFiles is null when the directory was
        // never made, as in the test without a bundle.
        File[] files = raw.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Test
    public void offlineStartMakesTheBundledPlacementsAvailable() throws Exception {
        raw.mkdirs();
        // REPLACE_EXISTING lets a copy left over from an earlier run be overwritten instead of
        // failing.
        for (File f : bundle.listFiles()) {
            Files.copy(f.toPath(), new File(raw, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        BridaNo sdk = new BridaNo();
        sdk.init(app, null, callback);

        assertTrue(BridaNoManagerBase.getInstance().isOfflineMode);
        assertTrue(BridaNoManagerBase.getInstance().isReady());
        assertTrue(sdk.videoIsAvailableForPlacement("level_end"));
        assertTrue(sdk.videoIsAvailableForPlacement("main_menu"));
        assertFalse(sdk.videoIsAvailableForPlacement("no_video"));
        // The bundled bonus_2_l.mp4 ends up byte for byte as bonus_2.mp4 in the video cache,
        // without its _l suffix.
        assertArrayEquals(Files.readAllBytes(new File(bundle, "bonus_2_l.mp4").toPath()),
                Files.readAllBytes(new File(videoDir(app), "bonus_2.mp4").toPath()));
        assertTrue(new File(app.getDir("vc_thumbnails", Context.MODE_PRIVATE), "welcome_1.png").exists());
    }

    @Test
    public void withoutADictionaryNothingIsAvailable() {
        BridaNo sdk = new BridaNo();
        sdk.init(app, null, callback);

        assertFalse(sdk.videoIsAvailableForPlacement("level_end"));
        // With nothing available, the play call starts no activity, and no media is copied into
        // the video cache.
        sdk.playAdForPlacement(app, "level_end", 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(videoDir(app), "welcome_1.mp4").exists());
    }
}
