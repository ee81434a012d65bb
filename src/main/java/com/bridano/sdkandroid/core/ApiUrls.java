package com.bridano.sdkandroid.core;

final class ApiUrls{

    private ApiUrls(){

    }

    /**
     * [GAME_CODE] is a literal token that the game code must replace before the URL is requested.
     */
    static final String CMP_CAMPAIGNS_URL = "https://cmp.clipstar.example/v1/delivery/[GAME_CODE]/get_campaigns";
    static final String VIEW_START_URL = "https://adserver.clipstar.example/v1/view/start";
    static final String VIEW_COMPLETE_URL = "https://adserver.clipstar.example/v1/view/complete";
    static final String INIT_URL = "https://adserver.clipstar.example/v1/init/[GAME_CODE]";
    /**
     * Ends with "?" so query parameters can be appended directly.
     */
    static final String ANALYTICS_URL = "http://www.google-analytics.com/collect?";

    static final String SDK_LOG_URL = "https://sdkl.clipstar.example/?os=android";

    /**
     * The system property bridano.server (for example http://127.0.0.1:8080) takes the place of the
     * scheme and host of an address above; without it the address is used as written.
     */
    static String resolve(String url) {
        String server = System.getProperty("bridano.server");
        return (server == null || server.isEmpty()) ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

}
