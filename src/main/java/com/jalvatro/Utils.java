/*
 * Gathers static helpers for an Android app: runtime permission checks, date parsing and time
 * differences, choosing a log directory, splitting a stored user-info cookie into fields, reading
 * asset text, and converting between dp and px. The permission checks build one combined list of
 * permission names and test each name against the given Context. Date parsing goes through one
 * shared SimpleDateFormat whose time zone getMillisInDate resets on every call. The cookie helpers
 * read a pipe-delimited value from CookieStore, map its positions onto LgCuInf fields, and
 * getLGCUINFAsString turns four of those fields into a query-string fragment.
 */
package com.jalvatro;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import app.bridge.CookieStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class Utils {
    /**
     * Fallback zone for getMillisInDate when the caller passes a null or empty zone.
     */
    private static final String DEFAULT_TIME_ZONE = "GMT";
    private static final String TAG = Utils.class.getSimpleName();

    public static final Logger logger = Logger.getLogger(Utils.class);

    /**
     * Groups the permission names the app asks for; getAllPermissions joins the groups in the
     * order location, contacts, storage, telephone.
     */
    static class CasinoPermissions {
        static final String[] locationPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        static final String[] telephonePermissions = {
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
        };
        static final String[] contactsPermissions = {
                Manifest.permission.GET_ACCOUNTS
        };

        /**
         * Starts empty, so below Jelly Bean the storage group adds nothing to the combined list;
         * the static block replaces it on API 16 and above.
         */
        static String[] storagePermissions = new String[0];

        static {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                storagePermissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                };
            }
        }

        /**
         * Builds a new mutable list on each call; on API 16+ it holds 2 + 1 + 1 + 2 = 6 names.
         */
        public static List<String> getAllPermissions() {
            List<String> permissions = new ArrayList<>();
            permissions.addAll(Arrays.asList(locationPermissions));
            permissions.addAll(Arrays.asList(contactsPermissions));
            permissions.addAll(Arrays.asList(storagePermissions));
            permissions.addAll(Arrays.asList(telephonePermissions));
            return permissions;
        }

        /**
         * Returns true only when getPermissionNotGranted yields an empty array; a non-empty list
         * is re-checked name by name, and the first denial makes the result false.
         */
        public static boolean isAllPermissionGranted(Context context) {
            boolean result = false;
            List<String> permissionsList = null;
            try {
                // If getPermissionNotGranted returns null, Arrays.asList throws
                // NullPointerException, which is caught here, so the list stays null and the
                // method returns false.
                permissionsList = Arrays.asList(getPermissionNotGranted(context));
            } catch (Exception ignored) {
            }
            if (permissionsList != null) {
                if (permissionsList.size() == 0) {
                    result = true;
                } else if (!permissionsList.contains(null)) {
                    result = true;
                    for (String permission : permissionsList) {
                        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                            result = false;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Returns only the denied names, an empty array when everything is granted, and null when
         * the combined list is empty or holds a null entry.
         */
        public static String[] getPermissionNotGranted(Context context) {
            List<String> permissionsList = getAllPermissions();
            List<String> permissionsRejected = new ArrayList<>();

            if (permissionsList == null || permissionsList.size() == 0 || permissionsList.contains(null)) {
                return null;
            }

            for (String permission : permissionsList) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsRejected.add(permission);
                }
            }
            return permissionsRejected.toArray(new String[0]);
        }

        public static boolean isPermissionGranted(Context context, String permissionsName)
        {
            // Asks PackageManager about this app's own package name, not ContextCompat, so this
            // check works for any single permission name, including ones outside the combined
            // list.
            PackageManager pm = context.getPackageManager();
            int hasPerm = pm.checkPermission(permissionsName, context.getPackageName());
            return hasPerm == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Scans in list order, and the first cookie whose name matches exactly (case-sensitive) wins;
     * returns null when nothing matches, and a null list throws NullPointerException.
     */
    public static String getCookieValue(String name, List<HttpCookie> cookies) {
        for (HttpCookie cookie : cookies)
            if (cookie.getName().equals(name))
                return cookie.getValue();
        return null;
    }

    /**
     * Метод используется для перевода времени указанного в формате даты вида
     * "2015-12-16T0:1:40" из таймзоны, указанной в параметре timeZone ("GMT+4"
     * или "GMT-5"), в миллисекунды.
     *
     * @param date
     *            - дата, пример: "2015-12-16T0:1:40"
     * @param timeZone
     *            - таймзона, из которой нужно перевести дату
     * @return возвращает число миллисекунд
     * @throws ParseException
     */
    public static long getMillisInDate(String date, String timeZone) throws ParseException {
        // For example, "2015-12-16T0:1:40" with "GMT+4" is read as 4 hours ahead of GMT, so the
        // result is the instant 2015-12-15T20:01:40 in GMT.
        String timeZoneName = (timeZone == null || timeZone.equals("")) ?
                DEFAULT_TIME_ZONE : timeZone;
        // The formatter is shared by all callers, so the zone must be set here immediately before
        // parsing; it stays set until the next call.
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneName));
        // Throws ParseException when the start of the string does not fit the pattern.
        Date d = sdf.parse(date);
        Log.d("getMillisInDate", "\n\n\n date: " + date);
        Log.d("getMillisInDate", "date: " + d.getTime() + "\n\n");
        return d.getTime();
    }

    /**
     * Метод используется для нахождения разницы между двумя Date
     */
    public static long getDelay(Date d1, Date d2) {
        // Positive when d1 is later than d2; for example, d1 at 10,000 ms and d2 at 4,000 ms gives
        // 6,000.
        return d1.getTime() - d2.getTime();
    }

    /**
     * Single-letter fields accept unpadded numbers such as "0:1:40"; 'k' is hour-of-day counted
     * 1–24.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd'T'k:m:s");

    /**
     * Prefers a "casinoresorts" folder on external storage when it is mounted, creating the folder
     * if needed; if creation fails it only logs and still returns that File. Otherwise it falls
     * back to the app's internal files directory.
     */
    public static File getLogDirectory(Context context) {
        File logDirectory = null;
        String dirName = "casinoresorts";
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            logDirectory = new File(Environment.getExternalStorageDirectory(), dirName);
            if (!logDirectory.exists()) {
                if(!logDirectory.mkdirs()){
                    logger.error("Directory not created");
                }
            }
        }else{
            logDirectory = context.getFilesDir();
        }
        return logDirectory;
    }

    public static File getLogFile(Context context){
        // Only clears the loggers through CasinoApplication; callers always receive null, not a
        // File.
        CasinoApplication.clearAllLoggers();
        return null;
    }

    /**
     * Milliseconds from now until timeToAlarm; the value is negative once that moment has passed.
     */
    public static long getDelay(long timeToAlarm) {
        return timeToAlarm - System.currentTimeMillis();
    }

    /**
     * Every field stays null unless the cookie has a segment at that field's position.
     */
    public static class LgCuInf {
        public String customerState;
        public String customerGroup;
        public String customerGroupTier;
        public String bonusPlan;
        public String language;
        public String countryResidence;
        public String customerCurrency;
        public String operator;
        public String webSitePartner;
    }

    /**
     * Returns null when the stored cookie is null or empty; otherwise it fills fields by the
     * position of each segment.
     */
    public static LgCuInf getLGCUINF(Context context) {
        String savedCookieValue = CookieStore
                .getInstance().getCookie(
                        context, GameWebViewClient.CookieKeys.userInfoCookieName);
        LgCuInf result = null;
        if (TextUtils.isEmpty(savedCookieValue)) {
            result = null;
        } else {
            // The pipe is escaped because split takes a regex, and split drops trailing empty
            // segments; for example, "EUR|op|plan" fills only customerCurrency, operator and
            // bonusPlan.
            String[] array = savedCookieValue.split("\\|");
            result = new LgCuInf();
            for (int i = 0; i < array.length; i++) {
                String value = array[i];
                switch (i) {
                    case 0:
                        result.customerCurrency = value;
                        break;
                    case 1:
                        result.operator = value;
                        break;
                    case 2:
                        result.bonusPlan = value;
                        break;
                    case 3:
                        result.language = value;
                        break;
                    case 4:
                        result.countryResidence = value;
                        break;
                    case 5:
                        // Position 5 is read but not stored; it still counts toward the index, so
                        // the fields after it keep their positions.
                        break;
                    case 6:
                        result.customerState = value;
                        break;
                    case 7:
                        result.webSitePartner = value;
                        break;
                    case 8:
                        result.customerGroup = value;
                        break;
                    case 9:
                        result.customerGroupTier = value;
                        break;
                    default:
                        // Segments past position 9 are ignored.
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Each pair is prefixed with '&' and the order follows HashMap iteration, so it is not fixed;
     * a null field is written as "null", e.g. "&bonusPlan=null".
     */
    public static String getLGCUINFAsString(Context context) {
        String result;
        LgCuInf lgCuInf = getLGCUINF(context);
        if (lgCuInf == null) {
            result = null;
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("customerState", lgCuInf.customerState);
            map.put("customerGroup", lgCuInf.customerGroup);
            map.put("customerGroupTier", lgCuInf.customerGroupTier);
            map.put("bonusPlan", lgCuInf.bonusPlan);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey()).append("=").append(entry.getValue());
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Reports whether New York is on daylight saving time at d: true for a July date, false for a
     * January one.
     */
    public static boolean ifTimeInEST(Date d) {
        TimeZone tz = TimeZone.getTimeZone("America/New_York");
        return tz.inDaylightTime(d);
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab"; if opening or reading throws, it
     * returns whatever was read so far, an empty string when the open itself failed.
     */
    public static String readFromAssets(String name, Context context) {
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            fIn = context.getResources().getAssets()
                    .open(name, Context.MODE_WORLD_READABLE);
            isr = new InputStreamReader(fIn);
            input = new BufferedReader(isr);
            String line;
            while ((line = input.readLine()) != null) {
                returnString.append(line);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (isr != null)
                    isr.close();
                if (fIn != null)
                    fIn.close();
                if (input != null)
                    input.close();
            } catch (Exception e2) {
                e2.getMessage();
            }
        }
        return returnString.toString();
    }


    public static SharedPreferences getSharedPreferences(Context context) {
        // Uses the app's default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int dp2px(Context context, int dp) {
        // Multiplies by the display density and truncates; for example, 10 dp at density 2.75
        // gives 27.5, which becomes 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int px2dp(Context context, int px) {
        // Divides by the density and truncates; for example, 27 px at density 2.75 gives 9.8,
        // which becomes 9.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * True only when both getInstance calls return without throwing; any Exception from either
     * call gives false.
     */
    public static boolean isSchedulersAlready() {
        try {
            GeoCheckManager.getInstance();
            SessionDurationManager.getInstance();
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public static Drawable getDrawable(Context context, int resourceId) {
        // Lollipop and above use the theme-aware overload, and older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resourceId, context.getTheme());
        } else {
            return context.getResources().getDrawable(resourceId);
        }
    }
}
