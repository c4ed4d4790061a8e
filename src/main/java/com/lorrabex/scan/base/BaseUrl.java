package com.lorrabex.scan.base;

/**
 * The server's address, a setting: taken from the system property {@value #SERVER_PROPERTY} at start
 * (e.g. -Dalpcer.server=http://127.0.0.1:8090/) or set with {@link #setAlpcerUrl(String)}.
 */
public class BaseUrl {

    public static final String SERVER_PROPERTY = "alpcer.server";

    private static String sAlpcerUrl = System.getProperty(SERVER_PROPERTY);

    /** The server's base URL, ending in "/". */
    public static String getAlpcerUrl() {
        if (sAlpcerUrl == null || sAlpcerUrl.isEmpty()) {
            throw new IllegalStateException("No server address: set -D" + SERVER_PROPERTY + " or BaseUrl.setAlpcerUrl");
        }
        return sAlpcerUrl.endsWith("/") ? sAlpcerUrl : sAlpcerUrl + "/";
    }

    public static void setAlpcerUrl(String url) {
        sAlpcerUrl = url;
    }
}
