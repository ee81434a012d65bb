/*
 * Downloads one campaign video per queued intent into the app's private vc_videos directory and
 * tells the rest of the SDK the outcome through a local broadcast carrying the campaign ID and a
 * download status. onHandleIntent copies the intent extras into instance fields before anything
 * else, because downloadMedia, validateResponse, saveVideoFile and verifyChecksum read those
 * fields to build their analytics reports. The path runs from connecting, to checking the response
 * code and MIME type, to copying the body to disk after a free-space check, to comparing the
 * file's MD5 with the expected checksum. Only the checksum step can replace the default NDOWNLOAD
 * status. Failures are logged, reported to AnalyticsTracker only when a tracking key and a user ID
 * are present, and leave no partial file behind where the code can delete it.
 */
package com.bridano.sdkandroid.core;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is responsible to download a video file.
 */
public class MediaDownloadService extends IntentService {

    /**
     * Keys for the intent extras read in onHandleIntent; the campaign and user profile keys must
     * hold Serializable Campaign and UserProfile values, and VC_ANALYTICS_ERROR_CODE supplies the
     * tracking key that every analytics report needs.
     */
    public static final String VC_URL_TO_FETCH             = "BRIDANO_URL";
    public static final String VC_FILENAME_TO_SAVE         = "BRIDANO_FILENAME";
    public static final String VC_MIME_TYPE                = "BRIDANO_MIME_TYPE";
    public static final String VC_CAMPAIGN_OBJECT          = "BRIDANO_CAMPAIGN_OBJECT";
    public static final String VC_USER_INFO_OBJECT         = "BRIDANO_USER_INFO_OBJECT";
    public static final String VC_GAME_ID                  = "BRIDANO_GAME_ID";
    public static final String VC_CHECKSUM                 = "BRIDANO_CHECKSUM";
    public static final String VC_SDK_VERSION              = "BRIDANO_SDK_VERSION";
    public static final String VC_ANALYTICS_ERROR_CODE     = "BRIDANO_ANALYTICS_ERROR_CODE";

    /**
     * Reset for each intent; only a completed checksum check replaces it, so a rejected response,
     * a failed save or an offline device reports NDOWNLOAD.
     */
    private Campaign.DownloadResult downloadStatus = Campaign.DownloadResult.NDOWNLOAD;
    /**
     * Per-intent state set in onHandleIntent and read by the helpers; IntentService handles queued
     * intents one at a time on a single worker thread, so one download's values are not
     * overwritten while it runs.
     */
    private String mediaUrl;
    private Campaign campaign;
    private UserProfile userInfo;
    private String campaignId;
    private String gameId;
    private String sdkVersion;
    private String trackingKey;
    private static final String TAG = "MediaDownloadService";
    private static final String SEPARATOR = " - ";

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public MediaDownloadService() {
        super(MediaDownloadService.class.getSimpleName());
    }


