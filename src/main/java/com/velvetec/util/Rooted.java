package com.velvetec.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Signs of a rooted device, of mock locations allowed, and of a BlueStacks emulator.
 */
public class Rooted {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};
    private static final String[] BLUESTACKS_PATHS = {"/mnt/windows/BstSharedFolder",
            "/data/app/com.bluestacks.home", "/data/data/com.bluestacks.home",
            "/sdcard/windows/BstSharedFolder"};

    /**
     * @return the root signs found: "test-keys", "su" (a su binary) and "superuser" (its app)
     */
    public static List<String> detectRooted() {
        List<String> methods = new ArrayList<>();
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            methods.add("test-keys");
        }
        if (!existing(SU_PATHS).isEmpty()) {
            methods.add("su");
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            methods.add("superuser");
        }
        return methods;
    }

    /**
     * @return true when the (pre-Marshmallow) mock-location setting is on
     */
    @SuppressWarnings("deprecation")
    public static boolean isAllowedMockLocation() {
        Context context = WeakContext.getContext();
        return context != null && !"0".equals(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION));
    }

    /**
     * @return the BlueStacks folders present (empty on other devices)
     */
    public static List<String> getIsBlueStacksEnvironment() {
        return existing(BLUESTACKS_PATHS);
    }

    private static List<String> existing(String[] paths) {
        List<String> found = new ArrayList<>();
        for (String path : paths) {
            if (new File(path).exists()) {
                found.add(path);
            }
        }
        return found;
    }
}
