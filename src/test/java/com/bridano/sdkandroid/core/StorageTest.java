/*
 * Checks FileManager's video cache listing, hashing and cleaning, its thumbnail save and load, and
 * SdkPreferences' version records, all against the app's private directories under Robolectric.
 * setUp resets the singletons and builds a manager for game1 before each test.
 */
package com.bridano.sdkandroid.core;

import static com.bridano.sdkandroid.core.SdkTestSupport.fromJson;
import static com.bridano.sdkandroid.core.SdkTestSupport.videoDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * FileManager's cache and SdkPreferences' launch records.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        // No callback is given; none of these tests reads one.
        new BridaNoManagerBase(app, new ManagerConfig("game1", null));
    }

    @Test
    public void fileManagerListsHashesAndCleansTheCache() throws Exception {
        // Names split on dashes, so abc-v12-720p gives advertCode abc and videoId v12. Both files
        // are listed, the empty one included.
        File kept = new File(videoDir(app), "abc-v12-720p.mp4");
        Files.write(kept.toPath(), "abc".getBytes("UTF-8"));
        File unused = new File(videoDir(app), "old-v1-360p.mp4");
        assertTrue(unused.createNewFile());

        JSONArray cached = FileManager.listCachedVideos(app);
        assertEquals(2, cached.length());
        assertTrue(cached.toString(), cached.toString().contains("{\"advertCode\":\"abc\",\"videoId\":\"v12\"}"));
        // The expected digest is that of the three bytes written above, in lowercase hex; a
        // missing file gives null rather than throwing.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileManager.computeFileMd5(kept.getAbsolutePath()));
        assertNull(FileManager.computeFileMd5(new File(videoDir(app), "missing.mp4").getAbsolutePath()));

        // Keeping the prefix abc-v12 deletes old-v1-360p and returns true. A second call has
        // nothing to delete and returns false. An empty keep list deletes every file and returns
        // true.
        assertTrue(FileManager.cleanCache(app, Collections.singletonList("abc-v12")));
        assertEquals(Arrays.asList("abc-v12-720p.mp4"), Arrays.asList(videoDir(app).list()));
        assertFalse(FileManager.cleanCache(app, Collections.singletonList("abc-v12")));
        assertTrue(FileManager.cleanCache(app, Collections.<String>emptyList()));
        assertEquals(0, videoDir(app).list().length);
    }

    @Test
    public void thumbnailsAreSavedAndLoadedBack() {
        Campaign promo = fromJson("{'campaign_name':'promo','thumbnail_file_name':'promo_1.png'}", Campaign.class);
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

        // The image is saved under the campaign's thumbnail_file_name in the chosen directory and
        // loaded back from the same one; loading from vc_tmp finds nothing.
        FileManager.saveThumbnail(app, image, FileManager.StorageDirectory.vc_thumbnails.toString(), promo);

        assertTrue(new File(app.getDir("vc_thumbnails", Context.MODE_PRIVATE), "promo_1.png").exists());
        Bitmap loaded = FileManager.loadThumbnail(app, promo, FileManager.StorageDirectory.vc_thumbnails.toString());
        assertNotNull(loaded);
        assertEquals(4, loaded.getWidth());
        assertNull(FileManager.loadThumbnail(app, promo, FileManager.StorageDirectory.vc_tmp.toString()));

        // without a thumbnail file, the video's frame one second before its end stands in
        Campaign clip = fromJson("{'file_name':'clip_1.mp4','thumbnail_file_name':'clip_1.png'}", Campaign.class);
        String video = new File(videoDir(app), "clip_1.mp4").getAbsolutePath();
        // A duration of 5000 ms minus one second is 4000 ms, or 4000000 µs, the unit in which the
        // frame time is given.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(video, 4000000L, image);
        assertNotNull(FileManager.loadThumbnail(app, clip, FileManager.StorageDirectory.vc_thumbnails.toString()));
    }

    @Test
    public void preferencesRecordTheFirstLaunchAndVersionChanges() {
        SdkPreferences prefs = SdkPreferences.getInstance(app);
        // On fresh preferences isFirstLaunch is false. updateSdkVersion returns true for a version
        // it has not recorded, then false for the same version.
        assertFalse(prefs.isFirstLaunch());
        assertTrue(prefs.updateSdkVersion("1.3.8"));
        assertFalse(prefs.updateSdkVersion("1.3.8"));

        // After saveSdkVersion, isFirstLaunch turns true, and only a different version makes
        // updateSdkVersion return true.
        prefs.saveSdkVersion("1.3.8");
        assertTrue(prefs.isFirstLaunch());
        assertFalse(prefs.updateSdkVersion("1.3.8"));
        assertTrue(prefs.updateSdkVersion("1.4.0"));
    }
}
