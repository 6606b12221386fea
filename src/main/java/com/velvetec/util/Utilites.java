package com.velvetec.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velvetec.location.WifiData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper methods for device, network, location and session data; see for
 * example the isNetworkConnected function which determines whether a data
 * network or carrier/cellular network is operational and available.
 *
 *
 * The isEqual() functions check whether two values (or the attributes of two
 * locations) differ by less than a small delta.
 */
public class Utilites {

    /**
     * Time of any retrieval of Location Data
     */
    public static long TIME_OF_RETRIEVAL = -1;

    /**
     * @var to keep the last error code occured
     */
    private int errorCode;

    /**
     * @var to storage OperatorApiKey
     */
    private static String OperatorApiKey = "";

    /**
     * @var to storage OperatorSecretKey
     */
    private static String OperatorSecretKey = "";

    /**
     * @var to storage Geolocation reason
     */
    private static String GeolocationReason = "";

    /**
     * @var to storage User Name
     */
    private static String UserName = "";

    /**
     * @var to storage User ID
     */
    private static String UserId = "";

    /**
     * @var to storage Transaction ID
     */
    private static String TransactionId = "";

    /**
     * @var to storage Fail reason
     */
    private static String FailReason = "";

    /**
     * @var to storage Client ID
     */
    private static String ClientId = "";

    /**
     * @const To storage cnst value of an hour in milliseconds
     */
    private static final float ONE_HOUR_MS = 60 * 60 * 1000;

    /**
     * @const To storage cnst value of an hour in minutes
     */
    private static final int ONE_HOUR_M = 60;

    /**
     * Tolerance used by the isEqual() functions
     */
    private static final double DELTA = 1E-3f;

    /**
     * Constructor of Utilites class
     */
    public Utilites() {
    }

    /**
     * Returns the device's current time zone
     *
     * @return String The device's current time zone
     */
    public String getDeviceTimeZone() {
        return getTimeZone();
    }

    /**
     * Returns a string indicating the version of Android that the device is running
     *
     * @return String the current Android OS Version that the device is running e.g.: "Android 5.1.1"
     * @see android.os.Build.VERSION#RELEASE
     */
    public String getOSVersion() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns the IMEI ID of the phone (for GSM phones)
     *
     * @return String
     */
    public String getImeiNumber() {
        TelephonyManager telephonyManager = (TelephonyManager)
                WeakContext.getSystemService(Context.TELEPHONY_SERVICE);
        String identifier = telephonyManager.getDeviceId();

        // The result is an empty string, never null, when the telephony service reports no device
        // id.
        if (identifier != null)
            identifier = identifier.toString();
        else {
            identifier = "";
            GCLogger.warn("Couldn't get the IMEI for a current device.");
        }

        return identifier;
    }

    /**
     * Retrieves the location info about Country, Region and City from the given Location.
     * Will perform the reverse geocoding to do so.
     *
     * @param location Represents the {@code Location} object
     * @return array of string values e.g: {   "country": "United States",
     * "region":  "California",
     * "city":    "Los Angeles"
     * }
     */
    public HashMap<String, String> getLocationInfo(Location location) {
        final HashMap<String, String> map = new HashMap<>();

        // Locale.US makes the geocoder return English place names whatever the device language.
        // location must not be null.
        Geocoder coder = new Geocoder(WeakContext.getContext(), Locale.US);
        List<Address> address = null;
        try {
            // Only the single best match is requested; an IOException leaves address null and the
            // map empty.
            address = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            GCLogger.excp("An exception occured while getting a LocationInfo. Details: {0}", e.getMessage());
        }

        if (address != null && address.size() > 0) {
            Address adr = address.get(0);
            // A value is null when the address lacks that field.
            map.put("country", adr.getCountryName());
            map.put("region", adr.getAdminArea());
            map.put("city", adr.getLocality());
        }

        return map;
    }

