package com.velvetec.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Running processes and the apps that may mock locations.
 */
public class ProcessManager {

    /**
     * @return the names of the processes listed in /proc that this app can read
     */
    public static List<String> getRunningProcesses() {
        List<String> names = new ArrayList<>();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) {
            return names;
        }
        for (File dir : dirs) {
            if (!dir.getName().matches("\\d+")) {
                continue;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "cmdline")))) {
                String line = reader.readLine();
                String name = line == null ? "" : line.split("\u0000")[0].trim();
                if (!name.isEmpty() && !names.contains(name)) {
                    names.add(name);
                }
            } catch (IOException e) {
                // the process ended or can't be read
            }
        }
        return names;
    }

    /**
     * @return the packages of other installed apps that ask for ACCESS_MOCK_LOCATION
     */
    public static List<String> getAllowMockLocationApp(Context context) {
        List<String> apps = new ArrayList<>();
        if (context == null) {
            return apps;
        }
        PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.requestedPermissions != null && !info.packageName.equals(context.getPackageName())
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.ACCESS_MOCK_LOCATION)) {
                apps.add(info.packageName);
            }
        }
        return apps;
    }
}
