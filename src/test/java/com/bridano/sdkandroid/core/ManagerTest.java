/*
 * Exercises BridaNoManagerBase on its own, with the servers' answers parsed from inline JSON
 * rather than fetched. The tests cover campaign filtering and download start, the download
 * broadcast, closing and validating a view, the user profile, offline stack traces, verbose
 * logging, the update warning and the file-name helpers. Each test first calls newProcess, so
 * singletons and static flags set by another test cannot carry over. It then builds a fresh
 * manager and sets its initInfo by hand, so code that reads the tracking id finds one.
 */
package com.bridano.sdkandroid.core;

import static com.bridano.sdkandroid.core.SdkTestSupport.fromJson;
import static com.bridano.sdkandroid.core.SdkTestSupport.videoDir;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The manager's jobs, with the answers the servers would give handed in directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    private Application app;
    private SdkTestSupport.RecordingCallback callback;
    private BridaNoManagerBase manager;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        callback = new SdkTestSupport.RecordingCallback();
        manager = new BridaNoManagerBase(app, new ManagerConfig("game1", callback));
        // initInfo is set directly because onInitReceived is not run here; the tracking id track-1
        // is what the first test expects to find on the download intent.
        manager.initInfo = fromJson("{'active':true,'tracking_id':'track-1'}", InitInfo.class);
    }

    private static String campaign(String name, String placement, String file, String version) {
        // fromJson turns the single quotes into double ones. The url points at port 1 of the local
        // host, which no test here reaches because the download service is never run. reward_id is
        // the name plus _reward, so promo gives promo_reward.
        return "{'url':'http://127.0.0.1:1/" + file + "','campaign_name':'" + name + "','campaign_type':'video',"
                + "'placement':'" + placement + "','version':'" + version + "','file_name':'" + file + "',"
                + "'file_version':'" + version + "','reward_id':'" + name + "_reward'}";
    }

    private static CampaignsResponse campaigns(String... entities) {
        // Wraps the given entities in a status 200 answer, the shape onCampaignsReceived takes.
        return fromJson("{'status_code':200,'campaigns':{'entities':[" + String.join(",", entities) + "]}}",
                CampaignsResponse.class);
    }

    @Test
    public void campaignsReceivedKeepValidOnesOnePerPlacementAndDownloadWhatIsMissing() throws Exception {
        // The promo file is already on disk at the campaign's version 2, so promo needs no
        // download and is available at once.
        assertTrue(new File(videoDir(app), "promo_2.mp4").createNewFile());

        // There are four entities. The first has no url and is dropped, so p3 stays empty. Two
        // share p1, and only the first, promo, is kept. The last, on p2, names a file that is
        // missing.
        manager.onCampaignsReceived(campaigns(
                "{'campaign_name':'nourl','placement':'p3','version':'1','campaign_type':'video'}",
                campaign("promo", "p1", "promo_2.mp4", "2"),
                campaign("second", "p1", "second_1.mp4", "1"),
                campaign("other", "p2", "other_1.mp4", "1")));

        assertTrue(manager.isAvailable("p1"));
        assertFalse(manager.isAvailable("p2"));
        assertFalse(manager.isAvailable("p3"));
        // Only other_1.mp4 gets a download; the second p1 campaign was dropped before any download
        // started, so the next started service is null.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(MediaDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("other_1.mp4", download.getStringExtra(MediaDownloadService.VC_FILENAME_TO_SAVE));
        // The tracking id from initInfo travels on the download intent under the
        // VC_ANALYTICS_ERROR_CODE extra.
        assertEquals("track-1", download.getStringExtra(MediaDownloadService.VC_ANALYTICS_ERROR_CODE));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, callback.campaignUpdates);
    }

    @Test
    public void downloadBroadcastReachesItsCampaignAndReplacesTheOutdatedFile() throws Exception {
        // This file has the same cleaned prefix promo_ as the campaign's promo_2p.mp4 but version
        // 1, so it is the outdated copy. The campaign stays unavailable until the new file is
        // reported.
        File outdated = new File(videoDir(app), "promo_1p.mp4");
        assertTrue(outdated.createNewFile());
        manager.onCampaignsReceived(campaigns(campaign("promo", "p1", "promo_2p.mp4", "2")));
        assertFalse(manager.isAvailable("p1"));
        // The receiver has to be registered before the broadcast is sent, or the broadcast reaches
        // nobody.
        manager.registerReceiver();

        // The campaign id promo2 is the name promo followed by its version 2, the form by which
        // this broadcast finds its campaign.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.bridano.sdkandroid.BROADCAST_MEDIA_DOWNLOAD")
                .putExtra("com.bridano.sdkandroid.CAMPAIGN_ID", "promo2")
                .putExtra("com.bridano.sdkandroid.CAMPAIGN_STATUS", "SDOWNLOAD"));
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // asserts read the result.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.isAvailable("p1"));
        assertFalse(outdated.exists());
        // The update count is one across both the campaign receipt and the successful download
        // broadcast.
        assertEquals(1, callback.campaignUpdates);
    }

    @Test
    public void aClosedViewGivesTheGameItsStatusAndReward() {
        manager.onCampaignsReceived(campaigns(campaign("promo", "p1", "promo_1.mp4", "1")));
        // currentCampaign is set by hand, as playback would set it, so onViewComplete has a
        // campaign to take the reward from.
        manager.currentCampaign = manager.getCampaign("p1");

        manager.onViewComplete("CANCEL");

        assertEquals(1, callback.closed.size());
        assertEquals("VC_STATUS_CODE_CANCEL", callback.closed.get(0).get(BridaNoBase.VCData.VC_DATA_STATUS_CODE));
        assertEquals("promo_reward", callback.closed.get(0).get(BridaNoBase.VCData.VC_DATA_REWARD));
        // A cancel produces only the closed callback, never a validation.
        assertTrue(callback.validated.isEmpty());
    }

    @Test
    public void aClosedViewHandsOnTheValidationThatCameFirstOrWaitsForIt() {
        HashMap<BridaNoBase.VCData, String> info = new HashMap<>();
        info.put(BridaNoBase.VCData.VC_DATA_REWARD, "gold");
        // Validation info stored before the close is handed to bridaNoDidValidateView at once, and
        // the manager's copy is then cleared.
        manager.setViewInfo(info);
        manager.notifyViewClosed("OK");
        assertEquals(info, callback.validated.get(0));
        assertNull(manager.getViewInfo());
        assertFalse(manager.getCachingInProgress());

        // With no info stored, the second close leaves caching in progress while it waits, and
        // sends no validation. Its closed callback carries reward 0; it sits at index 1 because
        // the first close also produced one.
        manager.notifyViewClosed("OK");
        assertEquals(1, callback.validated.size());
        assertTrue(manager.getCachingInProgress());
        assertEquals("0", callback.closed.get(1).get(BridaNoBase.VCData.VC_DATA_REWARD));
    }

    @Test
    public void setUserInfosFillsTheProfile() {
        Map<BridaNoBase.VCUserInfos, String> infos = new HashMap<>();
        infos.put(BridaNoBase.VCUserInfos.VC_USER_GENDER, BridaNoBase.VCUserGender.VC_USER_GENDER_FEMALE.toString());
        infos.put(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR, "1990");
        // The call goes through a new BridaNo, yet the asserts read the manager built in setUp, so
        // the facade reaches that same manager. The gender is passed as the enum's string form.
        new BridaNo().setUserInfos(infos);

        assertEquals(UserProfile.Gender.FEMALE, manager.getUserInfo().getGender());
        assertEquals("1990", manager.getUserInfo().getBirthYear());
        // Infos that were not given take defaults: an empty app id, and the package name as user
        // id.
        assertEquals("", manager.getUserInfo().getUserAppId());
        assertEquals(app.getPackageName(), manager.getUserInfo().getUserId());
    }

    @Test
    public void aStackTraceIsSavedOnlyWhileOffline() throws Exception {
        StackTraceReporter reporter = StackTraceReporter.getInstance(app);
        // Robolectric starts with an active network, so nothing is saved and false comes back.
        assertFalse(reporter.saveStackTrace(new Exception("online"), Thread.currentThread().getStackTrace(), null));

        // Clearing the active network info makes the device look offline to the reporter.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(reporter.saveStackTrace(new Exception("offline"), Thread.currentThread().getStackTrace(), null));

        File[] reports = app.getDir("vc_reports", Context.MODE_PRIVATE).listFiles();
        assertEquals(1, reports.length);
        // The report is URL-encoded. Decoded, it is a run of key:value fields each ended by a
        // pipe, with game1 taken from ManagerConfig and e_reason taken from the exception message.
        String report = java.net.URLDecoder.decode(new String(java.nio.file.Files.readAllBytes(reports[0].toPath())), "UTF-8");
        assertTrue(report, report.contains("vc_app_name:" + app.getPackageName() + "|vc_app_code:game1|"));
        assertTrue(report, report.contains("e_reason:offline|"));
    }

    private long logLines(String text) {
        // Counts captured log lines whose message contains the text, across the whole test so far.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void setVerboseTagShowsTheSdkInternalLines() {
        // A name without digits sends parseVersion down its NumberCastException path; while
        // verbose is off, that path logs nothing.
        manager.parseVersion("quiet.mp4");
        assertEquals(0, logLines("NumberCastException"));

        new BridaNo().setVerboseTag(true);
        manager.parseVersion("verbose.mp4");
        assertEquals(1, logLines("NumberCastException"));
    }

    @Test
    public void theUpdateWarningStartsOnceWhenTheInitAsksForIt() throws Exception {
        String warning = "Warning : you are currently using an older version";
        // The answer has no update_warning_minutes, so no warning appears even after 300 ms.
        manager.onInitReceived(fromJson("{'init':{'active':true}}", InitResponse.class));
        Thread.sleep(300);
        assertEquals(0, logLines(warning));

        InitResponse asking = fromJson("{'init':{'active':true,'update_warning_minutes':60}}", InitResponse.class);
        // Two separate managers get the same request for a 60-minute warning. The static
        // updateWarningStarted flag lets the warning start only once. The sleep after the first
        // line appears gives a second start time to show up.
        new BridaNoManagerBase(app, new ManagerConfig("game1", callback)).onInitReceived(asking);
        new BridaNoManagerBase(app, new ManagerConfig("game1", callback)).onInitReceived(asking);
        SdkTestSupport.waitFor(() -> logLines(warning) > 0);
        Thread.sleep(300);
        assertEquals(1, logLines(warning));
    }

    @Test
    public void checkFileVersionComparesTheMatchingLocalFile() {
        Campaign promo = fromJson(campaign("promo", "p1", "promo_720p.mp4", "3"), Campaign.class);
        // Local files match by the cleaned prefix promo_ and compare by their last digits against
        // version 3. A null list, or no file with that prefix, gives -1. promo_2p is version 2,
        // below 3, so the result is 0 plus that file to replace. Versions 3 and 4 both give 1 with
        // no file.
        assertArrayEquals(new String[]{"-1", null}, manager.checkFileVersion(null, promo));
        assertArrayEquals(new String[]{"-1", null}, manager.checkFileVersion(new File[]{new File("other_3.mp4")}, promo));
        assertArrayEquals(new String[]{"0", "promo_2p.mp4"}, manager.checkFileVersion(new File[]{new File("promo_2p.mp4")}, promo));
        assertArrayEquals(new String[]{"1", null}, manager.checkFileVersion(new File[]{new File("promo_3p.mp4")}, promo));
        assertArrayEquals(new String[]{"1", null}, manager.checkFileVersion(new File[]{new File("promo_4p.mp4")}, promo));
    }

    @Test
    public void parseVersionTakesTheLastRunOfDigits() {
        // The run of digits nearest the end wins, so promo_v12 gives 12; a bare number parses as
        // itself; no digits or null give -1.
        assertEquals(Integer.valueOf(12), manager.parseVersion("ab-cd-promo_v12.mp4"));
        assertEquals(Integer.valueOf(3), manager.parseVersion("3"));
        assertEquals(Integer.valueOf(-1), manager.parseVersion("nodigits.mp4"));
        assertEquals(Integer.valueOf(-1), manager.parseVersion(null));
    }

    @Test
    public void cleanFileNameDropsResolutionAndExtension() {
        // The 720p resolution goes along with the extension, leaving promo_; promo_3 keeps its 3
        // because no p follows it; null gives an empty string.
        assertEquals("promo_", manager.cleanFileName("promo_720p.mp4"));
        assertEquals("promo_3", manager.cleanFileName("promo_3.mp4"));
        assertEquals("", manager.cleanFileName(null));
    }
}
