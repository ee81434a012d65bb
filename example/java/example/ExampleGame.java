/*
 * Drives the SDK end to end in a JVM test, playing the host's part by hand. Each test initialises
 * a BridaNo with the shared callback, prints which placements have a video, then asks for ads.
 * Online, deliverUntil idles the main looper and runs every MediaDownloadService the SDK started,
 * repeating until a condition holds or 30 seconds pass. play picks up the activity intent the SDK
 * started, builds that VideoPlayerActivity and fires its completion listener. The callback raises
 * validatedViews, which the online test waits on, so a view must be played before that wait.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.bridano.sdkandroid.core.BridaNo;
import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.MediaDownloadService;
import com.bridano.sdkandroid.core.VideoPlayerActivity;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A game that shows BridaNo ads, run under Robolectric, Android's stand-in here. The example does
 * the host's part and no more: it runs each download service the SDK starts, lets the main looper
 * deliver, opens the player screen the SDK asks for and plays its video to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Robolectric's application. The SDK, showState's folder listing and the started-intent checks
     * all use this one context, so play's getNextStartedActivity sees what playAdForPlacement
     * started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BridaNo sdk = new BridaNo();
    /**
     * Raised only by bridaNoDidValidateView; online waits for it to rise above 0 after its first
     * view.
     */
    private int validatedViews = 0;

    private final BridaNoCallBack callback = new BridaNoCallBack() {
        @Override
        public void bridaNoCampaignsUpdate() {
            System.out.println("callback: bridaNoCampaignsUpdate");
        }

        @Override
        public void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> info) {
            System.out.println("callback: bridaNoViewDidDisappearWithViewInformation " + info);
        }

        @Override
        public void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> info) {
            validatedViews++;
            System.out.println("callback: bridaNoDidValidateView " + info);
        }
    };

    /** Against the ad server that -Dbridano.server points at. */
    @Test
    public void online() throws Exception {
        // Online init needs a game id; offline passes null instead and runs from the bundled
        // campaigns.
        sdk.init(app, "demo-game", callback);
        Map<BridaNoBase.VCUserInfos, String> infos = new HashMap<>();
        infos.put(BridaNoBase.VCUserInfos.VC_USER_APP_ID, "player-42");
        infos.put(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR, "1994");
        sdk.setUserInfos(infos);

        // Both placements must be downloaded before anything plays, and this loop is what runs the
        // downloads the SDK queues.
        deliverUntil(() -> sdk.videoIsAvailableForPlacement("level_end") && sdk.videoIsAvailableForPlacement("main_menu"));
        showState();

        play("level_end");
        // The view report is asynchronous, so the looper has to keep being idled until the
        // server's validation reaches the callback.
        deliverUntil(() -> validatedViews > 0);
        // Exercises a placement named no_video; if the SDK starts no player, play reports that and
        // returns.
        play("no_video");
    }

    /** With no game id, from the dictionary and media bundled under res/raw on the class path. */
    @Test
    public void offline() throws Exception {
        sdk.init(app, null, callback);
        showState();
        play("level_end");
        play("no_video");
    }

    private void showState() {
        // getDir creates the folder when it is absent, so list() has a directory to read. Sorting
        // keeps the printed order stable across runs.
        String[] videos = app.getDir("vc_videos", Context.MODE_PRIVATE).list();
        Arrays.sort(videos);
        System.out.println("vc_videos: " + Arrays.toString(videos));
        for (String placement : new String[]{"level_end", "main_menu", "no_video"}) {
            System.out.println("videoIsAvailableForPlacement(" + placement + ") = " + sdk.videoIsAvailableForPlacement(placement));
        }
    }

    /** Asks the SDK to play, then does Android's part: open the player and finish its video. */
    private void play(String placement) {
        System.out.println("playAdForPlacement(" + placement + ")");
        // The application is not an Activity, so the SDK starts the player with
        // FLAG_ACTIVITY_NEW_TASK and requestCode 7 is not used on that path.
        sdk.playAdForPlacement(app, placement, 7);
        // Robolectric records started activities instead of launching them; null means the SDK
        // started no player.
        Intent player = shadowOf(app).getNextStartedActivity();
        if (player == null) {
            System.out.println("  no player opened");
            return;
        }
        // setup() runs onCreate through onResume, so the video path is set and onViewStarted has
        // reached the manager before completion is faked.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        // VideoPlayerActivity sets a bare VideoView as its content view, so it is the content
        // frame's first child.
        VideoView video = (VideoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("  playing " + shadowOf(video).getVideoPath());
        // Robolectric does not play media. Calling the completion listener directly takes the OK
        // path, which reports the view and finishes the activity.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        System.out.println("  player finishing: " + activity.isFinishing());
    }

    /**
     * Polls done about every 50 ms. Each round idles the main looper so posted callbacks run, then
     * starts every recorded download service in turn, because Robolectric only records
     * startService calls.
     */
    private void deliverUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the SDK did not get there in 30 s: is the ad server running?");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent download;
            while ((download = shadowOf(app).getNextStartedService()) != null) {
                // Passes flags 0 and start id 1 to onStartCommand, one service instance per
                // recorded intent.
                Robolectric.buildService(MediaDownloadService.class, download).create().startCommand(0, 1);
            }
            Thread.sleep(50);
        }
    }
}