    /**
     * Converts an InputStream to a String
     *
     * @return String value the content of the stream, or null if the stream is null or can't be
     *         read to its end
     */
    public static String convertStreamToString(InputStream is) {
        if (is != null) {
            // Decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line;
            try {
                // readLine drops line terminators, so every line, including a last one without
                // any, ends in a single "\n" in the result; "\r\n" becomes "\n".
                while ((line = reader.readLine()) != null)
                    sb.append(line + "\n");
            } catch (IOException e) {
                GCLogger.excp("An exception occured while converting a stream to string. Details: {0}", e.getMessage());
                return null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    GCLogger.excp("An exception occured while converting a stream to string. Details: {0}", e.getMessage());
                }
            }
            return sb.toString();
        } else
            return null;
    }

    /**
     * Returns the OperatorApiKey
     *
     * @return String the OperatorApiKey
     */
    public String getOperatorAPIKey() {

        return OperatorApiKey;
    }

    /**
     * Sets the OperatorApiKey
     *
     * @param operatorAPIKey current Operator API Key
     * @return void
     */
    public void setOperatorAPIKey(String operatorAPIKey) {
        // The keys and session values are static fields, so setting them through any Utilites
        // instance changes them for every instance.
        this.OperatorApiKey = operatorAPIKey;
    }

    /**
     * Returns the OperatorSecretKey
     *
     * @return String the OperatorSecretKey
     */
    public String getOperatorSecretKey() {

        return OperatorSecretKey;
    }

    /**
     * Sets the GeolocationReason
     *
     * @param value reason of Geolocation
     */
    public void setGeolocationReason(String value) {

        this.GeolocationReason = value;
    }

    /**
     * Returns the GeolocationReason
     *
     * @return String reason of Geolocation
     */
    public String getGeolocationReason() {

        return GeolocationReason;
    }

    /**
     * Sets the OperatorSecretKey
     *
     * @param operatorSecretKey current Operator SecretKey
     * @return void
     */
    public void setOperatorSecretKey(String operatorSecretKey) {
        this.OperatorSecretKey = operatorSecretKey;
    }

    /**
     * Returns current Session ID; always empty.
     *
     * @return String the Session ID
     */
    public String getSessionID() {

        return "";
    }

    /**
     * Returns the User Name
     *
     * @return String the User Name
     */
    public String getUserName() {

        return UserName;
    }

    /**
     * Returns the User Id
     *
     * @return String the User Id
     */
    public String getUserID() {

        return UserId;
    }

    /**
     * Returns the Transaction Id
     *
     * @return String the Transaction Id
     */
    public String getTransactionId() {

        return TransactionId;
    }

    /**
     * Returns the Fail Reason
     *
     * @return String the Fail Reason
     */
    public String getFailReason() {

        return FailReason;
    }

    /**
     * Set the User Name
     *
     * @return void
     */
    public void setUserName(String userName) {

        this.UserName = userName;
    }

    /**
     * Set the Client  Id
     *
     * @return void
     */
    public void setClientId(String clientId) {

        this.ClientId = clientId;
    }

    /**
     * Returns the Client Id
     *
     * @return String the Client Id
     */
    public String getClientId() {

        return ClientId;
    }

    /**
     * Set the Transaction Id
     *
     * @return void
     */
    public void setTransactionId(String transactionId) {

        this.TransactionId = transactionId;
    }

    /**
     * Set the User Id
     *
     * @return void
     */
    public void setUserID(String userID) {

        this.UserId = userID;
    }

    /**
     * Save the ClientID and TransactionID fron an API Response in the SDK
     *
     * @return void
     */
    public void saveNecessaryResponseData(HashMap<String, String> responseData) {

        // A null or empty map leaves the stored values unchanged; a key missing from a non-empty
        // map stores null.
        if (responseData != null && responseData.size() > 0) {
            setClientId(responseData.get("client_id"));
            setTransactionId(responseData.get("gc_transaction"));
        }
    }

    /**
     * Sets the Fail Reason
     *
     * @return void
     */
    public void setFailReason(String failReason) {

        this.FailReason = failReason;
    }

    /**
     * Returns current code of error.
     *
     * @return int errorCode
     */
    public int getErrorCode() {

        return this.errorCode;
    }

    /**
     * Returns the device's current time zone
     *
     * @return String The device's current time zone
     */
    private String getTimeZone() {
        String utc;
        // ONE_HOUR_MS is a float, so the division keeps fractional hours: an offset of 19800000 ms
        // gives 5.5. getRawOffset excludes daylight saving time.
        final float raw_utc = TimeZone.getDefault().getRawOffset() / ONE_HOUR_MS;
        final int utc_hour = (int) raw_utc;
        // Minutes come from the fractional part of the magnitude, so 5.5 gives 30 and -3.5 gives
        // utc_hour -3 with 30 minutes.
        final int utc_min = (int) (ONE_HOUR_M * (Math.abs(raw_utc) - Math.abs(utc_hour)));
        if (raw_utc < 0) {
            // %03d counts the minus sign in its width, so -3 prints as "-03" and the result is
            // "UTC-03:30".
            utc = String.format(Locale.US, "UTC%03d:%02d", utc_hour, utc_min);
        } else {
            // Positive offsets get an explicit plus sign, e.g. "UTC+05:30".
            utc = String.format(Locale.US, "UTC+%02d:%02d", utc_hour, utc_min);
        }
        return utc;
    }

    /**
     * Get Device Name
     *
     * @return String the Device Model and Manufacturer
     */
    public String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // Avoids repeating the maker: manufacturer "maker" with model "maker Z2" gives "Maker Z2",
        // and with model "Z2" also gives "Maker Z2".
        if (model.startsWith(manufacturer)) {
            return this.capitalize(model);
        } else {
            return this.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Capitalize Brand and Model if start fo a phrase
     *
     * @return String the capitalized text
     */
    private String capitalize(String s) {
        // Null or empty input gives an empty string; only the first character is ever changed.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns whether a data network or carrier/cellular network is operational and available.
     *
     * @return boolean condition that same network is connected or not
     */
    public boolean isNetworkConnected() {
        boolean result = true;
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                WeakContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the presence of an active network is checked; its connection state is not read.
        if (connectivityManager.getActiveNetworkInfo() == null) {
            result = false;
        }
        return result;
    }

    /**
     * Get IP address from first non-localhost interface
     * The IP is separated by a period (e.g.: 192.168.54.10)
     *
     * @return String The current local IP-Address
     */
    public static String getLocalIpAddress() {
        // Returns the first non-loopback IPv4 address in the order the system lists interfaces,
        // skipping IPv6; null when none exists or the interfaces can't be read.
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr =
                        intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            GCLogger.excp("An exception occured while getting a Local IP-Address. Details: {0}", ex.getMessage());
        }
        return null;
    }

    /**
     * Return the Screen Resolution of Device
     *
     * @return Point the resolution saved into Point.X and Point.Y
     */
    public static Point getScreenResolution() {

        WindowManager wm = (WindowManager)
                WeakContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        // DisplayMetrics excludes system decorations; the branches below replace it with the full
        // display size where they succeed.
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int realWidth = metrics.widthPixels;
        int realHeight = metrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // getRawWidth and getRawHeight are reached through reflection; any failure keeps
                // the DisplayMetrics values.
                realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ex) {
                GCLogger.excp("An exception occured while getting a screen resolution (API >= 14, SDK_INT < 17). Details: {0}", ex.getMessage());
            }
        }

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                // On any failure the values set earlier stay in place.
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            } catch (Exception ex) {
                GCLogger.excp("An exception occured while getting a screen resolution (API >= 17). Details: {0}", ex.getMessage());
            }
        }

        return new Point(realWidth, realHeight);
    }

    /**
     * Return the list of all current running processes of a Device
     *
     * @return List of process names
     */
    public static List<String> getRunningProcesses() {

        List<String> processList = null;
        // From Marshmallow on, the process list always comes from ProcessManager.
        if (HWUtils.hasMarshmallow() == true) {
            processList = ProcessManager.getRunningProcesses();
        } else {
            ActivityManager manager = (ActivityManager)
                    WeakContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
            // With one entry or none, ProcessManager supplies the list instead.
            if (procList.size() > 1) {
                processList = new ArrayList<>();
                for (ActivityManager.RunningAppProcessInfo proc : procList) {
                    processList.add(proc.processName);
                }
            } else {
                processList = ProcessManager.getRunningProcesses();
            }
        }
        return processList;
    }

    /**
     * Checks if number of available Access Points is more or equal as the value (parameter)
     *
     * @param apsValue - number of APS which is need to proof.
     * @return true - number of available APS  >= apsValue
     */
    public static boolean isWifiAPSAvai(int apsValue) {

        WifiManager wifiManager = (WifiManager)
                WeakContext.getSystemService(Context.WIFI_SERVICE);
        boolean isAvai = false;

        if (wifiManager != null) {
            List<ScanResult> scanResult = wifiManager.getScanResults();
            // A null scan list counts as not available; an apsValue of zero or less is met by any
            // non-null list.
            isAvai = scanResult != null && scanResult.size() >= apsValue;
        }
        return isAvai;
    }

    /**
     * Extract wifi data from the scan results
     *
     * @return WifiData details about WiFi state, or null if there are no scan results
     */
    public static List<WifiData> getWifiData() {
        WifiManager wifiManager = (WifiManager)
                WeakContext.getSystemService(Context.WIFI_SERVICE);

        List<ScanResult> scanResult = wifiManager.getScanResults();
        // Stays null, not an empty list, when the scan returned no access points.
        List<WifiData> lst = null;

        if (scanResult != null && scanResult.size() != 0) {
            lst = new ArrayList();
            for (ScanResult result : scanResult) {
                // Integer.MAX_VALUE is what is passed when the age can't be computed below API 17.
                long ageMillis = Integer.MAX_VALUE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // ScanResult.timestamp is microseconds since boot, so dividing by 1000 puts it
                    // on the elapsedRealtime millisecond clock, and the value is the scan's age in
                    // milliseconds. E.g. 100000 ms now and a
                    // timestamp of 95000000 µs give 5000.
                    ageMillis = SystemClock.elapsedRealtime() - result.timestamp / 1000;
                }
                // Uppercasing with Locale.ENGLISH keeps the BSSID form independent of the device
                // locale.
                lst.add(new WifiData(result.BSSID.toUpperCase(Locale.ENGLISH),
                        result.level,
                        ageMillis,
                        Integer.MAX_VALUE,
                        Integer.MAX_VALUE,
                        result.frequency,
                        result.SSID));
            }
        }
        return lst;
    }

    /**
     * Get environment string from a Plugin
     *
     * @return environment or empty string
     */
    public static String tryToExtractEnvironment(Object plugin) {
        String envStr = "";
        try {
            Class<?> aClass = Class.forName(plugin.getClass().getName());

            // getDeclaredMethod finds only a method declared on the plugin's own class, not an
            // inherited one.
            Method getEnvPrivateMethod = aClass.getDeclaredMethod("getEnvironmentPrivate");
            getEnvPrivateMethod.setAccessible(true);

            envStr = (String) getEnvPrivateMethod.invoke(plugin);

            // Any result other than exactly "ane" is returned as an empty string, as is a null
            // plugin or any reflection failure.
            if ((envStr == null) || (!envStr.equals("ane"))) {
                envStr = "";
            }
        } catch (Exception ex) {
            GCLogger.excp("An exception occured while extracting environmet. Details: {0}", ex.getMessage());
        }
        return envStr;
    }

    /**
     * Encode byte array into a Base64 string
     *
     * @param data byte array
     * @param flag specifies hot to encode
     * @return the string with in Base64
     */
    @SuppressLint("NewApi")
    public static String encodeToBase64(byte[] data, int flag) {
        String out = "";
        try {
            byte[] encodedArray = Base64.encode(data, flag);
            // Base64 output is ASCII, so the default charset leaves it unchanged; any exception
            // gives an empty string.
            out = new String(encodedArray);
        } catch (Exception ex) {
            out = "";
        }
        return out;
    }

    /**
     * Dencode Base64 data into a string
     *
     * @param data byte array in Base64
     * @param flag specifies hot to decode
     * @return the decoded string
     */
    @SuppressLint("NewApi")
    public static String decodeFromBase64(byte[] data, int flag) {
        String out = "";
        try {
            byte[] decodedArray = Base64.decode(data, flag);
            // Decoded bytes are read with the platform default charset; malformed Base64 gives an
            // empty string instead of an exception.
            out = new String(decodedArray);
        } catch (Exception ex) {
            out = "";
        }
        return out;
    }

    /**
     * Returns the versionName of the Google Play services package, or "Unknow" when that package
     * isn't installed.
     */
    public static String getGooglePlayServicesVersion() {
        final Context ctx = WeakContext.getContext();

        PackageInfo info;
        String version = "Unknow";
        try {
            info = ctx.getPackageManager().getPackageInfo("com.google.android.gms", 0);

            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            GCLogger.excp("Coudln't get Google Play Services verison");
        }

        return version;
    }

    /**
     * Check if two values are equal within DELTA
     *
     * @param arg1 first value
     * @param arg2 second value
     * @return true if the values are equal else false
     */
    public static boolean isEqual(final double arg1, final double arg2) {
        // DELTA is 1E-3f widened to double, about 0.0010000000475, and the comparison is strict,
        // so 1.0 and 1.0009 are equal but 1.0 and 1.002 are not.
        return Math.abs(arg1 - arg2) < DELTA;
    }

    /**
     * The difference is computed in float and only then compared against DELTA.
     */
    public static boolean isEqual(final float arg1, final float arg2) {
        return Math.abs(arg1 - arg2) < DELTA;
    }

    /**
     * All four attributes must be within DELTA; latitude and longitude are in degrees, so 0.001
     * degrees of latitude is roughly 111 m. Both locations must be non-null.
     */
    public static boolean isEqual(Location arg1, Location arg2) {
        return isEqual(arg1.getAltitude(), arg2.getAltitude()) &&
                isEqual(arg1.getLatitude(), arg2.getLatitude()) &&
                isEqual(arg1.getLongitude(), arg2.getLongitude()) &&
                isEqual(arg1.getAccuracy(), arg2.getAccuracy());
    }

    /**
     * Returns the ANDROID_ID setting, or null when the context is no longer available.
     */
    public static String getDeviceUUID() {
        Context context = WeakContext.getContext();
        String android_id = null;
        if (context != null) {
            android_id =
                    Settings.Secure.getString(
                            context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return android_id;
    }

    /**
     * Only requests a scan; results are read later through getScanResults. False when the context
     * is gone or the request was refused.
     */
    public static boolean scanWifiAPS() {
        Context context = WeakContext.getContext();
        boolean result = false;
        if (context != null) {
            WifiManager wifiManager =
                    (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            result = wifiManager.startScan();
        }
        return result;
    }

    /**
     * False when the WiFi service is unavailable or WiFi is switched off.
     */
    public static boolean isWifiAvai() {
        WifiManager wifiManager = (WifiManager)
                WeakContext.getSystemService(Context.WIFI_SERVICE);
        return (wifiManager != null) && (wifiManager.isWifiEnabled() == true);
    }
}
