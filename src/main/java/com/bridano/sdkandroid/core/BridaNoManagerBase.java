/*
 * Runs the campaign side of the SDK: it decides whether the SDK is active, gets init settings and
 * campaign lists, queues campaign videos for download, tracks each campaign's download status and
 * answers whether a placement has a playable campaign. Online, start sends an InitRequest, and
 * onInitReceived stores the InitInfo, configures the CampaignTimer and starts a
 * FetchCampaignsTask. onCampaignsReceived then filters the returned list and hands it to
 * precacheVideos or processCampaigns, which start MediaDownloadService for videos that are not
 * cached locally. Offline, start instead loads campaigns from a bundled JSON resource. The
 * campaigns, downloadQueue and fileNames collections are shared by these paths and are guarded by
 * lock.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.bridano.sdkandroid.core.AnalyticsTracker.MessageLevel;
import com.bridano.sdkandroid.core.FileManager.StorageDirectory;
import com.bridano.sdkandroid.core.Logger.LogLevel;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The manager implements the four listener interfaces so that it can pass itself as the callback
 * target to the requests, tasks and receiver it creates.
 */
public class BridaNoManagerBase implements RefreshListener, CampaignListener, ViewStartedHandler,
        InitReceivedHandler {

    public static final String SDK_PACKAGE = "com.bridano.sdkandroid";
    private final static String LOG_TAG = "BridaNoManagerBase";
    protected final static String SEPARATOR = " - ";
    // Singleton instance
    private static BridaNoManagerBase instance = null;
    /**
     * May be null, so every getter that reads it returns null or an empty string in that case.
     */
    protected ManagerConfig config = null;
    protected Context context = null;
    protected InitInfo initInfo = null;
    protected UserProfile userProfile;
    protected Campaign currentCampaign;
    /**
     * Written by the constructor, onInitReceived, onCampaignsReceived and reset; isAvailable,
     * start and isReady all check it first.
     */
    protected boolean isActive = false;
    /**
     * Set only in the constructor, so the choice between the online path and the
     * bundled-dictionary path is fixed for the object's lifetime.
     */
    protected boolean isOfflineMode = false;
    protected boolean isRefreshing = false;

    /**
     * Created on the first registerReceiver call and reused by later calls, together with
     * downloadFilter.
     */
    private CampaignStatusReceiver receiver = null;
    private IntentFilter downloadFilter = null;
    /**
     * The latest campaign list from a fetch or from the dictionary. It is replaced or cleared
     * under lock, never merged.
     */
    private ArrayList<Campaign> campaigns = new ArrayList<Campaign>();
    /**
     * Holds the campaigns picked for caching. Its entries are the same objects as in campaigns, so
     * status changes made through either collection are seen by both. Availability checks scan
     * only this queue.
     */
    private LinkedList<Campaign> downloadQueue = new LinkedList<Campaign>();
    /**
     * File names already queued, used by precacheVideos to avoid a second download of the same
     * media.
     */
    private LinkedList<String> fileNames = new LinkedList<String>();
    /**
     * Becomes true at the end of the first valid init. It gates the one-time init steps and the
     * timer start and stop in registerReceiver and unregisterReceiver.
     */
    private boolean isInitDone = false;
    /**
     * Chooses precacheVideos over processCampaigns. Nothing in this class sets it back to false
     * once it is true.
     */
    private boolean isPrecacheEnabled = false;
    /**
     * Validation data supplied through setViewInfo; notifyViewClosed forwards it once and then
     * clears it.
     */
    private HashMap<BridaNoBase.VCData, String> viewInfo = null;
    /**
     * Guarded by the object's own monitor through the synchronized accessors, not by lock.
     */
    private boolean cachingInProgress = false;
    /**
     * Monitor for campaigns, downloadQueue and fileNames. Java monitors are reentrant, so a method
     * holding it may call another method that takes it again.
     */
    private final Object lock = new Object();

    protected BridaNoManagerBase(Context ctx, ManagerConfig theConfig) {
        // Each new manager replaces the static instance, so getInstance returns the most recently
        // constructed one.
        instance = this;
        this.context = ctx;
        // With a null context the SDK is active only when no game id is configured. For example,
        // ctx null with game id "abc" gives isActive false.
        this.isActive = context != null || theConfig.getGameId() == null;
        this.config = theConfig;

        // Check if in offline mode
        if (isActive && SdkUtils.isOfflineMode(theConfig)) {
            // No userID
            this.isOfflineMode = true;
            // In offline mode the profile gets no user id, so analytics calls guarded by a
            // non-null user id are skipped.
            this.userProfile = new UserProfile();
        } else {

            // default userId
            this.userProfile = new UserProfile();
            // Falls back to "unknown" when the application context or its ApplicationInfo is
            // missing.
            if (ctx != null && ctx.getApplicationContext() != null
                    && ctx.getApplicationContext().getApplicationInfo() != null) {

                // labelRes is 0 when the application declares no label resource.
                int stringId = ctx.getApplicationContext().getApplicationInfo().labelRes;

                // An unset or empty label falls back to the package name, so the user id is never
                // an empty string on this path.
                if (stringId == 0 || ctx.getApplicationContext().getString(stringId).isEmpty()) {
                    this.userProfile.setUserId(ctx.getApplicationContext().getPackageName());
                } else {
                    this.userProfile.setUserId(ctx.getApplicationContext().getString(stringId));
                }
            } else {
                this.userProfile.setUserId("unknown");
            }

        }

    }

    // Get the current instance for BridaNoManagerBase
    public static synchronized BridaNoManagerBase getInstance() {
        // Returns null until a manager has been constructed.
        return instance;
    }

    // Check if the received campaign is valid for our SDK
    private boolean isValidCampaign(Campaign theCampaign) {

        // A campaign is valid only when url, name, type, placement and version are all non-null.
        if (theCampaign != null) {
            if (theCampaign.getUrl() != null && theCampaign.getCampaignName() != null
                    && theCampaign.getCampaignType() != null && theCampaign.getPlacement() != null
                    && theCampaign.getVersion() != null) {

                return true;
            }
        }

        // Output debug
        if (getInitInfo() != null && getInitInfo().getTrackingKey() != null && userProfile != null
                && userProfile.getUserId() != null && theCampaign != null) {

            // The 3500 error is tracked only when a tracking key and user id exist. A null
            // campaign returns false without tracking.
            AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, MessageLevel.Error,
                    getInitInfo().getTrackingKey(), "3500 : Missing parameter in campaign",
                    LOG_TAG + SEPARATOR + theCampaign.toString(), userProfile.getUserId());

        }

        return false;
    }

    /**
     * Used in offline mode.
     */
    private boolean hasCampaign(String thePlacement) {

        // Offline check: any campaign in the list with a matching placement counts, whatever its
        // download status.
        synchronized (lock) {
            // Get the list of returned campaigns
            for (Campaign theCampaign : campaigns) {
                if (theCampaign.getPlacement() != null && theCampaign.getPlacement().equals(thePlacement)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void precacheVideos() {

        Logger.log(config != null && config.isLoggingEnabled(), SDK_PACKAGE,
                "[BridaNo] BridaNo is precaching the available videos for your app", LogLevel.LOG_INFO);

        synchronized (lock) {
            // Does nothing without campaigns or a tracking key, because the tracking key is passed
            // to the download service.
            if (campaigns != null && campaigns.size() > 0 && initInfo != null && initInfo.getTrackingKey() != null) {
                for (Campaign theCampaign : campaigns) {
                    // The file name test prevents multiple downloads of the same media
                    if (!(downloadQueue.contains(theCampaign) || fileNames.contains(theCampaign.getFileName()))) {
                        fileNames.add(theCampaign.getFileName());
                        downloadQueue.add(theCampaign);
                        // The directory is listed again for each campaign, so files written
                        // meanwhile are taken into account.
                        File[] files = getVideoFiles(context);
                        String[] newFile = checkFileVersion(files, theCampaign);
                        // checkFileVersion returns "1" when a local file of the same or a newer
                        // version exists. The campaign is then marked SDOWNLOAD at once and the
                        // callback is told, with no download. "-1" (no local match) and "0" (older
                        // local file) both start a download.
                        if (newFile == null || newFile.length <= 0 || Integer.parseInt(newFile[0]) == 1) {

                            theCampaign.setStatus(Campaign.DownloadResult.SDOWNLOAD);

                            if (getCallback() != null) {
                                getCallback().bridaNoCampaignsUpdate();
                            }
                        } else {
                            // Everything the service needs travels as extras, including the
                            // serialized campaign and user profile.
                            Intent intent = new Intent(context, MediaDownloadService.class);
                            Bundle arg = new Bundle();
                            arg.putString("BRIDANO_URL", theCampaign.getUrl());
                            arg.putString("BRIDANO_FILENAME", theCampaign.getFileName());
                            arg.putString("BRIDANO_MIME_TYPE", "video/mp4");
                            arg.putSerializable("BRIDANO_CAMPAIGN_OBJECT", theCampaign);
                            arg.putSerializable("BRIDANO_USER_INFO_OBJECT", this.getUserInfo());
                            arg.putSerializable("BRIDANO_ANALYTICS_ERROR_CODE", this.initInfo.getTrackingKey());
                            arg.putString("BRIDANO_GAME_ID", this.getGameId());
                            arg.putString("BRIDANO_SDK_VERSION", this.getSdkVersion());
                            // The checksum extra is added only when the campaign has one.
                            if (theCampaign.getChecksum() != null) {
                                arg.putString("BRIDANO_CHECKSUM", theCampaign.getChecksum());
                            }
                            intent.putExtras(arg);
                            // start notification service for downloading the file
                            context.startService(intent);

                            // For an outdated local file the campaign becomes MBQSAVE and
                            // remembers the old file name, so onCampaignStatusChanged can delete
                            // it when the new download reports SDOWNLOAD. For "-1" the status is
                            // left unchanged until a status update arrives.
                            if (Integer.parseInt(newFile[0]) == 0) {
                                theCampaign.setStatus(Campaign.DownloadResult.MBQSAVE);
                                theCampaign.setCachedFileName(newFile[1]);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean checkAvailability(String thePlacement) {

        // The online check needs an active SDK, a non-empty queue and a network. The network is
        // not tested when the queue is empty.
        if (isActive && downloadQueue != null && !downloadQueue.isEmpty()
                && SdkUtils.isNetworkAvailable(context.getApplicationContext())) {
            // The loop runs over a copy of the queue, taken while holding lock.
            CopyOnWriteArrayList<Campaign> tmpCampaigns;
            synchronized (lock) {
                // The copy is taken under lock so the scan below can run without holding it.
                tmpCampaigns = new CopyOnWriteArrayList<Campaign>(downloadQueue);
            }
            for (Campaign theCampaign : tmpCampaigns) {

                // Only SDOWNLOAD and TSAVE mean playable; a campaign still downloading or marked
                // EDOWNLOAD does not count.
                if (theCampaign.getPlacement() != null && theCampaign.getPlacement().equals(thePlacement)
                        && (theCampaign.getStatus() == Campaign.DownloadResult.SDOWNLOAD
                        || theCampaign.getStatus() == Campaign.DownloadResult.TSAVE)) {
                    return true;
                }

            }
        } else {

            // Log error
            if (!isActive) {
                Logger.log(false, SDK_PACKAGE, "SDK is NOT ACTIVE !", LogLevel.LOG_INFO);
            } else if (!SdkUtils.isNetworkAvailable(context.getApplicationContext())) {
                // This branch is reached when the SDK is active but either the queue is empty with
                // no network or the network is down.
                Logger.log(config != null && config.isLoggingEnabled(),
                        SDK_PACKAGE, "[BridaNo] BridaNo could not retrieve the list of videos due to a network error, retrying soon",
                        LogLevel.LOG_INFO);
            } else {
                Logger.log(config != null && config.isLoggingEnabled(),
                        SDK_PACKAGE, "[BridaNo] No video is available for the placement " + thePlacement,
                        LogLevel.LOG_INFO);
            }
        }

        return false;
    }

    private File[] getVideoFiles(Context theContext) {

        if (theContext == null) {
            return null;
        }

        // Context.getDir returns, and creates if needed, an app-private directory named after the
        // vc_videos entry.
        File dir = theContext.getDir(StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE);

        // Returns null rather than an empty array when the listing fails.
        if (dir != null && dir.listFiles() != null) {
            return dir.listFiles();
        }

        return null;
    }

    /**
     * Unlike precacheVideos, this keeps only the first campaign for each placement in list order.
     * For example, A(p1), B(p1), C(p2) queues A and C.
     */
    private void processCampaigns() {
        String[] newFile;
        LinkedList<String> preferedPlacementList = new LinkedList<String>();
        synchronized (lock) {
            if (campaigns != null && campaigns.size() > 0 && initInfo != null && initInfo.getTrackingKey() != null) {

                for (Campaign theCampaign : campaigns) {
                    // Keep 1 campaign per placement
                    if (!preferedPlacementList.contains(theCampaign.getPlacement())) {
                        preferedPlacementList.add(theCampaign.getPlacement());
                        // fileNames is only kept up to date here. A campaign is queued even when
                        // its file name is already listed.
                        if (!fileNames.contains(theCampaign.getFileName())) {
                            fileNames.add(theCampaign.getFileName());
                        }
                        downloadQueue.add(theCampaign);

                        File[] files = getVideoFiles(context);
                        newFile = checkFileVersion(files, theCampaign);
                        // Same three-way handling of the checkFileVersion result as in
                        // precacheVideos.
                        if (newFile == null || newFile.length <= 0 || Integer.parseInt(newFile[0]) == 1) {
                            theCampaign.setStatus(Campaign.DownloadResult.SDOWNLOAD);

                            if (getCallback() != null) {
                                getCallback().bridaNoCampaignsUpdate();
                            }
                        } else {
                            Intent intent = new Intent(context, MediaDownloadService.class);
                            Bundle arg = new Bundle();
                            arg.putString("BRIDANO_URL", theCampaign.getUrl());
                            arg.putString("BRIDANO_FILENAME", theCampaign.getFileName());
                            arg.putString("BRIDANO_MIME_TYPE", "video/mp4");
                            arg.putSerializable("BRIDANO_CAMPAIGN_OBJECT", theCampaign);
                            arg.putSerializable("BRIDANO_USER_INFO_OBJECT", this.getUserInfo());
                            arg.putSerializable("BRIDANO_ANALYTICS_ERROR_CODE", this.initInfo.getTrackingKey());
                            arg.putString("BRIDANO_GAME_ID", this.getGameId());
                            arg.putString("BRIDANO_SDK_VERSION", this.getSdkVersion());
                            if (theCampaign.getChecksum() != null) {
                                arg.putString("BRIDANO_CHECKSUM", theCampaign.getChecksum());
                            }
                            intent.putExtras(arg);
                            // start notification service for downloading the file
                            context.startService(intent);

                            if (Integer.parseInt(newFile[0]) == 0) {
                                theCampaign.setStatus(Campaign.DownloadResult.MBQSAVE);
                                theCampaign.setCachedFileName(newFile[1]);
                            }
                        }
                    }
                }
            }
        }
    }

    private void loadDictionary() {
        Gson gson = new Gson();
        InputStream dictionaryFile = null;
        BufferedReader reader = null;
        String jsonResponse;

        try {
            // The resource is looked up through the class loader, not through Android resource
            // ids.
            dictionaryFile = this.getClass().getClassLoader().getResourceAsStream("res/raw/dictionnary.json");

            // A missing resource is turned into an IOException so it goes through the same catch
            // path as read errors.
            if (dictionaryFile != null) {
                reader = new BufferedReader(
                        new InputStreamReader(dictionaryFile, "UTF-8"));

                StringBuilder theStringBuilder = new StringBuilder();
                String line = null;
                // Lines are joined without separators, which is enough for JSON.
                while ((line = reader.readLine()) != null) {
                    theStringBuilder.append(line);
                }
                jsonResponse = theStringBuilder.toString();
            } else {
                throw new IOException();
            }
        } catch (final Exception e) {
            // On any read failure the campaign list stays as it was and no campaigns are loaded.
            Logger.log(false, SDK_PACKAGE, "Please put the file dictionnary.json under the raw directory", LogLevel.LOG_DEV);
            return;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (dictionaryFile != null) {
                    dictionaryFile.close();
                }
            } catch (final IOException e) {
                Logger.log(false, SDK_PACKAGE, Log.getStackTraceString(e), LogLevel.LOG_ERROR);
            }
        }

        // Parsing happens after the streams are closed; its errors are not caught here
        CampaignsResponse theCampaignResponse = gson.fromJson(jsonResponse, CampaignsResponse.class);
        synchronized (lock) {
            // Offline campaigns are not validated and not put in downloadQueue; hasCampaign scans
            // this list directly.
            campaigns = new ArrayList<Campaign>(Arrays.asList(theCampaignResponse.getCampaignList().getEntities()));
            for (Campaign campaign : campaigns) {
                // The bundled file names are built from name and version. For example, name
                // "promo" and version "3" give "promo_3_l.mp4" and "promo_3.png".
                FileManager.copyBundledVideo(campaign.getCampaignName() + "_" + campaign.getVersion() + "_l.mp4", campaign.getCampaignName() + "_" + campaign.getVersion() + ".png", campaign, this);
            }

        }
    }

    private void retryLoadDictionary() {
        // The offline path in start enters through here.
        loadDictionary();
    }

    /**
     * Same playability rule as checkAvailability, but the scan runs under lock, skips the network
     * test and returns the first matching campaign in queue order, or null.
     */
    protected Campaign getAvailableCampaign(String thePlacement) {

        synchronized (lock) {
            if (isActive && downloadQueue != null && !downloadQueue.isEmpty()) {

                Logger.log(config != null && config.isLoggingEnabled(), SDK_PACKAGE,
                        "[BridaNo] Checking if there is an available video for the placement " + thePlacement,
                        LogLevel.LOG_INFO);
                for (Campaign theCampaign : downloadQueue) {

                    if (theCampaign.getPlacement() != null && theCampaign.getPlacement().equals(thePlacement)
                            && (theCampaign.getStatus() == Campaign.DownloadResult.SDOWNLOAD
                            || theCampaign.getStatus() == Campaign.DownloadResult.TSAVE)) {
                        return theCampaign;
                    }

                }
            } else {

                // Log error
                if (!isActive) {
                    Logger.log(false, SDK_PACKAGE, "[STATE] SDK is INACTIVE !", LogLevel.LOG_INFO);
                } else {
                    Logger.log(config != null && config.isLoggingEnabled(), SDK_PACKAGE,
                            "[BridaNo] No video is available for the placement " + thePlacement, LogLevel.LOG_INFO);
                }
            }
        }

        return null;
    }

    /**
     * No effect when there is no config.
     */
    public void setLoggingEnabled(boolean theBoolean) {

        if (config == null) {
            return;
        }

        this.config.setLoggingEnabled(theBoolean);
    }

    /**
     * Returns the active network's type name when it is "WIFI". Otherwise it looks up the
     * telephony network type in NetworkTypes.TYPES. Any missing service, empty name, out-of-range
     * code or exception yields TYPES[0].
     */
    public String getNetworkType() {
        String networkType;
        try {
            if (context == null || context.getSystemService(Context.CONNECTIVITY_SERVICE) == null) {
                return NetworkTypes.TYPES[0];
            }

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return NetworkTypes.TYPES[0];
            }
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || netInfo.getTypeName() == null || netInfo.getTypeName().isEmpty()) {
                return NetworkTypes.TYPES[0];
            } else {
                networkType = netInfo.getTypeName();
                if (networkType == null || networkType.isEmpty()) {
                    return NetworkTypes.TYPES[0];
                }
                // The comparison is exact and case-sensitive, so any other name, mobile or not, is
                // mapped through the telephony code.
                if (networkType.compareTo("WIFI") != 0) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // The telephony code indexes TYPES directly. For example, a code of 13 needs
                    // at least 14 entries, otherwise TYPES[0] is returned.
                    if (tm == null || tm.getNetworkType() >= NetworkTypes.TYPES.length) {
                        return NetworkTypes.TYPES[0];
                    }
                    networkType = NetworkTypes.TYPES[tm.getNetworkType()];
                }
            }
        } catch (Exception e) {
            return NetworkTypes.TYPES[0];
        }
        return networkType;
    }

    public void registerReceiver() {

        // Listen for media download broadcasts
        if (receiver == null) { // the initialization has not yet been done
            // The receiver gets this manager and listens only for the media download action.
            // LocalBroadcastManager delivers in-process broadcasts only.
            receiver = new CampaignStatusReceiver(this);
            downloadFilter = new IntentFilter("com.bridano.sdkandroid.BROADCAST_MEDIA_DOWNLOAD");
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(
                receiver, downloadFilter);

        // Start the background timer
        if (isInitDone) {
            // setPaused(true) starts the CampaignTimer, which is only done after the first valid
            // init.
            this.setPaused(true);
        }

    }

    public void unregisterReceiver() {
        // Unregister the receiver for downloaded files
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);

        // Also stops the ContextRegistry listener for this context.
        ContextRegistry.getInstance(this.context).stopListening(this.context);

        // Stop the background timer
        if (isInitDone) {
            // setPaused(false) stops the CampaignTimer.
            this.setPaused(false);
        }

    }

    /**
     * Return the first campaign with the placement.
     */
    protected Campaign getCampaign(String thePlacement) {

        // Returns the first match in list order.
        synchronized (lock) {
            for (Campaign theCampaign : campaigns) {
                // Download status is not checked, unlike getAvailableCampaign.
                if (theCampaign.getPlacement() != null && theCampaign.getPlacement().equals(thePlacement)) {
                    return theCampaign;
                }
            }
        }

        return null;
    }

    public void start() {

        // Online start: a fresh InitInfo, pending crash reports, the tracker instance, then an
        // InitRequest given this manager. onInitReceived continues once an init response arrives.
        if (isActive && !isOfflineMode) {

            // New init info
            initInfo = new InitInfo();

            // Send pending analytics
            StackTraceReporter.getInstance(getContext()).sendPendingReports();
            // The returned tracker is not used; the call is made only for its effect.
            AnalyticsTracker.getInstance(getContext());

            // initialize servers, wait for the callback to get the campaigns
            new InitRequest(this, initInfo, this);

        } else if (isActive) {
            // Offline start loads the bundled campaigns synchronously.
            retryLoadDictionary();
        } else {
            Logger.log(false, SDK_PACKAGE, "[STATE] The Android BridaNo SDK is NOT ACTIVE", LogLevel.LOG_INFO);
        }
    }

    /**
     * Set by notifyViewClosed: true after a non-cancelled close that has no view info yet, false
     * once view info has been delivered.
     */
    public synchronized void setCachingInProgress(boolean cachingInProgress) {
        this.cachingInProgress = cachingInProgress;
    }

    public synchronized boolean getCachingInProgress() {
        return cachingInProgress;
    }

    /**
     * Returns "" when there is no config, so callers that check for null still pass.
     */
    public String getSdkVersion() {
        if (config == null) {
            return "";
        }

        return config.getSdkVersion();
    }

    /**
     * state must not be null. "OK" maps to success, "CANCEL" to cancel and every other value, in
     * any case, to error.
     */
    public void notifyViewClosed(String state) {
        BridaNoBase.VCStatusCode statusCode = null;
        if (state.equals("OK")) {
            statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS;
        } else if (state.equals("CANCEL")) {
            statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL;
        } else {
            statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR;
        }

        // The reward id is "0" when no campaign is being shown.
        HashMap<BridaNoBase.VCData, String> myView = new HashMap<BridaNoBase.VCData, String>();
        myView.put(BridaNoBase.VCData.VC_DATA_STATUS_CODE, statusCode.toString());
        if (currentCampaign != null) {
            myView.put(BridaNoBase.VCData.VC_DATA_REWARD, currentCampaign.getRewardId());
        } else {
            myView.put(BridaNoBase.VCData.VC_DATA_REWARD, "0");
        }
        if (getCallback() != null) {
            getCallback().bridaNoViewDidDisappearWithViewInformation(myView);
        }

        // With view info present, it is forwarded once, then viewInfo, the caching flag and
        // currentCampaign are cleared. Without it, currentCampaign is kept for a later call.
        if (viewInfo != null) {
            if (getCallback() != null) {
                getCallback().bridaNoDidValidateView(viewInfo);
            }

            //reinit viewInfo
            setViewInfo(null);
            setCachingInProgress(false);

            currentCampaign = null;
        } else //No view info yet: only the caching flag is set
        {
            // For example, "ERROR" with no view info sets caching to true, while "CANCEL" leaves
            // the flag unchanged.
            if (statusCode != BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL) {
                setCachingInProgress(true);
            }
        }
    }

    public UserProfile getUserInfo() {
        return this.userProfile;
    }

    public InitInfo getInitInfo() {
        return initInfo;
    }

    public HashMap<BridaNoBase.VCData, String> getViewInfo() {
        return viewInfo;
    }

    /**
     * Every caller checks the result for null before use.
     */
    public BridaNoCallBack getCallback() {

        if (config == null) {
            return null;
        }

        return config.getCallback();
    }

    /**
     * Used by checkFileVersion so local and server names compare equal regardless of the quality
     * suffix and extension. For example, "intro_720p.mp4" becomes "intro_": first "720p" is
     * removed, then ".mp4".
     */
    protected String cleanFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        return fileName.replaceAll("[0-9]{1,}p", "").replaceAll(".mp4", "");
    }

    /*
     * Return the context managed by this manager
     */
    public Context getContext() {
        return context;
    }

    /*
     * Unregisters the receiver and deactivates the SDK.
     */
    public void reset() {
        unregisterReceiver();
        // The lists, isInitDone and initInfo are left as they are. Only activity stops, so
        // isAvailable returns false and start logs the inactive message.
        isActive = false;
    }

    public boolean isReady() {

        // Offline mode counts as ready immediately, even before the dictionary has been read.
        if (isActive && (isInitDone || isOfflineMode)) {
            return true;
        }

        return false;
    }

    @Override
    public void onRefresh() {
        // Clearing the queue first makes placements unavailable until the new fetch repopulates
        // it.
        synchronized (lock) {
            if (downloadQueue != null) {
                downloadQueue.clear();
            }
        }
        // Relies on initInfo having been set by start or onInitReceived.
        new FetchCampaignsTask(this, initInfo.getCampaignsUrl(), initInfo, this);

        // Restarts the campaign countdown so the next refresh is timed from this one.
        CampaignTimer.getInstance().resetCampaignCountdown();
        CampaignTimer.getInstance().start();

        isRefreshing = false;
    }

    public void onStatus(Context context, String message, int cmd) {
    }

    @Override
    public void onCampaignsReceived(CampaignsResponse campaignsResponse) {

        // Check if it is a processable campaign fetch
        // response
        synchronized (lock) { //Avoids race condition when deleting the list
            // Holding lock for the whole update keeps availability checks from seeing the lists
            // half cleared.
            try {
                // A non-200 response only deactivates the SDK; the previous lists are kept.
                // Because processing requires isActive, a 200 response that arrives after the SDK
                // was deactivated is ignored.
                if (campaignsResponse.getStatusCode() != 200) {
                    isActive = false;
                }
                // Start processing the campaign request
                if (isActive) {

                    // All three collections are emptied before the new list is taken, so fileNames
                    // does not block media for the new campaigns.
                    if (downloadQueue != null) {
                        downloadQueue.clear();
                    }
                    if (campaigns != null) {
                        campaigns.clear();
                    }
                    if (fileNames != null) {
                        fileNames.clear();
                    }
                    if (campaignsResponse.getCampaignList() != null
                            && campaignsResponse.getCampaignList().getEntities() != null) {

                        campaigns = new ArrayList<Campaign>(Arrays.asList(campaignsResponse.getCampaignList()
                                .getEntities()));

                        if (!campaigns.isEmpty()) {

                            Logger.log(config != null && config.isLoggingEnabled(), SDK_PACKAGE,
                                    "[BridaNo] Receiving available campaigns for the application", LogLevel.LOG_INFO);
                            // The iterator's remove is used so invalid entries can be dropped
                            // during the loop without a ConcurrentModificationException.
                            Iterator<Campaign> i = campaigns.iterator();
                            while (i.hasNext()) {
                                Campaign theCampaign = i.next();

                                // Check if valid
                                if (isValidCampaign(theCampaign)) {
                                    Logger.log(false, SDK_PACKAGE, "[DEV] " + theCampaign.toString(), LogLevel.LOG_DEV);
                                } else {
                                    // Remove invalid campaign
                                    i.remove();
                                }
                            }

                            // If every campaign is filtered out, the lists stay empty, isActive
                            // keeps its value and the callback is not called.
                            if (!campaigns.isEmpty()) {
                                // Sets the SDK in active mode
                                this.isActive = true;

                                // Cache the videos
                                if (isPrecacheEnabled) {
                                    // Precaching queues every distinct video; the other path keeps
                                    // only one campaign per placement.
                                    precacheVideos();
                                } else {
                                    processCampaigns();
                                }
                            }
                        } else {
                            Logger.log(config != null && config.isLoggingEnabled(), SDK_PACKAGE,
                                    "[BridaNo] BridaNo finished processing the videos list, but no video is available yet for your placements. ",
                                    LogLevel.LOG_INFO);
                            // An empty list still notifies the callback and then deactivates the
                            // SDK.
                            if (getCallback() != null) {
                                getCallback().bridaNoCampaignsUpdate();
                            }
                            isActive = false;
                        }
                    } else {
                        Logger.log(config != null && config.isLoggingEnabled(), SDK_PACKAGE,
                                "[BridaNo] BridaNo finished processing the videos list, but no video is available yet for your placements. ",
                                LogLevel.LOG_INFO);
                        if (getCallback() != null) {
                            getCallback().bridaNoCampaignsUpdate();
                        }
                        isActive = false;
                    }
                }
            } catch (Exception e) {
                // Any exception here logs, saves a stack trace and resets the manager, which
                // unregisters the receiver and deactivates it.
                Logger.log(false, LOG_TAG, "Error ProcessFinish Campaign - " + e.getMessage(), LogLevel.LOG_DEV);
                // Save the stack trace for later.
                StackTraceReporter.getInstance(this.getContext()).saveStackTrace(e, Thread.currentThread().getStackTrace(), currentCampaign);
                reset();
            }
        }
    }

    @Override
    public void onInitReceived(InitResponse initResponse) {

        try {

            // Defuse the SDK if the init response carries no valid init info
            Logger.log(false, SDK_PACKAGE, "[SUCCESS] Receiving init order for the BridaNo SDK", LogLevel.LOG_INFO);
            // A response without InitInfo leaves the InitInfo created by start in place, and that
            // one is then validated.
            if (initResponse != null && initResponse.getInitInfo() != null) {
                initInfo = initResponse.getInitInfo();
            }

            // On a valid init the SDK becomes active, and the precache flag is OR-ed with its old
            // value so a true value is never lost.
            if (initInfo != null && initInfo.isValid()) {

                // Advertising
                AdvertisingIdHelper.requestAdvertisingInfo(new AdvertisingInfoCallback() {
                    // initInfo is read as a field when this callback runs, so the advertising data
                    // lands in whichever InitInfo is current at that time.
                    @Override
                    public void onAdvertisingInfoReceived(AdvertisingIdClient.Info advertisingInfo) {
                        // Save the advertising identifier
                        initInfo.setAdvertisingId(advertisingInfo.getId());

                        // Save if user has enabled ad tracking limit
                        initInfo.setLimitAdTracking(advertisingInfo.isLimitAdTrackingEnabled());
                    }
                });

                // Load preferences
                initInfo.loadSettings();

                // Output debug data
                initInfo.logInitSettings();

                Logger.log(false, SDK_PACKAGE, "[SUCCESS] Good initialisation", LogLevel.LOG_INFO);

                // Set active mode
                this.isActive = true;

                // Set the pre-cache flag
                this.isPrecacheEnabled = initInfo.isPrecacheEnabled() || isPrecacheEnabled;

                // Output debug
                Logger.log(false, SDK_PACKAGE, "[DEV] " + initInfo.toString(), LogLevel.LOG_DEV);

                // Send the new settings to the CampaignTimer
                CampaignTimer.getInstance().setCampaignInterval(initInfo.getCampaignInterval());
                // Timer settings are refreshed on every valid init, not only the first.
                CampaignTimer.getInstance().setInitInterval(initInfo.getInitInterval());
                CampaignTimer.getInstance().setSettings(initInfo);
                // The timer receives this manager as its SDK context.
                CampaignTimer.getInstance().setSdkContext(this);
                // The queue is cleared before the new fetch so stale campaigns are not reported as
                // available.
                synchronized (lock) {
                    if (downloadQueue != null) {
                        downloadQueue.clear();
                    }
                }
                // fetch new campaigns using the initInfo obj content
                new FetchCampaignsTask(this, initInfo.getCampaignsUrl(), initInfo, this);

                // Each init restarts the campaign countdown, like onRefresh.
                CampaignTimer.getInstance().resetCampaignCountdown();

                // If this is the first init order received, prepare the timer
                if (!isInitDone) {
                    // Everything up to the end of this block runs once; later inits only update
                    // settings and fetch campaigns again.
                    initInfo.prepare();
                    // Resume the campaign retrieval loop
                    CampaignTimer.getInstance().start();

                    // Send analytics
                    if (SdkPreferences.getInstance(context.getApplicationContext()) != null && !SdkPreferences.getInstance(context.getApplicationContext()).isFirstLaunch()) {

                        // Reached when isFirstLaunch() returns false. The current SDK version is
                        // saved and, if tracking key, game id, version and user id are all
                        // present, a 9500 hit is tracked.
                        SdkPreferences.getInstance(context.getApplicationContext()).saveSdkVersion(getSdkVersion());

                        if (this.getInitInfo() != null && this.getInitInfo().getTrackingKey() != null
                                && this.getGameId() != null && this.getSdkVersion() != null
                                && this.getUserInfo() != null && this.getUserInfo().getUserId() != null) {
                            AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, MessageLevel.Info, this.getInitInfo()
                                            .getTrackingKey(),
                                    "9500 : First launch", LOG_TAG + SEPARATOR + this.getGameId() + SEPARATOR + this.getSdkVersion(),
                                    this.getUserInfo().getUserId());
                        }
                    }

                    // A true result from updateSdkVersion leads to a 9501 hit under the same
                    // non-null conditions.
                    if (SdkPreferences.getInstance(context.getApplicationContext()) != null
                            && SdkPreferences.getInstance(context.getApplicationContext())
                            .updateSdkVersion(getSdkVersion())) {
                        if (this.getInitInfo() != null && this.getInitInfo().getTrackingKey() != null
                                && this.getGameId() != null && this.getSdkVersion() != null
                                && this.getUserInfo() != null && this.getUserInfo().getUserId() != null) {
                            AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, MessageLevel.Info, this.getInitInfo()
                                            .getTrackingKey(),
                                    "9501 : Update launch", LOG_TAG + SEPARATOR + this.getGameId() + SEPARATOR + this.getSdkVersion(),
                                    this.getUserInfo().getUserId());
                        }
                    }

                    // Set last, so an exception earlier in this block leaves it false and the next
                    // valid init repeats the one-time steps.
                    isInitDone = true;
                }

            } else {
                // Invalid init, defuse
                Logger.log(false, SDK_PACKAGE, "[FAIL] Bad init order. Defusing the BridaNo SDK. Proceeding...",
                        LogLevel.LOG_INFO);
                // An invalid init deactivates the SDK, so isAvailable and start report inactive
                // until another init succeeds.
                this.isActive = false;
            }

        } catch (Exception e) {
            Logger.log(false, LOG_TAG, "Error ProcessFinish Init - " + e.getMessage(), LogLevel.LOG_DEV);
            // Save the stack trace for later.
            StackTraceReporter.getInstance(this.getContext()).saveStackTrace(e, Thread.currentThread().getStackTrace(), currentCampaign);
            reset();
        }
    }

    /**
     * The callback is kept in the config; without a config it is dropped and getCallback returns
     * null.
     */
    public void setCallback(BridaNoCallBack mBridaNoCallback) {

        if (config == null) {
            return;
        }

        config.setCallback(mBridaNoCallback);
    }

    @Override
    public void onViewStarted(Campaign theCampaign) {
        // setPaused(true) starts the campaign timer while the view runs.
        setPaused(true);
        // The campaign is kept for notifyViewClosed, onViewComplete and crash reports.
        this.currentCampaign = theCampaign;
    }

    @Override
    public void onCampaignStatusChanged(String campaignId, String status) {
        // campaignId must not be null. It is matched against name plus version, so name "promo"
        // with version "3" matches "promo3".
        synchronized (lock) {
            // Log and save the new status
            if (campaigns != null && campaigns.size() > 0) {
                for (Campaign theCampaign : campaigns) {
                    if (campaignId.equals(theCampaign.getCampaignName() + theCampaign.getVersion())) {
                        // A campaign in MBQSAVE still has an outdated local file, and only an
                        // SDOWNLOAD update is applied to it. Any other status is ignored.
                        if (theCampaign.getStatus()
                                == Campaign.DownloadResult.MBQSAVE) {

                            // The old file is deleted only after the new one has downloaded, so a
                            // playable file stays on disk during the download.
                            if (status.equals(Campaign.DownloadResult.SDOWNLOAD.toString())) {
                                // Delete the outdated cached file
                                FileManager.deleteVideo(context, theCampaign.getCachedFileName());
                                theCampaign.setCachedFileName(null);
                                theCampaign.setStatus(Campaign.DownloadResult.SDOWNLOAD);
                            }
                        } else {
                            // The status string must name a DownloadResult constant, otherwise
                            // valueOf throws IllegalArgumentException, which is not caught here.
                            theCampaign.setStatus(Campaign.DownloadResult.valueOf(status));
                        }
                    }
                }

                // The callback is called once per update whenever the list is non-empty, even when
                // no campaign matched.
                if (getCallback() != null) {
                    getCallback().bridaNoCampaignsUpdate();
                }
            }
        }
    }

    public void setViewInfo(HashMap<BridaNoBase.VCData, String> theViewInfo) {
        this.viewInfo = theViewInfo;
    }

    /**
     * Only keys present in the map are copied; absent keys keep earlier values, and a key mapped
     * to null passes null on. The user id itself is not changed here.
     */
    public void setUserInfo(Map<BridaNoBase.VCUserInfos, String> theUserInfo) {
        if (theUserInfo == null) {
            return;
        }

        if (theUserInfo.containsKey(BridaNoBase.VCUserInfos.VC_USER_APP_ID)) {
            this.userProfile.setUserAppId(theUserInfo.get(BridaNoBase.VCUserInfos.VC_USER_APP_ID));
        }

        if (theUserInfo.containsKey(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR)) {
            this.userProfile.setBirthYear(theUserInfo.get(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR));
        }
        if (theUserInfo.containsKey(BridaNoBase.VCUserInfos.VC_USER_GENDER)) {
            this.userProfile.setGender(theUserInfo.get(BridaNoBase.VCUserInfos.VC_USER_GENDER));
        }
    }

    /**
     * true starts the CampaignTimer and false stops it. registerReceiver and onViewStarted pass
     * true; unregisterReceiver passes false.
     */
    public void setPaused(boolean isSetPaused) {
        if (isSetPaused) {
            CampaignTimer.getInstance().start();
        } else {
            CampaignTimer.getInstance().stop();
        }

    }

    /**
     * Checks the exact campaign file name in the given app-private directory, with no version
     * comparison. A non-null campaign requires a non-null context.
     */
    protected boolean isFileCached(Campaign theCampaign, StorageDirectory theDirectory) {

        if (theCampaign == null) {
            return false;
        }

        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir(theDirectory.toString(), Context.MODE_PRIVATE);
        File myFile = new File(directory, theCampaign.getFileName());
        return myFile.exists();
    }

    public boolean isAvailable(String thePlacement) {
        // Online availability depends on download status and network; offline availability depends
        // only on the placement being in the campaign list.
        if (isActive && !isOfflineMode) {
            return checkAvailability(thePlacement);
        } else if (isActive) {
            return hasCampaign(thePlacement);
        }

        Logger.log(false, SDK_PACKAGE, "[STATE] The Android BridaNo SDK is NOT ACTIVE", LogLevel.LOG_INFO);
        return false;
    }

    /**
     * Returns two slots. Slot 0 is "-1" for no comparable local file, "0" for an older local file,
     * whose name goes in slot 1, and "1" for a same or newer local file.
     */
    protected String[] checkFileVersion(File[] files, Campaign theCampaign) {
        String[] resultArray = new String[2];
        // A null campaign or an empty or missing directory listing counts as no local file.
        if (theCampaign == null || files == null || files.length == 0) {
            resultArray[0] = "-1";
            return resultArray;
        } else {
            for (File file : files) {
                // The first local file whose cleaned name equals the campaign's cleaned file name
                // decides the result; later files are not checked.
                if ((cleanFileName(file.getName())).compareTo(cleanFileName(theCampaign.getFileName())) == 0) {
                    // The local version comes from the file name, the server version from the
                    // campaign's file version string.
                    Integer currentVersion = this.parseVersion(file.getName());
                    Integer newVersion = this.parseVersion(theCampaign.getFileVersion());
                    if (currentVersion.compareTo(newVersion) != 0) {
                        // For example, local "clip_1p.mp4" and campaign file "clip_2p.mp4" both
                        // clean to "clip_". With a file version "2", parseVersion gives 1 and 2,
                        // so the result is ["0", "clip_1p.mp4"].
                        if (currentVersion < newVersion) {
                            //status 0 and the outdated file name
                            resultArray[0] = "0";
                            resultArray[1] = file.getName();
                            return resultArray;
                        } else {
                            //status 1 : the local file is more recent than the server's
                            resultArray[0] = "1";
                            return resultArray;
                        }
                    } else {
                        // Equal versions, including two failed parses that both give -1, mean the
                        // local file is reused.
                        resultArray[0] = "1";
                        return resultArray;
                    }
                }
            }
        }
        resultArray[0] = "-1";
        return resultArray;
    }

    public Locale getLocale() {

        Locale theLocale = null;
        // Returns null when the context, its resources or their locale is missing.
        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null
                && context.getResources().getConfiguration().locale != null) {
            theLocale = context.getResources().getConfiguration().locale;
        }

        return theLocale;
    }

    public void onViewComplete(String status) {
        Logger.log(false, "Complete called", "complete view with status " + status, LogLevel.LOG_INFO);

        // The completion task is sent only for a campaign with a reward key, and it needs initInfo
        // to be set.
        if (currentCampaign != null && currentCampaign.getRewardKey() != null) {
            new CompleteViewTask(this, initInfo.getAnalytics(), currentCampaign, status, this, 0, 0);
        }

        // Non-OK statuses close the view here. If view info is already present, notifyViewClosed
        // clears currentCampaign, so the error marking and reward check below then find no current
        // campaign.
        if (!status.equals(Campaign.ViewStatus.OK.toString())) {
            notifyViewClosed(status);
        }

        BridaNoBase.VCStatusCode statusCode = null;
        if (status.equals("OK")) {
            statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS;
        } else if (status.equals("CANCEL")) {
            statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL;
        } else {
            statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR;
        }

        synchronized (lock) {
            // Only the exact string "ERROR" marks campaigns; other non-OK strings map to the error
            // code but leave statuses unchanged.
            if (status.equals("ERROR")) {
                if (campaigns != null && campaigns.size() > 0) {
                    // update main list

                    // Check if we're a part of the active placements
                    for (Campaign theCampaign : campaigns) {
                        // Every list entry with the same name and version is marked EDOWNLOAD.
                        // Since queue entries are the same objects, availability checks then skip
                        // them.
                        if (currentCampaign != null && (theCampaign.getCampaignName() + theCampaign.getVersion())
                                .equals(currentCampaign.getCampaignName() + currentCampaign.getVersion())) {
                            // Mark it as error
                            currentCampaign.setStatus(
                                    Campaign.DownloadResult.EDOWNLOAD);
                            theCampaign.setStatus(Campaign.DownloadResult.EDOWNLOAD);
                        }
                    }
                }
            }
        }

        //If there is a reward and the view isn't cancelled
        if (currentCampaign != null && currentCampaign.getRewardKey() != null
                && statusCode != BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL) {
            // A rewarded, non-cancelled view switches the next campaign response to precacheVideos
            // for good.
            isPrecacheEnabled = true;
        }
    }

    /**
     * Extracts the number after the last separator, or -1 on any failure, including a null name.
     */
    protected Integer parseVersion(String currentFileName) {
        //Strip everything before the version
        Integer version;
        try {
            // Drops a leading "word-word-" prefix, where a word may hold letters, digits and
            // underscores. For example, "promo-v-12.mp4" becomes "12.mp4".
            currentFileName = currentFileName.replaceAll("^\\w*-\\w*-", "");
            //Remove extension
            int pos = currentFileName.lastIndexOf('.');
            // Only the text after the last dot is removed, so "12.mp4" becomes "12".
            if (pos != -1) {
                currentFileName = currentFileName.substring(0, pos);
            }
            // Each run of characters other than digits and '?' becomes one underscore. For
            // example, "c_7" becomes "_7".
            currentFileName = currentFileName.replaceAll("[^?0-9]+", "_");
            // split drops trailing empty pieces, so "_7" gives ["", "7"] and the last piece, 7, is
            // parsed.
            String[] fileNameSplit = currentFileName.split("_");
            // A name with no digits becomes "_", which splits into an empty array. The fallback
            // then parses "_", which throws and gives -1.
            if (fileNameSplit.length > 0) {
                version = Integer.valueOf(fileNameSplit[fileNameSplit.length - 1]);
            } else {
                version = Integer.valueOf(currentFileName);
            }
        } catch (Exception e) {
            Logger.log(false, SDK_PACKAGE, "NumberCastException with integers:" + e.getMessage(),
                    LogLevel.LOG_DEV);

            StackTraceReporter.getInstance(this.getContext()).saveStackTrace(e, Thread.currentThread().getStackTrace(), currentCampaign);
            // Returning -1 instead of throwing lets checkFileVersion still compare versions; two
            // failed parses compare as equal.
            version = -1;
        }
        return version;
    }

    /**
     * Returns "" when there is no config.
     */
    public String getGameId() {
        if (config == null) {
            return "";
        }

        return config.getGameId();
    }


}
