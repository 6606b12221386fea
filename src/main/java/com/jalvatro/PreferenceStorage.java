/*
 * A lazily created singleton that keeps cookie values as strings in the app's default shared
 * preferences, keyed by cookie name.
 */
package com.jalvatro;

import android.content.Context;
import android.preference.PreferenceManager;

import java.net.HttpCookie;
import java.util.List;

public class PreferenceStorage {

    private static PreferenceStorage instance;

    private PreferenceStorage() {

    }

    public static synchronized PreferenceStorage getInstance() {
        if (instance == null) {
            instance = new PreferenceStorage();
        }
        return instance;
    }

    /**
     * Stores whatever CasinoUtils.findCookie returns for the name; apply writes to disk
     * asynchronously.
     */
    public void saveCookie(Context context, String cookieName, List<HttpCookie> cookieList) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(cookieName, CasinoUtils.findCookie(cookieName, cookieList))
                .apply();
    }

    /**
     * Returns null when nothing has been saved under that name.
     */
    public String getSavedCookieValue(Context context, String cookieName) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(cookieName, null);
    }
}
