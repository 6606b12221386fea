package info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device facts the push platform's payloads carry.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /** Always "android". */
    public String getPlatform() {
        return "android";
    }

    /** The time zone id, such as "Europe/Berlin". */
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /** The language code, such as "en". */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** When the app was first installed, in epoch milliseconds. */
    public long getAppInstallTime() throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
    }

    /** The device maker. */
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /** "tablet" for screens at least 600dp wide, else "phone". */
    public String getDeviceType() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    /** The device model. */
    public String getVersion() {
        return Build.MODEL;
    }

    /** The Android release, such as "14". */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
