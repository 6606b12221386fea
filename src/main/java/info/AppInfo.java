package info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import display.DefaultTitleProvider;

/**
 * The host app's name, version and build, read from the package manager.
 */
public class AppInfo implements DefaultTitleProvider {
    private final Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    /** The app's label. */
    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The app's version name, or "" when unknown. */
    public String getAppVersion() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The app's version code, or "" when unknown. */
    public String getAppBuild() {
        PackageInfo info = packageInfo();
        return info == null ? "" : Integer.toString(info.versionCode);
    }

    @Override
    public String getDefaultTitle() {
        return getAppName();
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
