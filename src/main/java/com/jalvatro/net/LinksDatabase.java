/*
 * Holds the site address, path suffixes, bundled asset page URLs and request query templates as
 * string constants shared by the networking and UI code.
 */
package com.jalvatro.net;

public class LinksDatabase {
    public static final String WEB_SITE_DOMEN = "https://www.casino.example/";

    /**
     * Some suffixes start with a slash and some do not, so code that joins one to the site address
     * must handle the separator for that suffix.
     */
    public static class WebsiteSuffixes {
        public static final String SIGNUP_READY = "/signup/ready/";
        public static final String CASHIER_DEPOSIT_SUCCESS = "/cashier/deposit/success/";
        public static final String MANUAL_GEO_CHECK = "/account/geocheck-manual/";

        public static final String REAL_GAME = "/play/real/";
        public static final String FREE_GAME = "play/free/";
        public static final String LOG_OUT = "logout/";

        public static final String SUFIX_LOBBYURL = "lobbyurl";

        public static final String SUFIX_NATIVE_APP = "nativeApp";
    }

    /**
     * Asset pages for a WebView; GeoCheckPopUpDialog keeps its own copies of the geocheck and
     * timeout URLs in its TemplatePage enum.
     */
    public static class TemplatePages {
        public static final String CONNECTION_ERROR_PAGE = "file:///android_asset/connection-error.html";
        public static final String GEO_CHECK_TIME_OUT = "file:///android_asset/geocheck_timeout.html";
        public static final String GEO_CHECK_PAGE = "file:///android_asset/geocheck.html";
    }

    public static class RequestingSuffixes {
        /**
         * Templates for String.format: with sid abc, GEO_LICENSE becomes
         * request=geoLicense&sid=abc; GEO_CHECK takes the sid first and the packet second.
         */
        public static final String GEO_CHECK = "request=geocheck&sid=%s&packet=%s";
        public static final String GEO_LICENSE = "request=geoLicense&sid=%s";
        public static final String SESSION_DURATION = "request=getSessionTime&sid=%s";

        public static final String SERVER_REQUEST = "native/?nativeApp=true";
    }
}
