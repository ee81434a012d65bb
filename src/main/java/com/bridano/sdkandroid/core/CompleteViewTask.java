/*
 * Constructing the object sends the report. The constructor builds the view-complete URL from the
 * campaign and manager state and queues a Volley JSON request on the shared queue. On a validated
 * answer it builds the status and reward map and routes it by the manager's caching flag. Every
 * successful answer, validated or not, ends in listener.onRefresh, while a failed request is only
 * logged and no refresh follows.
 */
package com.bridano.sdkandroid.core;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reports a finished view to the server. A view the server validates reaches the game: through the
 * manager's view info while the player is still open, or straight to bridaNoDidValidateView once
 * the player has closed. Then the campaigns are refreshed.
 */
class CompleteViewTask {

    CompleteViewTask(final BridaNoManagerBase manager, String analytics, Campaign campaign, String status,
                     final RefreshListener listener, int timeoutMs, int maxRetries) {
        Uri.Builder builder = Uri.parse(ApiUrls.resolve(ApiUrls.VIEW_COMPLETE_URL)).buildUpon();
        builder.appendQueryParameter("game", manager.getGameId());
        builder.appendQueryParameter("campaign", campaign.getCampaignName());
        builder.appendQueryParameter("version", campaign.getVersion());
        builder.appendQueryParameter("placement", campaign.getPlacement());
        builder.appendQueryParameter("reward_key", campaign.getRewardKey());
        builder.appendQueryParameter("status", status);
        // Sent empty while the settings are not loaded, so the query always carries a uuid key.
        builder.appendQueryParameter("uuid", manager.getInitInfo() != null ? manager.getInitInfo().getUuid() : "");
        // A null analytics token is sent as an empty value.
        builder.appendQueryParameter("analytics", analytics != null ? analytics : "");

        // With a null body, JsonObjectRequest issues a GET.
        JsonObjectRequest request = new JsonObjectRequest(builder.build().toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject answer) {
                        // A missing or non-boolean validated field counts as not validated, so
                        // nothing reaches the game.
                        if (answer.optBoolean("validated", false)) {
                            HashMap<BridaNoBase.VCData, String> viewInfo = new HashMap<BridaNoBase.VCData, String>();
                            viewInfo.put(BridaNoBase.VCData.VC_DATA_STATUS_CODE,
                                    BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS.toString());
                            viewInfo.put(BridaNoBase.VCData.VC_DATA_REWARD, answer.optString("reward", "0"));

                            if (manager.getCachingInProgress()) {
                                // The player has closed already: the game hears it now
                                if (manager.getCallback() != null) {
                                    manager.getCallback().bridaNoDidValidateView(viewInfo);
                                }
                                // Cleared, so the next validated view goes to setViewInfo unless
                                // the flag is set again.
                                manager.setCachingInProgress(false);
                            } else {
                                // notifyViewClosed hands it on
                                manager.setViewInfo(viewInfo);
                            }
                        }
                        // Runs for every parsed answer, validated or not; the error path below
                        // never refreshes.
                        listener.onRefresh();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(false, "com.bridano.sdkandroid", "View report failed - " + error, Logger.LogLevel.LOG_ERROR);
                    }
                });
        // A timeout of zero or less falls back to Volley's default timeout; maxRetries is passed
        // through unchanged.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs > 0 ? timeoutMs : DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueProvider.getInstance(manager.getContext()).add(request);
    }
}
