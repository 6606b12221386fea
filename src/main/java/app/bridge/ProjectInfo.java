/*
 * Collects app and device details into a multi-line startup log string. The constructor reads this
 * package's PackageInfo once, and the version getters and getDebugInfo read from it. getDebugInfo
 * also adds the device name, fixed settings values and the name of the running Android API level.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.resortscasino.pro.R;

import java.lang.reflect.Field;

import timber.log.Timber;

public class ProjectInfo {
    private final Context     context;
    private PackageInfo packageInfo;

    public ProjectInfo(Context context) {
        this.context = context;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d("ProjectInfo throw NameNotFoundException, context = " + context + "\n error message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String capitalize(String s) {
        // Null or empty input gives an empty string; otherwise only the first character is
        // upper-cased, so "samsung" becomes "Samsung".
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

    private String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model        = Build.MODEL;
        // The prefix check is case-sensitive: manufacturer "Google" with model "Google Pixel"
        // gives "Google Pixel" from the model alone, while "google" with "Pixel" gives "Google
        // Pixel" by joining the two.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public int getVersionCode() {
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        Timber.e("versionCode not found");
        return -1;
    }

    public String getVersionName() {
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        Timber.e("versionName not found");
        return "";
    }

    public String getDebugInfo() {
        StringBuilder str = new StringBuilder();
        str.append("\n\n");
        str.append("==>>>>>>>> START APPLICATION <<<<<<<<== \n");
        str.append("device_model: ").append(getDeviceModel()).append(", \n");
        str.append("app_version: ").append(getVersionName()).append(", \n");
        str.append("version_code: ").append(getVersionCode()).append(", \n");
        // These entries and the analytics pairs below are literal values written into the log, not
        // read from any setting.
        str.append("GEO_CHECK_TIMEOUT: ").append(15L).append(", \n");
        str.append("DIALOG_SHOW_TIME_MILLIS: ").append(1800000L).append(", \n");
        str.append("CHECK_SESSION_DURATION: ").append(300000).append(", \n");
        str.append("BUILD_IDENTIFIER: ").append("PRO").append(", \n");
        str.append("KEEP_SCREEN_ON: ").append(context.getResources().getBoolean(R.bool.FLAG_KEEP_SCREEN_ON)).append(", \n");
        str.append("Tune analytics/subsequent: ").append(true).append("/").append(true).append(", \n");
        str.append("OL analytics: ").append(true).append("/").append(false).append(", \n");
        str.append("AppsFlyer analytics: ").append(true).append("/").append(true).append(", \n");

        // Reads every public constant of Build.VERSION_CODES by reflection and appends the name of
        // each one whose value equals the running SDK_INT.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            String                  name       = field.getName();
            int apiLevel;
            try {
                // The fields are static, so getInt ignores the object passed in.
                apiLevel = field.getInt(new Object());
                if (apiLevel == Build.VERSION.SDK_INT && name.length() >= 1) {
                    str.append("android: ").append(name).append(", sdk: ").append(apiLevel).append(".");
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return str.toString();
    }
}
