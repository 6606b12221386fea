package attribution;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stored AppsFlyer attribution state: the btag (af_sub4), whether it was applied to the main page,
 * the first start, and whether the first permission request is still pending.
 */
public class AFUtils {

    private static final String PREFS_AF_SUB4 = "com.resortscasino.pro.PREFS_AF_SUB4";
    private static final String PREFS_FIRST_START = "com.resortscasino.pro.PREFS_FIRST_START";
    private static final String PREFS_AF_BTAG_WAS_LOADED = "com.resortscasino.pro.PREFS_AF_BTAG_WAS_LOADED";
    private static final String PREFS_PERMISSION_CHECK_PENDING = "com.resortscasino.pro.PREFS_PERMISSION_CHECK_PENDING";

    /** @return the stored btag, or null */
    public static String getBtag(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_AF_SUB4, null);
    }

    /** Stores the btag that AppsFlyer's conversion data carried. */
    public static void saveBtag(Context context, String btag) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREFS_AF_SUB4, btag)
                .apply();
    }

    /** @return true until the first start is over */
    public static boolean isFirstStart(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_FIRST_START, true);
    }

    /** Marks the first start as over. */
    public static void saveFirstStart(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREFS_FIRST_START, false)
                .apply();
    }

    /** @return whether the btag was applied to the main page URL */
    public static boolean isBtagLoaded(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_AF_BTAG_WAS_LOADED, false);
    }

    /** Marks the btag as applied to the main page URL. */
    public static void onBtagApplied(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREFS_AF_BTAG_WAS_LOADED, true)
                .apply();
    }

    /** @return true on the first start while no btag was applied: the app waits for AppsFlyer then */
    public static boolean shouldWaitForAF(Context context) {
        return isFirstStart(context) && !isBtagLoaded(context);
    }

    /** The location permissions were granted and the app restarts: its first start is over. */
    public static void onPermissionsGranted(Context context) {
        saveFirstStart(context);
    }

    /** @return true until the answer to the first permission request arrived */
    public static boolean isPermissionCheckPending(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_PERMISSION_CHECK_PENDING, true);
    }

    /** Marks the answer to the permission request as arrived. */
    public static void clearPermissionCheckPending(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREFS_PERMISSION_CHECK_PENDING, false)
                .apply();
    }
}
