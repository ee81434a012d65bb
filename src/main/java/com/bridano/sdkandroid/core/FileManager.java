/*
 * Manages a cache of campaign videos and thumbnails kept in app-private directories from
 * Context.getDir, one per StorageDirectory value. A video is stored in the video directory under
 * the campaign's file name, and a thumbnail under its thumbnail file name. The checksum,
 * frame-grab, load, delete and listing methods rebuild those paths the same way, so a file written
 * by one is found by the others. Failures go to AnalyticsTracker only when the BridaNoManagerBase
 * singleton, its tracking key and its user id are all present; otherwise they are only logged. All
 * members are static.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides methods to cache campaign videos. Cached videos and
 * thumbnails are saved to the application's private directories
 * {@link Context#getDir(String, int)}
 */
public final class FileManager {

    /**
     * Joins the log tag, the campaign text and, for checksum errors, the computed hash inside
     * analytics messages.
     */
    private static final String SEPARATOR = " - ";
    private static final String LOG_TAG = "ManageFile";

    /**
     * Each constant's toString() is used verbatim as the getDir directory name, so renaming a
     * constant changes which directory is read and leaves files already cached under the old name
     * behind.
     */
    public static enum StorageDirectory {

        vc_thumbnails, vc_videos, vc_reports, vc_tmp
    }

    /**
     * Private so the class cannot be instantiated; it is used only through static methods.
     */
    private FileManager() {
    }