    /**
     * Verify checksum of downloaded video.
     * @param checksum
     * @param fileName
     * @return
     */
    private Campaign.DownloadResult verifyChecksum(String checksum, String fileName){

        // Stays SDOWNLOAD when download is disabled, when the MD5 matches, and when the campaign
        // has no checksum at all; only a mismatch, a failed MD5 computation or an exception
        // changes it.
        Campaign.DownloadResult result = Campaign.DownloadResult.SDOWNLOAD;

        // With no manager, no init info or download disabled, the file is never read and the check
        // counts as passed.
        if(BridaNoManagerBase.getInstance() == null || BridaNoManagerBase.getInstance().getInitInfo() == null || !BridaNoManagerBase.getInstance().getInitInfo().isDownloadEnabled()){

            //Since the download is disabled, we consider the checksum to be true.
            return result;
        }

        try{

            // Same location saveVideoFile writes to: the private vc_videos directory plus "/" and
            // the file name.
            File campaignVideoFile = new File(this.getApplicationContext().getDir(FileManager.StorageDirectory.vc_videos.toString(), MODE_PRIVATE) + "/" + fileName);

            if(checksum != null){

                String calculatedChecksum = FileManager.computeFileMd5(campaignVideoFile.getAbsolutePath());

                // The comparison is exact and case-sensitive, so an expected checksum that differs
                // only in letter case is treated as a mismatch.
                if(calculatedChecksum != null && calculatedChecksum.compareTo(checksum) != 0){

                    //Send Analytics
                    if(this.trackingKey != null && campaign != null && userInfo != null && userInfo.getUserId() != null){

                        AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, this.trackingKey, "3502 : Checksum inconsistency", TAG + SEPARATOR + campaign.toString() + SEPARATOR + calculatedChecksum, userInfo.getUserId());
                    }

                    Logger.log(false, "com.bridano.sdkandroid", "The campaign video could not be saved due to a bad checksum. Sending report to BridaNo...", Logger.LogLevel.LOG_ERROR);
                    // A mismatching file is deleted so it cannot be played; if deletion fails this
                    // is only logged and the result is still ECHECKSUM.
                    result = Campaign.DownloadResult.ECHECKSUM;

                    //Delete the file
                    if(!campaignVideoFile.delete()){

                        Logger.log(false, "com.bridano.sdkandroid", "[ERROR] Could not remove the movie " + campaignVideoFile.getAbsolutePath(), Logger.LogLevel.LOG_ERROR);
                    }
                }
                else if(calculatedChecksum == null){

                    //Send Analytics
                    if(this.trackingKey != null && campaign != null && userInfo != null && userInfo.getUserId() != null){

                        // Being unable to compute the MD5 is handled exactly like a mismatch:
                        // report 3502, ECHECKSUM, and the file is deleted.
                        AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, this.trackingKey, "3502 : Checksum inconsistency", TAG + SEPARATOR + campaign.toString() + SEPARATOR + "error while calculating checksum", userInfo.getUserId());
                    }

                    Logger.log(false, "com.bridano.sdkandroid", "The campaign video could not be saved due to a bad checksum. Sending report to BridaNo...", Logger.LogLevel.LOG_ERROR);
                    result = Campaign.DownloadResult.ECHECKSUM;

                    //Delete the file
                    if(!campaignVideoFile.delete()){

                        Logger.log(false, "com.bridano.sdkandroid", "[ERROR] Could not remove the movie " + campaignVideoFile.getAbsolutePath(), Logger.LogLevel.LOG_ERROR);
                    }
                }
            }
            else{

                //Send Analytics
                if(this.trackingKey != null && campaign != null && userInfo != null && userInfo.getUserId() != null){

                    // A missing checksum is only reported as 3501 and logged at info level; the
                    // file is kept and the result stays SDOWNLOAD.
                    AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, this.trackingKey, "3501 : Missing checksum in campaign", TAG + SEPARATOR + campaign.toString(), userInfo.getUserId());
                }

