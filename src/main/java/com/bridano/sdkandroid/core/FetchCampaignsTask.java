/*
 * Builds a campaign request URL from device, user and advertising data and sends it through
 * Volley, all from within the constructor, so creating the object is the whole action. After the
 * null and network checks it asks AdvertisingIdHelper for advertising info. The callback assembles
 * the query, converts it to a java.net.URL and queues a GsonRequest that parses a
 * CampaignsResponse. A successful response goes to the CampaignListener. Timeouts and server
 * errors are logged and, when the body is JSON and tracking data exists, sent as an analytics
 * error hit. Failures while handling an error are saved with StackTraceReporter together with
 * sdk.currentCampaign.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task in charge to fetch campaigns from BridaNo server
 */
class FetchCampaignsTask {

    /**
     * Tag used only when logging a JSON parse failure of an error response body; the other log
     * calls pass the package name instead.
     */
    private static final String LOG_TAG = "FetchCampaignsTask";

    /**
     * FetchCampaignsTask constructor
     * @param sdk referent sdk instance
     * @param initInfo initialization config data
     */
    public FetchCampaignsTask(BridaNoManagerBase sdk, final String baseUrl , final InitInfo initInfo, final CampaignListener listener) {

        // With no sdk or init data the task does nothing: no request is sent and the listener is never
        // called.
        if (sdk == null || initInfo == null) {
            return;
        }

        // When offline nothing is sent and the listener is not called; this task does not retry on its
        // own.
        if (SdkUtils.isNetworkAvailable(sdk.getContext().getApplicationContext())) {

            // Fetch the advertising info of the user
            AdvertisingIdHelper.requestAdvertisingInfo(new AdvertisingInfoCallback() {
                @Override
                public void onAdvertisingInfoReceived(AdvertisingIdClient.Info advertisingInfo) {
                    // Starts from the given base URL and appends each parameter in order;
                    // appendQueryParameter percent-encodes the values, so values with spaces or
                    // symbols stay valid in the query.
                    Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
                    builder.appendQueryParameter("uuid", advertisingInfo.getId());
                    builder.appendQueryParameter("lmt", advertisingInfo.isLimitAdTrackingEnabled()? "1" : "0");
                    // Falls back to the literal unknown when the sdk has no locale; toString gives
                    // forms such as en_US.
                    builder.appendQueryParameter("locale", sdk.getLocale() != null ? sdk.getLocale().toString() : "unknown");
                    builder.appendQueryParameter("os", "android");
                    builder.appendQueryParameter("deviceCode", Build.MODEL);
                    builder.appendQueryParameter("osVersion", String.valueOf(Build.VERSION.SDK_INT));
                    builder.appendQueryParameter("sdkVersion", sdk.getSdkVersion());
                    // An empty language from the default locale is sent as unknown rather than as
                    // an empty value.
                    builder.appendQueryParameter("language", Locale.getDefault().getLanguage().isEmpty() ? "unknown" : Locale.getDefault().getLanguage());
                    builder.appendQueryParameter("connectivity", sdk.getNetworkType());
                    // nb carries the campaign count taken from the init data.
                    builder.appendQueryParameter("nb", String.valueOf(initInfo.getCount()));
                    // Missing user info or gender sends UNDEFINED; otherwise the enum name, for
                    // example FEMALE, is sent.
                    builder.appendQueryParameter("gender", sdk.getUserInfo() != null && sdk.getUserInfo().getGender() != null ? sdk.getUserInfo().getGender().toString() : UserProfile.Gender.UNDEFINED.toString());
                    // Unlike gender, a missing birth year or app user id still sends the
                    // parameter, but with an empty value.
                    builder.appendQueryParameter("birth_year", sdk.getUserInfo() != null && sdk.getUserInfo().getBirthYear() != null ? sdk.getUserInfo().getBirthYear() : "");
                    builder.appendQueryParameter("user_app_id", sdk.getUserInfo() != null && sdk.getUserInfo().getUserAppId() != null ? sdk.getUserInfo().getUserAppId() : "");

                    // Retrieve the screen density of the device
                    DisplayMetrics dm = new DisplayMetrics();
                    if (sdk.getContext() != null && sdk.getContext().getApplicationContext() != null && sdk.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE) != null) {

                        WindowManager wm = (WindowManager) sdk.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

                        if (wm != null) {
                            wm.getDefaultDisplay().getMetrics(dm);
                        }
                    }

                    if (dm.densityDpi > 0) {
                        builder.appendQueryParameter("density", dm.densityDpi + "");
                    }

                    // Both dimensions must be positive; a 1080 by 1920 display yields
                    // screenSize=1080x1920.
                    if (dm.widthPixels > 0 && dm.heightPixels > 0) {
                        builder.appendQueryParameter("screenSize", dm.widthPixels + "x" + dm.heightPixels);
                    }

                    // referer carries the app's package name, or an empty value when no context is
                    // available.
                    builder.appendQueryParameter("referer", sdk.getContext() != null && sdk.getContext().getPackageName() != null ? sdk.getContext().getPackageName() : "");

                    URL campaignsURL = null;
                    // Converting to java.net.URL validates the built string; on failure
                    // campaignsURL stays null and the check below sends nothing.
                    try {
                        campaignsURL = new URL(builder.build().toString());
                    } catch (Exception ex) {

                        Logger.log(false, "com.bridano.sdkandroid", ex.getMessage(), Logger.LogLevel.LOG_ERROR);

                        // The error is reported to analytics only when a tracking key, a current
                        // campaign and a user id are all present; otherwise it is only logged.
                        if (initInfo.getTrackingKey() != null && sdk.currentCampaign != null
                                && sdk.getUserInfo() != null && sdk.getUserInfo().getUserId() != null) {
                            // Track message with error log level
                            AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error,
                                    initInfo.getTrackingKey(), "2008 : URL not supported", "FetchCampaignsTask - " + sdk.currentCampaign.toString() + " - " + ex.getMessage(), sdk.getUserInfo().getUserId());
                        }
                    }

                    // Request campaigns from BridaNo servers
                    if (campaignsURL != null && campaignsURL.toString() != null) {

                        // campaignsURL is reassigned above, so the anonymous listeners cannot
                        // capture it; this final copy is what the error handler reports.
                        final URL requestURL = campaignsURL;

                        // Gson parses the response body into CampaignsResponse; the two listeners
                        // below receive either the result or the Volley error.
                        final GsonRequest<CampaignsResponse> campaignsRequest = new GsonRequest<CampaignsResponse>(campaignsURL.toString(), CampaignsResponse.class, null,
                                new Response.Listener<CampaignsResponse>() {
                                    @Override
                                    public void onResponse(CampaignsResponse value) {
                                        // The first log argument is the logging switch from
                                        // ManagerConfig; a missing config counts as disabled.
                                        Logger.log(ManagerConfig.getInstance() != null && ManagerConfig.getInstance().isLoggingEnabled(), "com.bridano.sdkandroid","[BridaNo] Processing the list of available videos for your app.", Logger.LogLevel.LOG_INFO);
                                        // The listener is optional; without one the parsed response is
                                        // dropped after logging.
                                        if (listener != null) {
                                            listener.onCampaignsReceived(value);
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Only timeouts and server errors are inspected; any other
                                        // Volley error just logs a message.
                                        if (error instanceof TimeoutError || error instanceof ServerError) {
                                            try {

                                                String responseAsString = null;
                                                JSONObject ob = null;

                                                if (error.networkResponse != null && error.networkResponse.data != null) {
                                                    // The raw error body is decoded as UTF-8 and parsed
                                                    // as JSON; a non-JSON body leaves ob null and skips
                                                    // the analytics hit.
                                                    responseAsString = new String(error.networkResponse.data, "UTF8");

                                                    try {
                                                        ob = new JSONObject(responseAsString);
                                                    } catch (JSONException ex) {

                                                        Logger.log(false, LOG_TAG, ex.getMessage(), Logger.LogLevel.LOG_ERROR);
                                                    }
                                                }

                                                // The analytics hit needs a JSON body plus a
                                                // tracking key and a user id; it includes the
                                                // request URL, the body and the error message.
                                                if (ob != null) {

                                                    if (sdk.getInitInfo() != null && sdk.getInitInfo().getTrackingKey() != null
                                                            && sdk.getUserInfo() != null && sdk.getUserInfo().getUserId() != null) {
                                                        // Track message with error log level
                                                        AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error,
                                                                sdk.getInitInfo().getTrackingKey(), "2501 : Connection failed", "FetchCampaignsTask - " + requestURL.toString() + " - " + ob + " - " + error.getMessage(), sdk.getUserInfo().getUserId());
                                                    }
                                                }

                                                // This message is logged for every timeout or server
                                                // error that reaches this point, whether or not the
                                                // body was JSON.
                                                Logger.log(ManagerConfig.getInstance() != null && ManagerConfig.getInstance().isLoggingEnabled(), "com.bridano.sdkandroid","[BridaNo] Bridano could not retrieve the list of videos due to a network error, retrying soon", Logger.LogLevel.LOG_INFO);
                                            } catch (Exception ex) {

                                                // Any failure while handling the error, such as an
                                                // unsupported charset, is logged and stored with the
                                                // current campaign instead of escaping the callback.
                                                Logger.log(false, "com.bridano.sdkandroid", ex.getMessage(), Logger.LogLevel.LOG_ERROR);

                                                // Store the error to send it later
                                                StackTraceReporter.getInstance(sdk.getContext()).saveStackTrace(ex, Thread.currentThread().getStackTrace(), sdk.currentCampaign);
                                            }
                                        } else {
                                            Logger.log(false, "com.bridano.sdkandroid", "The new campaigns receive are truncated, retry in few time !", Logger.LogLevel.LOG_INFO);
                                        }
                                    }
                                });

                        // Volley starts with a 3000 ms timeout and allows 2 retries, and each
                        // retry adds the current timeout times 2.0: 3000, then 9000, then 27000
                        // ms, for at most three attempts.
                        campaignsRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0F));

                        Logger.log(ManagerConfig.getInstance() != null && ManagerConfig.getInstance().isLoggingEnabled(), "com.bridano.sdkandroid","[BridaNo] Retrieving the list of available videos for your app.", Logger.LogLevel.LOG_INFO);

                        // The request goes onto the queue that RequestQueueProvider supplies for
                        // this context; the listeners above are invoked when it completes.
                        RequestQueueProvider.getInstance(sdk.getContext()).add(campaignsRequest);
                    }
                }
            });
        }
    }
}
