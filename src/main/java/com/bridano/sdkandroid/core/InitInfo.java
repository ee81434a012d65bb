/*
 * The Gson target for the init answer's settings. Field initializers give the defaults because
 * Gson builds the object through its no-argument constructor. The transient fields never come from
 * JSON: the advertising id and ad-tracking flag are set through setters, and loadSettings marks
 * the object ready after filling missing addresses. prepare starts at most one UpdateWarning for
 * the whole process.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * The SDK's settings, as the init answer gives them; a setting the answer is silent on keeps its
 * default. Intervals are in seconds.
 */
public class InitInfo {

    /**
     * Static, so every InitInfo in the process shares it; once set it is never cleared.
     */
    private static boolean updateWarningStarted = false;

    @SerializedName("active")
    private boolean active = false;
    @SerializedName("tracking_id")
    private String trackingKey;
    @SerializedName("campaigns_url")
    private String campaignsUrl;
    @SerializedName("analytics_url")
    private String analyticsUrl;
    @SerializedName("analytics")
    private String analytics;
    @SerializedName("campaign_interval")
    private int campaignInterval = 300;
    @SerializedName("init_interval")
    private int initInterval = 3600;
    @SerializedName("precache")
    private boolean precacheEnabled = false;
    @SerializedName("download_enabled")
    private boolean downloadEnabled = true;
    @SerializedName("error_report_mode")
    private int errorReportMode = 0;
    @SerializedName("count")
    private int count = 10;
    @SerializedName("update_warning_minutes")
    private int intervalMinutes = 0;

    /**
     * transient keeps these three out of Gson in both directions, so they always start at these
     * defaults.
     */
    private transient boolean initDone = false;
    private transient String uuid;
    private transient boolean limitAdTracking = false;

    /**
     * Valid when the server activates the SDK with intervals the timer can count down.
     */
    public boolean isValid() {
        // For example, active true with campaign_interval 0 is invalid, because both intervals
        // must be above zero.
        return active && campaignInterval > 0 && initInterval > 0;
    }

    /**
     * Fills the addresses the answer left out with the game's default ones; the settings are then
     * ready for the timer.
     */
    public void loadSettings() {
        // An empty string counts as missing. With no current config, String.valueOf turns the null
        // game id into the text null inside the address.
        if (campaignsUrl == null || campaignsUrl.isEmpty()) {
            String gameId = ManagerConfig.getInstance() != null ? ManagerConfig.getInstance().getGameId() : null;
            campaignsUrl = ApiUrls.resolve(ApiUrls.CMP_CAMPAIGNS_URL).replace("[GAME_CODE]", String.valueOf(gameId));
        }
        if (analyticsUrl == null || analyticsUrl.isEmpty()) {
            analyticsUrl = ApiUrls.resolve(ApiUrls.ANALYTICS_URL);
        }
        // Set even when the answer already carried both addresses.
        initDone = true;
    }

    public void logInitSettings() {
        // Written only when the current config has logging on, or in verbose mode.
        Logger.log(ManagerConfig.getInstance() != null && ManagerConfig.getInstance().isLoggingEnabled(),
                "com.bridano.sdkandroid", "[BridaNo] Campaigns are refreshed every " + campaignInterval
                        + " s, the settings every " + initInterval + " s", Logger.LogLevel.LOG_INFO);
    }

    /**
     * Starts the SDK's update warning, once per process, when the answer asks for it.
     */
    public void prepare() {
        synchronized (InitInfo.class) {
            // Checked and set under the class lock so that two threads cannot both start a
            // warning. A later InitInfo with minutes set is ignored.
            if (!updateWarningStarted && intervalMinutes > 0) {
                updateWarningStarted = true;
                new UpdateWarning(this);
            }
        }
    }

    public boolean isInitDone() {
        return initDone;
    }

    public boolean isPrecacheEnabled() {
        return precacheEnabled;
    }

    public int getCampaignInterval() {
        return campaignInterval;
    }

    public int getInitInterval() {
        return initInterval;
    }

    public String getCampaignsUrl() {
        return campaignsUrl;
    }

    public String getAnalyticsUrl() {
        return analyticsUrl;
    }

    /**
     * The analytics tracking id.
     */
    public String getTrackingKey() {
        return trackingKey;
    }

    /**
     * The server's token that the view report carries back.
     */
    public String getAnalytics() {
        return analytics;
    }

    /**
     * How many campaigns to ask for.
     */
    public int getCount() {
        return count;
    }

    /**
     * Minutes between two update warnings; 0 for none.
     */
    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    /**
     * 1 turns the error reports off.
     */
    public int getErrorReportMode() {
        return errorReportMode;
    }

    public void setAdvertisingId(String advertisingId) {
        this.uuid = advertisingId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setLimitAdTracking(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    @Override
    public String toString() {
        return "InitInfo{active=" + active + ", trackingId=" + trackingKey + ", campaignsUrl=" + campaignsUrl
                + ", analyticsUrl=" + analyticsUrl + ", campaignInterval=" + campaignInterval
                + ", initInterval=" + initInterval + ", precache=" + precacheEnabled + ", downloadEnabled="
                + downloadEnabled + ", errorReportMode=" + errorReportMode + ", count=" + count + "}";
    }
}