                Logger.log(false, "com.bridano.sdkandroid", "The campaign has no checksum. Sending report to BridaNo...", Logger.LogLevel.LOG_INFO);
            }
        }
        catch (Exception e){

            // Any exception while checking, such as one from getDir or the MD5 computation, turns
            // the result into ESAVE after logging and saving the stack trace.
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);

            // Report stack trace
            if(BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getContext() != null){

                StackTraceReporter.getInstance(BridaNoManagerBase.getInstance().getContext()).saveStackTrace(e, Thread.currentThread().getStackTrace(), BridaNoManagerBase.getInstance().currentCampaign);
            }

            result = Campaign.DownloadResult.ESAVE;
        }

        return result;
    }


    /**
     * Get a String from a bundle's extras.
     * @param extras
     * @param extraName
     * @return
     */
    private String getExtraString(Bundle extras, String extraName){

        // Returns null when the key is absent; Bundle.getString also returns null when the value
        // is not a String. Callers pass a non-null bundle.
        String result = null;

        if(extras.containsKey(extraName)){

            result = extras.getString(extraName);
        }

        return result;
    }


    /**
     * Download the media and verify its checksum.
     * @param fileUrl
     * @param fileName
     * @param mimeType
     * @param checksum
     * @param shouldCheckMimeType
     */
    private void downloadMedia(String fileUrl, String fileName, String mimeType, String checksum, boolean shouldCheckMimeType) {

        // Declared outside the try so the finally block can disconnect it whatever happens.
        HttpURLConnection videoConnection = null;

        try {
            URL url = new URL(fileUrl);
            videoConnection = (HttpURLConnection) url.openConnection();

            // Test if connection is valid
            String contentType = videoConnection.getContentType();
            // Reading the content type or response code sends the request; an IOException here
            // goes to the catch below and leaves the status at NDOWNLOAD.
            int responseCode = videoConnection.getResponseCode();

            // If the response is rejected or the save fails, downloadStatus stays NDOWNLOAD for
            // the broadcast.
            if (validateResponse(contentType, responseCode, mimeType, shouldCheckMimeType)) {

                if(saveVideoFile(videoConnection, fileName)){

                    // Reached only after the whole body has been written, so a checksum is never
                    // computed on a partial file.
                    this.downloadStatus = verifyChecksum(checksum, fileName);
                }
            }
        }
        catch (Exception e) {

            // Report stack trace
            if(BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getContext() != null){

                // On any exception, including a NumberFormatException from a bad Content-Length,
                // the stack trace is saved and any partly written file is removed.
                StackTraceReporter.getInstance(BridaNoManagerBase.getInstance().getContext()).saveStackTrace(e, Thread.currentThread().getStackTrace(), BridaNoManagerBase.getInstance().currentCampaign);
            }

            //Delete the file
            File campaignVideoFile = new File(this.getApplicationContext().getDir(FileManager.StorageDirectory.vc_videos.toString(), MODE_PRIVATE) + "/" + fileName);

            // The exists check stops a missing file from being logged as a failed delete.
            if(campaignVideoFile.exists() && !campaignVideoFile.delete()){

                Logger.log(false, "com.bridano.sdkandroid", "[ERROR] Could not remove the movie " + campaignVideoFile.getAbsolutePath(), Logger.LogLevel.LOG_ERROR);
            }
        }
        finally {

            // Releases the connection on success, on rejection and after exceptions.
            if(videoConnection != null){

                videoConnection.disconnect();
            }
        }

        // Sent after success or any caught exception, so listeners get one status per download
        // attempt; the status travels as its toString text.
        Intent localIntent = new Intent("com.bridano.sdkandroid.BROADCAST_MEDIA_DOWNLOAD")
                .putExtra("com.bridano.sdkandroid.CAMPAIGN_ID", this.campaignId)
                .putExtra("com.bridano.sdkandroid.CAMPAIGN_STATUS", this.downloadStatus.toString());

        // LocalBroadcastManager delivers the result only to receivers registered inside this app's
        // process.
        LocalBroadcastManager.getInstance(MediaDownloadService.this).sendBroadcast(localIntent);
    }


    /**
     * Validate response.
     * @param contentType
     * @param responseCode
     * @param mimeType
     * @param shouldCheckMimeType
     * @return
     */
    private boolean validateResponse(String contentType, int responseCode, String mimeType, boolean shouldCheckMimeType) throws IOException {

        boolean result = true;

        // Only exactly 200 passes; any other code, such as 206 or 404, is reported as 2501
        // together with the code and rejects the response.
        if (responseCode != HttpURLConnection.HTTP_OK) {

            if(this.trackingKey != null && campaign != null && userInfo != null && userInfo.getUserId() != null){

                AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, this.trackingKey, "2501 : Connection failed", TAG + SEPARATOR + campaign.toString() + SEPARATOR + responseCode, userInfo.getUserId());
            }

            result = false;
        }
        else if(shouldCheckMimeType && (contentType == null || !contentType.equals(mimeType))){

            // When the MIME check is on, the whole Content-Type header must equal the expected
            // type exactly, so "video/mp4; charset=x" against "video/mp4" fails, as does a missing
            // header. This report needs no campaign because it sends the URL instead.
            if(this.trackingKey != null && userInfo != null && userInfo.getUserId() != null){

                AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, this.trackingKey, "2505 : Wrong MIME Type", TAG + SEPARATOR + contentType + SEPARATOR + mediaUrl, userInfo.getUserId());
            }

            result = false;
        }

        return result;
    }


    /**
     * Save the video file.
     * @param videoConnection
     * @param fileName
     * @return
     * @throws IOException
     */
    private boolean saveVideoFile(HttpURLConnection videoConnection, String fileName) throws IOException{

        boolean result = false;

        // Stays 0 when the header is missing, and a non-numeric header throws out to
        // downloadMedia's catch.
        long fileSize = 0;

        if(videoConnection != null && videoConnection.getHeaderField("Content-Length") != null){

            fileSize = Long.parseLong(videoConnection.getHeaderField("Content-Length"));
        }

        // A size of 0 or an unknown size saves nothing and returns false without any report,
        // leaving the status at NDOWNLOAD.
        if(fileSize > 0){

            Logger.log(false, "com.bridano.sdkandroid", "Testing available space", Logger.LogLevel.LOG_DEV);

            File videoSaveFolder = getDir(FileManager.StorageDirectory.vc_videos.toString(), MODE_PRIVATE);
            // Worked example: a 10,000,000-byte video needs at least 20,001,024 free bytes in the
            // folder, otherwise nothing is written and 1504 is reported.
            long bytesAvailable = videoSaveFolder.getFreeSpace();

            //require twice the file size plus 1024 bytes of free space
            if(bytesAvailable >= (2*fileSize + 1024)){

                int bufferLength;
                // The body is copied in chunks of at most 512 bytes.
                byte[] buffer = new byte[512];

                InputStream in = null;
                OutputStream out = null;

                try {

                    in = new BufferedInputStream(videoConnection.getInputStream());

                    // A null manager or context throws here and is handled by the catch below like
                    // any other write failure.
                    out = new BufferedOutputStream(new FileOutputStream(BridaNoManagerBase.getInstance().getContext().getDir(FileManager.StorageDirectory.vc_videos.toString(), MODE_PRIVATE) + "/" + fileName));

                    // read returns -1 at end of stream, and only the bytes actually read are
                    // written.
                    while ((bufferLength = in.read(buffer, 0, buffer.length)) != -1) {

                        out.write(buffer, 0, bufferLength);
                    }

                    // Reached only after the stream is read to the end. The catch below reports
                    // 3503 and returns false, so the checksum is not checked, and the partly
                    // written file is deleted once closed.
                    result = true;
                }
                catch (Exception e) {

                    // Reports 3503 for any failure while opening or copying; result stays false.
                    if(this.trackingKey != null && campaign != null && userInfo != null && userInfo.getUserId() != null){

                        AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, this.trackingKey, "3503 : Video file save failed", TAG + SEPARATOR + campaign.toString(), userInfo.getUserId());
                    }
                }
                finally {

                    try{

                        // Closing out flushes its buffer to disk; an exception from either close
                        // is only logged.
                        if(out != null){

                            out.close();
                        }

                        if(in != null){

                            in.close();
                        }
                    }
                    catch (Exception e) {

                        Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
                    }

                    // The file is deleted only if the copy did not finish and the output file was
                    // opened; if opening the input failed, no file exists.
                    if(!result && out != null){

                        FileManager.deleteVideo(this, fileName);
                    }
                }
            }
            else{

                // This report also needs the game ID and SDK version, which it sends with the
                // device model and API level.
                if(this.trackingKey != null && gameId != null  && sdkVersion != null && campaign != null && userInfo != null && userInfo.getUserId() != null){

                    AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, this.trackingKey, "1504 : Memory warning", TAG + SEPARATOR + gameId + SEPARATOR + Build.MODEL + SEPARATOR + Build.VERSION.SDK_INT + SEPARATOR + sdkVersion + SEPARATOR + campaign.toString(), userInfo.getUserId());
                }
            }
        }

        return result;
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent leaves extras null, so no fields are read and the previous campaign ID is
        // kept.
        Bundle extras = null;

        if(intent != null){

            extras = intent.getExtras();
        }

        String fileName = null;
        String mimeType = null;
        String checksum = null;
        this.downloadStatus = Campaign.DownloadResult.NDOWNLOAD;

        if(extras != null){

            fileName = getExtraString(extras, VC_FILENAME_TO_SAVE);
            mediaUrl = getExtraString(extras, VC_URL_TO_FETCH);
            mimeType = getExtraString(extras, VC_MIME_TYPE);
            checksum = getExtraString(extras, VC_CHECKSUM);
            // The value under this key must be a Campaign; the cast throws otherwise.
            this.campaign = (Campaign) extras.getSerializable(VC_CAMPAIGN_OBJECT);

            if(campaign != null){

                // The ID is the campaign name directly followed by the version, with no separator.
                // Broadcast listeners match on this value.
                this.campaignId = campaign.getCampaignName() + campaign.getVersion();
            }
            else{

                // With no campaign, handling stops at the check below without sending any
                // broadcast.
                this.campaignId = null;
            }

            // A null profile disables every analytics report for this intent.
            this.userInfo = (UserProfile) extras.getSerializable(VC_USER_INFO_OBJECT);
            this.gameId = this.getExtraString(extras, VC_GAME_ID);
            this.sdkVersion = this.getExtraString(extras, VC_SDK_VERSION);
        }

        // Returning here sends no broadcast, so no listener hears about this intent.
        if(this.campaignId == null){

            return;
        }

        // When offline, NDOWNLOAD is broadcast and no download is tried.
        if(!SdkUtils.isNetworkAvailable(this)){

            // When offline, NDOWNLOAD is reported at once and nothing is downloaded.
            Intent localIntent = new Intent("com.bridano.sdkandroid.BROADCAST_MEDIA_DOWNLOAD")
                    .putExtra("com.bridano.sdkandroid.CAMPAIGN_ID", this.campaignId)
                    .putExtra("com.bridano.sdkandroid.CAMPAIGN_STATUS", this.downloadStatus.toString());

            LocalBroadcastManager.getInstance(MediaDownloadService.this).sendBroadcast(localIntent);
        }
        else if(extras != null) {

            // The tracking key is only read on the online path.
            this.trackingKey = this.getExtraString(extras, VC_ANALYTICS_ERROR_CODE);

            // campaign is non-null here: with non-null extras, campaignId is set only from a
            // non-null campaign.
            downloadMedia(mediaUrl, fileName, mimeType, checksum, this.campaign.shouldCheckMimeType());
        }
    }
}
