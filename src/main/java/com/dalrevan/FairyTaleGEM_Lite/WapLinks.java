/*
 * Holds static connection settings, device and account strings and web addresses, plus
 * per-instance authentication query parts, state and counters. openUrl is the only method: it
 * parses a string into a Uri and hands an ACTION_VIEW intent to
 * FairyTaleGEM.instance.launchIntent.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.content.Intent;
import android.net.Uri;

public final class WapLinks {
    static int defaultPort = 1350;

    static String usageQueryUrl     = "http://wms.billing.example/WTXM/CP_API/query_useage_for_ap";
    static String webUrl            = "http://wap.gamestudio.example";
    static String gameListUrl       = "http://mobile-wap.gamestudio.example/a_main.jsp";
    static String gameUrl           = "http://mobile-wap.gamestudio.example/a_game_00.jsp?javagame_content_id=";
    static String uidUrl            = "http://wap.gamestudio-alt.example/api_getuid.jsp";

    /**
     * port is copied from defaultPort when the class loads, so later changes to defaultPort do not
     * affect it.
     */
    public static int port        = defaultPort;
    public static int mode        = 0;

    public static boolean isConnected = false;

    /**
     * Device and account identifiers start empty.
     */
    public static String uid            = "";
    public static String imsi           = "";
    public static String imei           = "";
    public static String sim            = "";
    public static String authCode       = "";
    public static String authResult     = "";
    public static String language       = "";
    public static String channel        = "";
    public static String account        = "";
    public static String nickname       = "";
    public static String token          = "";

    /**
     * Parts of an authentication query: a base address, a host, a path ending in a content-id
     * parameter, and parameter prefixes that each begin with '&' so they can follow it.
     */
    final String authBaseUrl    = "http://172.24.128.36:8080/";
    final String authHost         = "mobile-wap.gamestudio.example";
    final String authPath         = "api/auth/api_auth_android_carrier.jsp?javagame_content_id=";
    final String simParam         = "&sim=";
    final String imeiParam      = "&imei=";
    final String imsiParam      = "&imsi=";
    final String authCodeParam  = "&authcode=";

    boolean     isBusy        = false;
    boolean     isDone        = false;

    int attempts      = 0;
    int errors        = 0;
    int retries       = 0;
    int timeouts      = 0;
    int sequence    = 0;

    byte state = 0;

    /**
     * Uri.parse does not check the string, so a malformed url is passed on as it is; ACTION_VIEW
     * leaves the choice of handling app to the system.
     */
    public static void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        FairyTaleGEM.instance.launchIntent(intent);
    }
}
