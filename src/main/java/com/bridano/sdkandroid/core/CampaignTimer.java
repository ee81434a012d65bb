/*
 * Drives two repeating refreshes, re-running the init request and refetching campaigns, from one
 * Handler runnable. Each countdown holds the milliseconds left before its refresh. Each tick
 * subtracts the delay just waited from both countdowns and fires any refresh whose countdown has
 * reached zero. nextDelay then reloads the expired countdowns and schedules the next run after the
 * smaller one. The intervals, settings and SDK context must be set before start, and refreshes
 * happen only once settings report init done.
 */
package com.bridano.sdkandroid.core;

import android.os.Handler;

/**
 * <p>Handle the different timer intervals.</p>
 */
public class CampaignTimer {
    private static CampaignTimer instance;
    private Handler handler = null;
    private Runnable tickRunnable = null;
    private int initIntervalMs = 0;
    private int campaignIntervalMs = 0;
    private int initCountdownMs = 0;
    private int campaignCountdownMs = 0;
    private long currentDelayMs = 0;
    private InitInfo settings = null;
    private BridaNoManagerBase sdkContext = null;

    private CampaignTimer() {
        // The Handler binds to the Looper of the thread that first calls getInstance, and every
        // tick runs on that thread.
        handler = new Handler();
        tickRunnable = new Runnable() {
            public void run() {
                // Passes the delay that was actually waited, so both countdowns move by the same
                // elapsed time.
                tick(currentDelayMs);
                currentDelayMs = nextDelay();
                handler.postDelayed(this, currentDelayMs);
            }
        };
    }

    public static synchronized CampaignTimer getInstance() {
        if (instance == null) {
            instance = new CampaignTimer();
        }

        return instance;
    }

    private synchronized void tick(long ticklength) {
        initCountdownMs = initCountdownMs - (int) ticklength;
        campaignCountdownMs = campaignCountdownMs - (int) ticklength;

        // Countdowns keep falling even when refreshes are skipped, so the first tick after init is
        // done fires any refresh that is overdue.
        if (sdkContext != null && settings != null && settings.isInitDone()) {
            if (initCountdownMs <= 0) {
                Logger.log(false, "com.bridano.sdkandroid", "Update init model", Logger.LogLevel.LOG_DEV);
                new InitRequest(sdkContext, new InitInfo(), sdkContext);
            }

            if (campaignCountdownMs <= 0) {
                Logger.log(false, "com.bridano.sdkandroid", "Update available campaigns", Logger.LogLevel.LOG_DEV);
                new FetchCampaignsTask(sdkContext, settings.getCampaignsUrl(), settings, sdkContext);
            }
        }
    }

    /**
     * Example: init 60 s and campaign 20 s give countdowns of 60000 and 20000 ms and a delay of
     * 20000. After three ticks both countdowns reach 0, so both refreshes fire on that tick.
     */
    private long nextDelay() {
        if (initCountdownMs <= 0) {
            initCountdownMs = initIntervalMs;
        }

        if (campaignCountdownMs <= 0) {
            campaignCountdownMs = campaignIntervalMs;
        }

        if (campaignCountdownMs < initCountdownMs) {
            return campaignCountdownMs;
        } else {
            return initCountdownMs;
        }
    }

    public synchronized void start() {
        // With no interval set (offline mode has none) a zero delay would spin
        if (initIntervalMs <= 0 || campaignIntervalMs <= 0) {
            return;
        }
        currentDelayMs = nextDelay();
        handler.postDelayed(tickRunnable, currentDelayMs);
    }

    public synchronized void setCampaignInterval(int interval) {
        // Given in seconds and stored in milliseconds.
        this.campaignIntervalMs = interval * 1000;
    }

    /**
     * The countdowns are kept, and a later start resumes from them without counting the time spent
     * stopped.
     */
    public synchronized void stop() {
        handler.removeCallbacks(tickRunnable);
    }

    public synchronized void resetCampaignCountdown() {
        // Moves the next campaign refresh a full interval away. The run already posted keeps its
        // delay and subtracts it from this new value.
        campaignCountdownMs = campaignIntervalMs;
    }

    public synchronized void setInitInterval(int interval) {
        this.initIntervalMs = interval * 1000;
    }

    public synchronized void setSettings(InitInfo settings) {
        this.settings = settings;
    }

    public synchronized void setSdkContext(BridaNoManagerBase sdkContext) {
        this.sdkContext = sdkContext;
    }
}
