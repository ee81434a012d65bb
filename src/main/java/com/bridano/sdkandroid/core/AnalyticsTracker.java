/*
 * Collects analytics hits as URLs and delivers them one at a time from a single scheduled worker
 * thread. track builds a query URL from the init info's analytics base URL and its arguments, then
 * appends it to the singleton's queue once the advertising info callback fires. Starting at once
 * and then every two seconds, processQueue hands the head URL to send, which makes the HTTP
 * request on a fresh executor and waits for the result. A 200 response removes the head, while
 * other outcomes count as failures, and after the fourth straight failure the head is dropped.
 * getInstance must run before a callback fires, since the callback writes to instance.queue.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queues analytics hits and sends them periodically, one at a time.
 */
public class AnalyticsTracker {

    public enum HitType {
        ERROR,
        VIEW,
        VIEWCAMPAIGNS,
        VIEWLANDING
    }
    public enum MessageLevel {
        Error,
        Info,
        View
    }

    private static final String TAG = "nnycvgzzg";
    private static final int TIMEOUT_MS = 2000;
    private static volatile AnalyticsTracker instance;

    /**
     * Consecutive failures for the current head URL; reset to zero on a success or when the head
     * is dropped.
     */
    private int failureCount = 0;
    private boolean isSending = false;
    /**
     * Index 0 is always the hit being delivered, and this list type lets callback threads add
     * while the worker reads and removes.
     */
    private CopyOnWriteArrayList<URL> queue = new CopyOnWriteArrayList<>();
    private Context context;

