/*
 * A Serializable value object that Gson fills through the SerializedName keys and that travels to
 * VideoPlayerActivity as an intent extra. Only status and cachedFileName have setters; they hold
 * the local download state, and every other field is read-only after parsing.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One video campaign, as the campaigns answer (or the bundled dictionary) describes it, with its
 * local download status.
 */
public class Campaign implements Serializable {

    /**
     * Download status: not downloaded, downloaded, download error, waiting to replace an older
     * file, saved, bad checksum, save error.
     */
    public enum DownloadResult {
        NDOWNLOAD, SDOWNLOAD, EDOWNLOAD, MBQSAVE, TSAVE, ECHECKSUM, ESAVE
    }

    public enum ViewStatus {
        /**
         * The string forms of these names are the statuses that VideoPlayerActivity hands to
         * onViewComplete and that CompleteViewTask sends as the status parameter.
         */
        OK, CANCEL, ERROR
    }

    @SerializedName("url")
    private String url;
    @SerializedName("campaign_name")
    private String campaignName;
    @SerializedName("campaign_type")
    private String campaignType;
    @SerializedName("placement")
    private String placement;
    @SerializedName("version")
    private String version;
    @SerializedName("file_name")
    private String fileName;
    @SerializedName("file_version")
    private String fileVersion;
    @SerializedName("checksum")
    private String checksum;
    @SerializedName("reward_id")
    private String rewardId;
    @SerializedName("reward_key")
    private String rewardKey;
    @SerializedName("thumbnail_file_name")
    private String thumbnailFileName;
    /**
     * A primitive, so a missing key leaves it false.
     */
    @SerializedName("check_mime_type")
    private boolean checkMimeType;

    /**
     * Gson builds a Campaign through its implicit no-argument constructor, so a parsed campaign
     * starts as NDOWNLOAD unless the JSON carries a status key.
     */
    private DownloadResult status = DownloadResult.NDOWNLOAD;
    /**
     * Null unless an older local file is waiting to be replaced.
     */
    private String cachedFileName;

    public String getUrl() {
        return url;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public String getCampaignType() {
        return campaignType;
    }

    public String getPlacement() {
        return placement;
    }

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    /**
     * Lower-case MD5 hex of the video file.
     */
    public String getChecksum() {
        return checksum;
    }

    public String getRewardId() {
        return rewardId;
    }

    public String getRewardKey() {
        return rewardKey;
    }

    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    public boolean shouldCheckMimeType() {
        return checkMimeType;
    }

    public DownloadResult getStatus() {
        return status;
    }

    public void setStatus(DownloadResult status) {
        this.status = status;
    }

    /**
     * The outdated local file that a newer download replaces.
     */
    public String getCachedFileName() {
        return cachedFileName;
    }

    public void setCachedFileName(String cachedFileName) {
        this.cachedFileName = cachedFileName;
    }

    @Override
    public String toString() {
        // Leaves out the url, checksum, reward and thumbnail fields.
        return "Campaign{name=" + campaignName + ", version=" + version + ", placement=" + placement
                + ", type=" + campaignType + ", file=" + fileName + ", status=" + status + "}";
    }
}
