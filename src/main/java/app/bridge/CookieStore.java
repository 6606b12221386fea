/*
 * Keeps single cookie values in the app's default SharedPreferences, keyed by cookie name, behind
 * a lazily created synchronized singleton.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvatro.CasinoUtils;

import java.net.HttpCookie;
import java.util.List;

public class CookieStore {
    private static CookieStore instance;
    private CookieStore() {
    }

    public static synchronized CookieStore getInstance() {
        if (instance == null) {
            instance = new CookieStore();


        }
        return instance;
    }

    public String getCookie(final Context context, final String cookieName) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when nothing has been saved under this name.
        return settings.getString(cookieName, null);
    }

    public void saveCookie(final Context context, final String cookieName, List<HttpCookie> cookies) {
        String cookie = CasinoUtils.findCookie(cookieName, cookies);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes asynchronously; if findCookie yields null, putString with null removes
        // the key instead of storing a value.
        settings.edit().putString(cookieName, cookie).apply();
    }
}
