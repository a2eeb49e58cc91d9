package com.gallatia.imageloader.http;

/**
 * The image loader's view of the app's HttpHelper (brabenia.wherami.common.http), which does the
 * requests and holds the SSL context; here only host name verification is chosen for all loads.
 */
public class HttpHelper extends brabenia.wherami.common.http.HttpHelper {
    private static volatile boolean hostNameVerify = true;

    public HttpHelper() {
        super(hostNameVerify, true);
    }

    public static void disableHostNameVerification() {
        hostNameVerify = false;
    }

    public static void enableHostNameVerification() {
        hostNameVerify = true;
    }
}