    /***
     * Check if campaign checksum and kept video checksum are the same.
     *
     * @param ctx
     * @param campack
     * @return the result of the check
     */
    public static Campaign.DownloadResult verifyChecksum(Context ctx, Campaign campack) {
        // Exceptions raised in this block, for example from a null campaign or from getDir, map to
        // ESAVE. Hashing failures do not land here, because computeFileMd5 catches its own and
        // returns null.
        try {

            // Path layout is video directory + "/" + campaign file name, the same one used by
            // deleteTruncatedVideo and getVideoFrame.
            File vidfile = new File(ctx.getDir(StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE) + "/" + campack.getFileName());
            // A campaign without a checksum is reported but not rejected: control falls through to
            // SDOWNLOAD.
            if (campack.getChecksum() != null) {
                // Returns null when the file cannot be read, and a null result counts as a
                // mismatch.
                String computedChecksum = computeFileMd5(vidfile.getAbsolutePath());

                // inconsistent checksum
                if (computedChecksum == null || computedChecksum.compareTo(campack.getChecksum()) != 0) {

                    // Every link in the chain is checked so that tracking is skipped, rather than
                    // throwing, when the manager is not fully initialised.
                    if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getInitInfo() != null && BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserId() != null)
                        AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey(), "3502 : Checksum inconsistency", LOG_TAG + SEPARATOR + campack.toString() + SEPARATOR + computedChecksum, BridaNoManagerBase.getInstance().getUserInfo().getUserId());

                    Logger.log(false, "com.bridano.sdkandroid", "The campaign video could not be saved due to a bad checksum. Sending report to ExampleAds...", Logger.LogLevel.LOG_ERROR);
                    // The mismatched file is left on disk by this method.
                    return Campaign.DownloadResult.ECHECKSUM;
                }
            } else {

                if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getInitInfo() != null && BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserId() != null)
                    AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey(), "3501 : Missing checksum in campaign", LOG_TAG + SEPARATOR + campack.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserId());

                Logger.log(false, "com.bridano.sdkandroid", "The campaign has no checksum. Sending report to ExampleAds...", Logger.LogLevel.LOG_INFO);
            }
        } catch (Exception e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
            return Campaign.DownloadResult.ESAVE;
        }

        // Reached when the hashes match exactly (case-sensitive compareTo) or when the campaign
        // has no checksum.
        return Campaign.DownloadResult.SDOWNLOAD;
    }

    /**
     * Go through files in the video directory and delete those whose code is
     * not in the keepVideosCodes list.
     *
     * @param keepVideosCodes
     * @return true if the last deletion succeeded
     */
    private static boolean removeUnusedVideos(Context ctx, final List<String> keepVideosCodes) {

        // Starts false, so a directory with nothing to delete returns false. Each deletion
        // overwrites the flag, so only the outcome for the last file listed counts.
        boolean iRemoved = false;
        // listFiles returns null when the directory cannot be listed; that case is handled below.
        File[] unusedVidsFile = ctx.getDir(StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                boolean toBeRemoved = true;
                for (String idCampaignToKeep : keepVideosCodes) {
                    // Strips a trailing "-<digits>p.mp4" before an exact comparison, so
                    // "abc-720p.mp4" is kept when "abc" is in the list. A name without that suffix
                    // must equal a code as a whole.
                    if (idCampaignToKeep.compareTo(filename.replaceAll("-[0-9]{1,}p.mp4$", "")) == 0) {
                        toBeRemoved = false;
                    }
                }
                return toBeRemoved;
            }
        });

        if (unusedVidsFile != null && unusedVidsFile.length > 0) {
            for (File f : unusedVidsFile) {
                if (f.delete()) {
                    iRemoved = true;
                    Logger.log(false, "com.bridano.sdkandroid", "Successly remove the movie from the disk", Logger.LogLevel.LOG_DEV);
                } else {
                    iRemoved = false;
                    Logger.log(false, "com.bridano.sdkandroid", "Can not remove the movie from the disk", Logger.LogLevel.LOG_DEV);
                }
            }
        }

        return iRemoved;
    }

    /**
     * Delete truncated videos
     *
     * @param ctx
     * @param failledCamp
     */
    public static void deleteTruncatedVideo(Context ctx, Campaign failledCamp) {
        // Uses the same path layout as verifyChecksum. A missing file is a no-op, and a failed
        // delete is only logged.
        File truncatedFile = new File(ctx.getDir(StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE) + "/" + failledCamp.getFileName());
        if (truncatedFile.exists()) {
            if (truncatedFile.delete()) {
                Logger.log(false, "com.bridano.sdkandroid", "Successly remove the truncated video", Logger.LogLevel.LOG_DEV);
            } else {
                Logger.log(false, "com.bridano.sdkandroid", "Can not remove the truncated video", Logger.LogLevel.LOG_DEV);
            }
        }

    }

    /**
     * Go through files in the thumbnail directory and delete those whose code
     * is not in the keepVideosCodes list.
     *
     * @param keepVideosCodes
     * @return false if the last deletion failed, true otherwise
     */
    private static boolean removeUnusedThumbnails(Context ctx, final List<String> keepVideosCodes) {

        // Same filter as for videos, so a thumbnail is kept only if its full name, or its name
        // minus a "-<digits>p.mp4" suffix, equals a kept code.
        File[] unusedThumbnailFiles = ctx.getDir(StorageDirectory.vc_thumbnails.toString(), Context.MODE_PRIVATE).listFiles(new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                boolean toBeRemoved = true;
                for (String idCampaignToKeep : keepVideosCodes) {
                    if (idCampaignToKeep.compareTo(filename.replaceAll("-[0-9]{1,}p.mp4$", "")) == 0) {
                        toBeRemoved = false;
                    }
                }
                return toBeRemoved;
            }
        });

        // Starts true, unlike removeUnusedVideos, so an empty or fully kept directory yields true.
        // After that, the last deletion decides.
        boolean iRemoved = true;
        if (unusedThumbnailFiles != null && unusedThumbnailFiles.length > 0) {
            for (File f : unusedThumbnailFiles) {
                if (f.delete()) {
                    iRemoved = true;
                    Logger.log(false, "com.bridano.sdkandroid", "Successly remove the thumbnails associated to the movie from the disk", Logger.LogLevel.LOG_DEV);
                } else {
                    iRemoved = false;
                    Logger.log(false, "com.bridano.sdkandroid", "Can not remove the thumbnail associated to the movie from the disk", Logger.LogLevel.LOG_DEV);
                }
            }
        }

        return iRemoved;
    }

    /**
     * Take a screenshot of the video to have a thumbnail
     *
     * @param ctx
     * @param campack
     */
    public static Bitmap getVideoFrame(final Context ctx, final Campaign campack) {
        // Released in the finally block on every path, including the early return of a frame.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {

            File dest = ctx.getDir(StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE);
            File destInstance = new File(dest, campack.getFileName());
            retriever.setDataSource(destInstance.getAbsolutePath());
            // The duration comes back as a string of milliseconds. A null or non-numeric value
            // makes parseInt throw, which the catch below handles.
            String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //value is string!!
            // Aims one second before the end. For example, a 15000 ms clip gives 14000 ms, passed
            // below as 14,000,000 µs.
            int timeInMillis = Integer.parseInt(timeString) - 1000;   // remove 1 sec

            // OPTION_NEXT_SYNC takes the nearest sync frame at or after the given time, in
            // microseconds.
            Bitmap image = retriever.getFrameAtTime(timeInMillis * 1000L, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            // A null frame is reported as 3505, and execution falls through to return null.
            if (image != null) {
                return image;
            } else {
                if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getInitInfo() != null && BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserId() != null)
                    AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey(), "3505 : Local thumbnail request failed", LOG_TAG + SEPARATOR + campack.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserId());
            }

        } catch (final Exception e) {

            // Null-checked because the exception may itself stem from a null campaign, and
            // toString() is needed for the report.
            if (campack != null) {
                if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getInitInfo() != null && BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserId() != null)
                    AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey(), "3505 : Local thumbnail request failed", LOG_TAG + SEPARATOR + campack.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserId());

            }
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.log(false, LOG_TAG, Log.getStackTraceString(e), Logger.LogLevel.LOG_ERROR);
            }
        }

        // Reached after either failure path, a null frame or an exception.
        return null;
    }

    /**
     * Load thumbnail from local storage. In case of a missing thumbnail file
     * a screenshot of the video will be taken.
     *
     * @param ctx
     * @param camp
     * @param directoryName
     * @return the thumbnail, or null if none could be loaded
     */
    public static Bitmap loadThumbnail(Context ctx, Campaign camp, String directoryName) {
        // A null context yields null without touching the file system.
        if (ctx != null) {
            try {

                String imgFileName = camp.getThumbnailFileName();
                File dest = ctx.getDir(directoryName, Context.MODE_PRIVATE);
                File destInstance = new File(dest, imgFileName);

                // The stream is closed automatically. decodeStream may return null for undecodable
                // data, and that null is returned as is.
                try (FileInputStream thumbnailStream = new FileInputStream(destInstance)) {
                    return BitmapFactory.decodeStream(thumbnailStream);
                }

            } catch (FileNotFoundException fe) {

                //no thumbnail available load movie screenshot
                if (directoryName.equals(StorageDirectory.vc_thumbnails.toString())) {
                    // The screenshot fallback applies only to the thumbnails directory. The
                    // grabbed frame is returned but not saved here.
                    Bitmap bitMap = getVideoFrame(ctx, camp);
                    Logger.log(false, "com.bridano.sdkandroid", "No thumbnails taking screenshot of the movie instead", Logger.LogLevel.LOG_DEV);
                    return bitMap;
                }

                // For any other directory, a missing file simply yields null.
                return null;
            } catch (Exception e) {
                Logger.log(false, "com.bridano.sdkandroid", "Exception getThumbnailFromStorage - " + e.getMessage(), Logger.LogLevel.LOG_DEV);
                return null;
            }
        }

        return null;
    }

    /**
     * Reads the file in 1 KB chunks into an MD5 digest and returns it as 32 lowercase hex
     * characters. On any failure it saves a stack trace when the manager and its context exist and
     * returns null, which verifyChecksum treats as a mismatch.
     */
    public static String computeFileMd5(String pathFileToHash) {
        InputStream is = null;
        try {
            is = new FileInputStream(pathFileToHash);
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // Loops until read returns -1. A read of zero bytes adds nothing to the digest.
            while (numRead != -1) {
                numRead = is.read(buffer);
                if (numRead > 0)
                    complete.update(buffer, 0, numRead);
            }
            return toHex(complete.digest());
        } catch (Exception e) {
            if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getContext() != null)
                StackTraceReporter.getInstance(BridaNoManagerBase.getInstance().getContext()).saveStackTrace(e, Thread.currentThread().getStackTrace(), BridaNoManagerBase.getInstance().currentCampaign);
            return null;

        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
                Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
            }
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading one, giving
            // two zero-padded digits per byte. For example, 0x0a becomes 0x10a, then "10a", then
            // "0a".
            sb.append(Integer.toString((aB & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * The video directory stores campaign videos. The resulting JSONArray
     * contains all cached videos with advertCode and videoId keys.
     *
     * @return array of cached campaign if any or an empty array if SDK is
     * unable to list the video directory.
     */
    public static JSONArray listCachedVideos(Context ctx) {

        // Files are not filtered, so every entry in the video directory, whatever its name,
        // produces one object.
        JSONArray jsUnservedCampaign = new JSONArray();
        // Get the files of the private video directory.
        File[] curCacheFiles = ctx.getDir(StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE).listFiles();

        // If the directory can not be listed return an empty array
        if (curCacheFiles == null) {
            return jsUnservedCampaign;
        }

        for (File fileCurCache : curCacheFiles) {

            JSONObject jsVideo = new JSONObject();
            try {
                // Removes "-<word>-<digits>p.mp4" to leave the first segment. For example,
                // "ad1-vid9-720p.mp4" gives "ad1".
                jsVideo.put("advertCode", fileCurCache.getName().replaceAll("-\\w*-[0-9]{1,}p.mp4", ""));
                // Drops the leading "<word>-", then the trailing "-<digits>p.mp4". For example,
                // "ad1-vid9-720p.mp4" becomes "vid9-720p.mp4" and then "vid9".
                jsVideo.put("videoId", fileCurCache.getName().replaceAll("^\\w*-", "").replaceAll("-[0-9]{1,}p.mp4", ""));
            } catch (Exception e) {
                Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
            }

            // The object is appended even when a put above failed, so an entry may lack one or
            // both keys.
            jsUnservedCampaign.put(jsVideo);
        }

        return jsUnservedCampaign;
    }

    /**
     * Save returned image to device storage
     *
     * @param b
     * @param folderName
     * @param camp
     */
    public static void saveThumbnail(Context ctx, final Bitmap b, String folderName, final Campaign camp) {

        // Save thumbnail to disk for later use
        FileOutputStream mFileOutStream = null;
        // Writes into the given directory under the campaign's thumbnail file name, replacing any
        // existing file. That is where loadThumbnail looks for it.
        try {
            File thumbDestDir = ctx.getDir(folderName, Context.MODE_PRIVATE);
            File thumbnailFile = new File(thumbDestDir, camp.getThumbnailFileName());

            mFileOutStream = new FileOutputStream(thumbnailFile);

            // PNG is lossless, so the quality argument of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, mFileOutStream);

        } catch (Exception e) {

            if (camp != null) {
                if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getInitInfo() != null && BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserId() != null)
                    AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey(), "3504 : Thumbnail file save failed", LOG_TAG + SEPARATOR + camp.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserId());
            }

            Logger.log(false, LOG_TAG, Log.getStackTraceString(e), Logger.LogLevel.LOG_ERROR);

        } finally {
            // The stream is closed whether or not compression succeeded. Close errors are only
            // logged, and no exception leaves this method.
            if (mFileOutStream != null) {
                try {
                    mFileOutStream.close();
                } catch (IOException e) {
                    Logger.log(false, LOG_TAG, Log.getStackTraceString(e), Logger.LogLevel.LOG_ERROR);
                }

            }

        }
    }

    /**
     * Delete video
     *
     * @param fileName
     */
    public static void deleteVideo(Context ctx, final String fileName) {
        // fileName is taken as a bare name inside the video directory. A missing file is a no-op,
        // and a failed delete is only logged.
        File videoFile = new File(ctx.getDir(StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE) + "/" + fileName);
        if (videoFile.exists()) {
            if (videoFile.delete()) {
                Logger.log(false, "com.bridano.sdkandroid", "Successly remove the video", Logger.LogLevel.LOG_DEV);
            } else {
                Logger.log(false, "com.bridano.sdkandroid", "Can not remove the video", Logger.LogLevel.LOG_DEV);
            }
        }
    }

    /**
     * Copies a video packaged as a class-loader resource under "res/raw/" into the video directory
     * under the new campaign's file name, then optionally installs its thumbnail. A failure in the
     * video copy is logged, and the thumbnail step still runs.
     */
    static void copyBundledVideo(String bundledVideoFileName, String bundledThumbFileName, Campaign newCamp, BridaNoManagerBase sdk) {
        /**
         * install bundled video
         */
        try {
            // The video is streamed through a 512-byte buffer, so it is never held in memory
            // whole.
            byte[] buffer = new byte[512];
            try (InputStream inputStream = sdk.getClass().getClassLoader().getResourceAsStream("res/raw/" + bundledVideoFileName);

                 OutputStream output = new BufferedOutputStream(new FileOutputStream(BridaNoManagerBase.getInstance().getContext().getDir(StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE) + "/" + newCamp.getFileName()))) {

                int bytesRead;
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }

                // Pushes the BufferedOutputStream's remaining bytes to the file before
                // try-with-resources closes both streams.
                output.flush();
            }

        } catch (Exception e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
        }

        // The thumbnail is optional. When a name is given, it is decoded and stored through
        // saveThumbnail in the thumbnails directory, where loadThumbnail expects it.
        if (bundledThumbFileName != null) {
            /**
             * install bundled thumbnail
             */
            Bitmap thBitMap = null;
            // Only IOException is caught here, unlike the catch-all around the video copy.
            try (InputStream thumbStream = sdk.getClass().getClassLoader().getResourceAsStream("res/raw/" + bundledThumbFileName)) {
                thBitMap = BitmapFactory.decodeStream(thumbStream);
            } catch (IOException ioe) {
                Logger.log(false, "com.bridano.sdkandroid", ioe.getMessage(), Logger.LogLevel.LOG_ERROR);
            }
            // A thumbnail that cannot be decoded is skipped, leaving loadThumbnail to fall back to
            // a video frame.
            if (thBitMap != null)
                saveThumbnail(sdk.getContext(), thBitMap, StorageDirectory.vc_thumbnails.toString(), newCamp);
        }
    }

    /**
     * Clear video cache and thumbnails
     *
     * @param keepVideosCodes
     * @return true if both the videos and the thumbnails were cleaned
     */
    public static boolean cleanCache(Context ctx, List<String> keepVideosCodes) {
        // Both passes always run. The result is true only when both succeed; removeUnusedVideos
        // requires at least one video to be deleted and the last deletion to succeed.
        return removeUnusedVideos(ctx, keepVideosCodes) & removeUnusedThumbnails(ctx, keepVideosCodes);
    }
}