    private AnalyticsTracker(Context context) {
        this.context = context;
        // A single-thread scheduler means processQueue never overlaps itself; the first run is
        // immediate, then runs repeat at a two-second period.
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        worker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Only peeks at the head; removal happens in send on success or in onSendFailed after repeated
     * failures.
     */
    private void processQueue(){
        if(queue.size() > 0){
            send(queue.get(0));
        }else{
            Logger.log(false, TAG, "No analytics to dequeue", Logger.LogLevel.LOG_DEV);
        }
    }

    /**
     * With failures 1, 2 and 3 the head is kept for retry; the fourth raises the count to 4, which
     * exceeds 3, so the count resets and the head is removed, giving each URL four attempts.
     */
    private void onSendFailed(){
        failureCount++;
        if(failureCount > 3){
            failureCount = 0;
            Logger.log(false, TAG, "Analytics failed 3 times, canceling this analytic", Logger.LogLevel.LOG_DEV);
            if(queue.size() > 0) {
                queue.remove(0);
            }
        }
    }

    /**
     * Lazily created; only the Context from the first call is stored, and later arguments are
     * ignored.
     */
    public static AnalyticsTracker getInstance(Context context){
        if(instance == null){
            instance = new AnalyticsTracker(context);
        }

        return instance;
    }

    /**
     * Returns without queueing when the SDK is disabled, type is null or no analytics URL is set;
     * otherwise the hit is queued later, on the advertising callback, not before this method
     * returns.
     */
    public static synchronized void track(final HitType type,
                            final MessageLevel level,
                            final String trackingId,
                            final String action,
                            final String label,
                            final String appName
                            ){
        if(SdkUtils.isDisabled(ManagerConfig.getInstance())){
            return;
        }

        if(type == null){ return; }
        if(BridaNoManagerBase.getInstance() == null ||
                BridaNoManagerBase.getInstance().getInitInfo() == null ||
                BridaNoManagerBase.getInstance().getInitInfo().getAnalyticsUrl() == null ||
                BridaNoManagerBase.getInstance().getInitInfo().getAnalyticsUrl().isEmpty()){
            return;
        }
        AdvertisingIdHelper.requestAdvertisingInfo(new AdvertisingInfoCallback() {
            @Override
            public void onAdvertisingInfoReceived(AdvertisingIdClient.Info info) {
                // The init info is read again at callback time, not captured from the checks
                // above.
                Uri.Builder builder = Uri.parse(BridaNoManagerBase.getInstance().getInitInfo().getAnalyticsUrl()).buildUpon();
                builder.appendQueryParameter("v", "1");
                builder.appendQueryParameter("tid", trackingId);
                builder.appendQueryParameter("an", appName);
                builder.appendQueryParameter("av", ManagerConfig.SDK_VERSION);
                builder.appendQueryParameter("aiid", "bridano_android_sdk");
                // The client id is the advertising id from the callback's info.
                builder.appendQueryParameter("cid", info.getId());
                // ERROR hits become events whose category is the level's name, such as "Error", or
                // "unknown" for a null level; the three view types are screenviews that differ
                // only in cd.
                if(type == HitType.ERROR){
                    builder.appendQueryParameter("t", "event");
                    builder.appendQueryParameter("ec", level != null? level.toString() : "unknown");
                    builder.appendQueryParameter("ea", action);
                    builder.appendQueryParameter("el", label);
                }
                else if(type == HitType.VIEW){
                    builder.appendQueryParameter("t", "screenview");
                    builder.appendQueryParameter("cd", "VideoPlayer");
                }
                else if(type == HitType.VIEWCAMPAIGNS){
                    builder.appendQueryParameter("t", "screenview");
                    builder.appendQueryParameter("cd", "GetCampaigns");
                }
                else if(type == HitType.VIEWLANDING){
                    builder.appendQueryParameter("t", "screenview");
                    builder.appendQueryParameter("cd", "Landing");
                }
                try {
                    // If URL construction throws, the failure is logged and the hit is lost.
                    instance.queue.add(new URL(builder.build().toString()));
                } catch (Exception e) {
                    Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                }
            }
        });
    }

    private void send(URL url){
        if(url == null){ return; }

        // With no network the head stays queued for the next tick, and the failure count is not
        // raised.
        if(isSending || !SdkUtils.isNetworkAvailable(context)){
            isSending = false;
            return;
        }
        isSending = true;

        Logger.log(false, TAG, "Send analytics " + url, Logger.LogLevel.LOG_DEV);

        if(queue.size() > 0) {
            ExecutorService executor = null;
            try{
                executor = Executors.newSingleThreadExecutor();
                CompletionService<SendResult> service = new ExecutorCompletionService<SendResult>(executor);
                service.submit(new SendTask(url));
                // Blocks the worker until the request completes, bounded by the 2000 ms connect
                // and read timeouts.
                SendResult result = service.take().get();
                if(!result.success) {
                    Logger.log(false, TAG, "Analytic not sent. Retrying", Logger.LogLevel.LOG_DEV);
                    // The failed URL stays at the head, so the next tick retries it.
                    onSendFailed();
                }else{
                    Logger.log(false, TAG, "Analytic sent. Removing", Logger.LogLevel.LOG_DEV);
                    failureCount = 0;
                    if(queue.size() > 0) { // sanity check
                        // Index 0 is the URL just sent, because only this worker thread removes
                        // entries.
                        queue.remove(0);
                    }
                }
            } catch (InterruptedException e) {
                Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
            }finally {
                // Each send creates its own executor, so it is shut down here to free its thread.
                if(executor != null && !executor.isShutdown()){
                    executor.shutdown();
                }
            }
            isSending = false;
        }else{
            Logger.log(false, TAG, "No analytics to dequeue", Logger.LogLevel.LOG_DEV);
            isSending = false;
        }
    }

    private static final class SendResult{
        URL url;
        Boolean success;

        @Override
        public String toString(){
            return "Result:" + success + " " + url;
        }
    }

    private final class SendTask implements Callable<SendResult> {
        private final URL url;
        SendTask(URL url){
            this.url = url;
        }

        @Override
        public SendResult call() throws Exception {
            return send();
        }


        /**
         * Success means exactly a 200 response; any exception, including a timeout, yields false,
         * and the connection is disconnected in every case.
         */
        public SendResult send() {

            SendResult result = new SendResult();
            result.url = url;
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(TIMEOUT_MS);
                urlConnection.setReadTimeout(TIMEOUT_MS);
                result.success = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                result.success = false;
            }finally{
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }
    }

}
