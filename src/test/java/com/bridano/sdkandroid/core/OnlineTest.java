/*
 * Drives the public BridaNo calls end to end against AdServer over HTTP: init, campaign fetch,
 * downloads, playback, timers, analytics and stack-trace upload. Answers arrive asynchronously, so
 * each test polls with waitFor while idling the main looper, and reads the server's request log
 * through requests. runDownloads and play take the intents the SDK started from the Robolectric
 * shadow. They run the download service and open the player activity, the parts Android itself
 * would do. setUp gives each test fresh singletons, a new server serving two small video files,
 * and a new callback.
 */
package com.bridano.sdkandroid.core;

import static com.bridano.sdkandroid.core.SdkTestSupport.videoDir;
import static com.bridano.sdkandroid.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.AdServer;

/**
 * The SDK started as a game starts it, against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private AdServer server;
    private File videos;
    private SdkTestSupport.RecordingCallback callback;
    private BridaNo sdk;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        // The files in this folder are what the server serves; tests rewrite or delete them to
        // make a download fail.
        videos = folder.newFolder("videos");
        Files.write(new File(videos, "level_end_2.mp4").toPath(), new byte[]{1, 2, 3, 4, 5});
        Files.write(new File(videos, "main_menu.mp4").toPath(), new byte[]{6, 7, 8});
        server = new AdServer(0, videos, "game1");
        // The server's address goes into the bridano.server property, which tearDown clears so it
        // does not outlive this server.
        System.setProperty("bridano.server", server.url());
        callback = new SdkTestSupport.RecordingCallback();
        sdk = new BridaNo();
    }

    @After
    public void tearDown() {
        System.clearProperty("bridano.server");
        server.stop();
    }

    private List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        // The log is scanned under its own lock, and the matches are copied out, so callers work
        // on a snapshot.
        synchronized (server.requests) {
            for (String r : server.requests) {
                if (r.contains(part)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    /** Android's part: hands each download the SDK started to one running download service. */
    private void runDownloads() {
        // A single service instance receives every queued intent in start order, with start ids
        // counting up from 1.
        MediaDownloadService service = Robolectric.setupService(MediaDownloadService.class);
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private void startAndWaitForDownloads() throws Exception {
        sdk.init(app, "game1", callback);
        // A started service means the campaigns were answered and a download began; the main_menu
        // campaign must also be known before the test goes on.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null
                && BridaNoManagerBase.getInstance().getCampaign("main_menu") != null);
    }

    private void startAndWaitUntilAvailable() throws Exception {
        startAndWaitForDownloads();
        runDownloads();
        waitFor(() -> sdk.videoIsAvailableForPlacement("level_end") && sdk.videoIsAvailableForPlacement("main_menu"));
    }

    /** Android's part: opens the player screen the SDK asked for; its video view. */
    private VideoView play(String placement) {
        // The 3 is passed through as given. The activity is built from the intent the SDK started,
        // and the player's video view is the first child of its content view.
        sdk.playAdForPlacement(app, placement, 3);
        ActivityController<VideoPlayerActivity> player =
                Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return (VideoView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String status(Map<BridaNoBase.VCData, String> info) {
        // Joins status code and reward with a space, for example VC_STATUS_CODE_SUCCESS
        // level_end_reward.
        return info.get(BridaNoBase.VCData.VC_DATA_STATUS_CODE) + " " + info.get(BridaNoBase.VCData.VC_DATA_REWARD);
    }

    @Test
    public void onlineStartDownloadsTheCampaignsAndMakesThemAvailable() throws Exception {
        sdk.init(app, "game1", callback);
        Map<BridaNoBase.VCUserInfos, String> infos = new HashMap<>();
        infos.put(BridaNoBase.VCUserInfos.VC_USER_APP_ID, "player-7");
        infos.put(BridaNoBase.VCUserInfos.VC_USER_GENDER, "VC_USER_GENDER_MALE");
        // The user infos are set right after init, before the campaigns request goes out, so that
        // request carries user_app_id=player-7 and the gender as MALE.
        sdk.setUserInfos(infos);
        // The SDK is not ready until the init and campaigns answers have arrived.
        assertFalse(BridaNoManagerBase.getInstance().isReady());
        waitFor(() -> shadowOf(app).peekNextStartedService() != null
                && BridaNoManagerBase.getInstance().getCampaign("main_menu") != null);
        assertTrue(BridaNoManagerBase.getInstance().isReady());
        // The campaigns are known, but their files have not been downloaded yet.
        assertFalse(sdk.videoIsAvailableForPlacement("level_end"));

        runDownloads();
        waitFor(() -> sdk.videoIsAvailableForPlacement("level_end") && sdk.videoIsAvailableForPlacement("main_menu"));

        assertFalse(sdk.videoIsAvailableForPlacement("no_such_placement"));
        assertTrue(new File(videoDir(app), "level_end_2.mp4").exists());
        // The server's main_menu.mp4 is stored locally as main_menu_1.mp4.
        assertTrue(new File(videoDir(app), "main_menu_1.mp4").exists());
        assertTrue(callback.campaignUpdates >= 2);
        String campaignsRequest = requests("/v1/delivery/game1/get_campaigns").get(0);
        assertTrue(campaignsRequest, campaignsRequest.contains("user_app_id=player-7"));
        assertTrue(campaignsRequest, campaignsRequest.contains("gender=MALE"));
        assertTrue(campaignsRequest, campaignsRequest.contains("os=android&deviceCode=" + Build.MODEL));
        assertTrue(campaignsRequest, campaignsRequest.contains("sdkVersion=1.3.8"));
        assertTrue(campaignsRequest, campaignsRequest.contains("referer=" + app.getPackageName()));
        // Each file is fetched exactly once.
        assertEquals(1, requests("/videos/level_end_2.mp4").size());
    }

    @Test
    public void aDownloadWithAWrongChecksumIsRemovedAndNotAvailable() throws Exception {
        startAndWaitForDownloads();
        // The served bytes change after the campaigns were answered, so the downloaded file no
        // longer matches its checksum.
        Files.write(new File(videos, "level_end_2.mp4").toPath(), new byte[]{9, 9, 9, 9, 9});

        runDownloads();
        // main_menu is waited on first so that both downloads have finished before the level_end
        // status is read.
        waitFor(() -> sdk.videoIsAvailableForPlacement("main_menu"));
        waitFor(() -> BridaNoManagerBase.getInstance().getCampaign("level_end").getStatus() == Campaign.DownloadResult.ECHECKSUM);

        assertFalse(sdk.videoIsAvailableForPlacement("level_end"));
        assertFalse(new File(videoDir(app), "level_end_2.mp4").exists());
    }

    @Test
    public void aFailedDownloadAfterASuccessfulOneIsNotReportedAsDownloaded() throws Exception {
        startAndWaitForDownloads();
        // Removing the served file makes the main_menu download fail while the level_end download
        // succeeds.
        assertTrue(new File(videos, "main_menu.mp4").delete());

        runDownloads();
        // The wait ends at exactly two updates. After that, main_menu stays unavailable with
        // status NDOWNLOAD while level_end is available.
        waitFor(() -> callback.campaignUpdates == 2);

        assertTrue(sdk.videoIsAvailableForPlacement("level_end"));
        assertFalse(sdk.videoIsAvailableForPlacement("main_menu"));
        assertEquals(Campaign.DownloadResult.NDOWNLOAD, BridaNoManagerBase.getInstance().getCampaign("main_menu").getStatus());
    }

    @Test
    public void theTimerRefreshesCampaignsAndSettingsAndKeepsGoingAfterTheSecondInit() throws Exception {
        // Campaigns refresh every 60 s and settings every 150 s. That gives campaign fetches at 60
        // and 120 s, the second init at 150 s (whose answer fetches again), and another fetch at
        // 210 s.
        server.campaignInterval = 60;
        server.initInterval = 150;
        startAndWaitForDownloads();
        assertEquals(1, requests("/v1/init/").size());
        assertEquals(1, requests("get_campaigns").size());

        // idleFor moves the main looper's clock forward, firing the timer without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> requests("get_campaigns").size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> requests("get_campaigns").size() == 3);
        // The first two refreshes fetch campaigns only.
        assertEquals(1, requests("/v1/init/").size());

        // at 150 s the settings are asked again, and their answer fetches the campaigns
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> requests("/v1/init/").size() == 2 && requests("get_campaigns").size() == 4);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A fifth fetch 60 s after the second init shows the timer kept running.
        waitFor(() -> requests("get_campaigns").size() == 5);
    }

    @Test
    public void theFirstLaunchIsReportedToAnalytics() throws Exception {
        startAndWaitForDownloads();

        waitFor(() -> !requests("/collect?").isEmpty());
        String hit = requests("/collect?").get(0);
        // The hit carries the tracking id the server gave for game1, an event action and the SDK
        // version.
        assertTrue(hit, hit.contains("tid=tracking-game1"));
        assertTrue(hit, hit.contains("ea=9500"));
        assertTrue(hit, hit.contains("av=1.3.8"));
    }

    @Test
    public void aStackTraceSavedOfflineIsSentOnTheNextStart() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept so it can be restored for the second start.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        sdk.init(app, "game1", callback);
        // Offline, a digitless name makes parseVersion save one report file.
        BridaNoManagerBase.getInstance().parseVersion("no-version.mp4");
        File reports = app.getDir("vc_reports", Context.MODE_PRIVATE);
        assertEquals(1, reports.list().length);

        // In a new process with the network restored, the saved report is posted at start and its
        // file removed.
        SdkTestSupport.newProcess();
        shadowOf(cm).setActiveNetworkInfo(network);
        new BridaNo().init(app, "game1", callback);

        waitFor(() -> !requests("POST /?os=android").isEmpty() && reports.list().length == 0);
    }

    @Test
    public void anInitErrorOrAnInvalidInitDefusesTheSdk() throws Exception {
        // An init for a game the server does not know leaves the SDK inactive after a single init
        // request.
        sdk.init(app, "unknown-game", callback);
        waitFor(() -> !BridaNoManagerBase.getInstance().isActive);
        assertEquals(1, requests("/v1/init/unknown-game").size());

        // A zero campaign interval in the server's settings must also leave the SDK inactive, with
        // no campaign request at all.
        server.campaignInterval = 0;
        sdk.init(app, "game1", callback);
        waitFor(() -> !requests("/v1/init/game1").isEmpty());
        waitFor(() -> !BridaNoManagerBase.getInstance().isActive);

        assertFalse(sdk.videoIsAvailableForPlacement("main_menu"));
        assertTrue(requests("get_campaigns").isEmpty());
    }

    @Test
    public void aRewardedViewPlayedToItsEndIsValidatedAndRefreshesTheCampaigns() throws Exception {
        startAndWaitUntilAvailable();
        int fetches = requests("get_campaigns").size();

        VideoView video = play("level_end");
        assertTrue(shadowOf(video).getVideoPath().endsWith("/level_end_2.mp4"));
        // Firing the completion listener stands for the video playing to its end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        // The closed callback comes at once. The validation and the campaign refetch come later
        // from the server, so the test waits for them.
        assertEquals("VC_STATUS_CODE_SUCCESS level_end_reward", status(callback.closed.get(0)));
        waitFor(() -> callback.validated.size() == 1 && requests("get_campaigns").size() == fetches + 1);
        assertEquals("VC_STATUS_CODE_SUCCESS level_end_reward", status(callback.validated.get(0)));
        assertTrue(requests("/v1/view/complete").get(0).contains("status=OK"));
    }

    @Test
    public void aCancelledViewIsNotValidatedAndItsCampaignStaysAvailable() throws Exception {
        startAndWaitUntilAvailable();
        int fetches = requests("get_campaigns").size();

        // Pressing back in the player cancels the view.
        VideoView video = play("main_menu");
        ((VideoPlayerActivity) video.getContext()).onBackPressed();

        assertEquals("VC_STATUS_CODE_CANCEL main_menu_reward", status(callback.closed.get(0)));
        // After a cancel, the campaigns are refetched and main_menu is available again.
        waitFor(() -> requests("get_campaigns").size() == fetches + 1 && sdk.videoIsAvailableForPlacement("main_menu"));
        assertTrue(callback.validated.isEmpty());
        assertTrue(requests("/v1/view/complete").get(0).contains("status=CANCEL"));
    }

    @Test
    public void aPlaybackErrorMakesTheCampaignUnavailable() throws Exception {
        startAndWaitUntilAvailable();

        VideoView video = play("level_end");
        // An error from the player marks level_end EDOWNLOAD, making it unavailable, while
        // main_menu is unaffected.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);

        assertEquals("VC_STATUS_CODE_ERROR level_end_reward", status(callback.closed.get(0)));
        assertEquals(Campaign.DownloadResult.EDOWNLOAD, BridaNoManagerBase.getInstance().getCampaign("level_end").getStatus());
        assertFalse(sdk.videoIsAvailableForPlacement("level_end"));
        assertTrue(sdk.videoIsAvailableForPlacement("main_menu"));
    }
}
