/*
 * As with CompleteViewTask, constructing the object sends the request. The game id replaces the
 * [GAME_CODE] marker in the init URL, and GsonRequest parses the answer on the shared queue.
 * Success and failure each end in exactly one onInitReceived call.
 */
package com.bridano.sdkandroid.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Asks the server for the game's settings and hands the answer to the handler; a failed request
 * hands null, so the handler checks the settings it already has.
 */
class InitRequest {

    /**
     * initInfo is the manager's settings when the request is sent; the answer's replace them.
     */
    InitRequest(BridaNoManagerBase manager, InitInfo initInfo, final InitReceivedHandler handler) {
        // Needs a non-null game id, because String.replace rejects a null replacement.
        String url = ApiUrls.resolve(ApiUrls.INIT_URL).replace("[GAME_CODE]", manager.getGameId());
        GsonRequest<InitResponse> request = new GsonRequest<InitResponse>(url, InitResponse.class, null,
                new Response.Listener<InitResponse>() {
                    @Override
                    public void onResponse(InitResponse response) {
                        handler.onInitReceived(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(false, "com.bridano.sdkandroid", "Init request failed - " + error, Logger.LogLevel.LOG_ERROR);
                        handler.onInitReceived(null);
                    }
                });
        RequestQueueProvider.getInstance(manager.getContext()).add(request);
    }
}
