/*
 * onCreate reads the campaign, makes a VideoView the whole screen, registers itself as completion
 * and error listener and tells the manager the view started. end keeps only the first status and
 * reports it through onViewComplete, so a later completion, error or back press cannot report
 * twice. finish sends notifyViewClosed only for an OK ending, and only on its first call.
 */
package com.bridano.sdkandroid.core;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays the campaign handed in as SdkFragment.CAMPAIGN_KEY from the app's vc_videos folder and
 * tells the manager how the view ended: OK at the end (then notifyViewClosed once the player
 * closes), CANCEL when back is pressed first, ERROR when playback fails.
 */
public class VideoPlayerActivity extends Activity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private String endStatus = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a Campaign under this key; playAdForPlacement always puts one
        // there.
        Campaign campaign = (Campaign) getIntent().getSerializableExtra(SdkFragment.CAMPAIGN_KEY);

        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        File dir = getDir(FileManager.StorageDirectory.vc_videos.toString(), Context.MODE_PRIVATE);
        videoView.setVideoPath(new File(dir, campaign.getFileName()).getAbsolutePath());
        videoView.start();

        BridaNoManagerBase.getInstance().onViewStarted(campaign);
    }

    private void end(String status) {
        if (endStatus == null) {
            endStatus = status;
            BridaNoManagerBase.getInstance().onViewComplete(status);
        }
        // Runs on every call, even after a status was already recorded, so a back press after an
        // error still closes the screen.
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        end(Campaign.ViewStatus.OK.toString());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        end(Campaign.ViewStatus.ERROR.toString());
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called as well.
        return true;
    }

    @Override
    public void onBackPressed() {
        end(Campaign.ViewStatus.CANCEL.toString());
    }

    @Override
    public void finish() {
        // The other statuses were reported as closed by onViewComplete
        if (Campaign.ViewStatus.OK.toString().equals(endStatus) && !isFinishing()) {
            BridaNoManagerBase.getInstance().notifyViewClosed(endStatus);
        }
        super.finish();
    }
}
