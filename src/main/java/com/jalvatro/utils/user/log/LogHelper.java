package com.jalvatro.utils.user.log;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class LogHelper {

    public static File getLogFile(Context context){
        String groupName = getCurrentProcessName(context);

        String externalDirPath = Environment.getExternalStorageDirectory().toString();
        File dir = new File(externalDirPath + File.separator+"pro_resortscasino.log");
        boolean succ = false;
        if(!dir.exists()) {
            succ = dir.mkdirs();
        }
        Log.d("MKDIR", "Successed create dir : "+ succ +". dir " + dir);
        File file = new File(dir, groupName.replace(":", "."));
        return file;
    }

    /**
     * Returns the name of the process the current context is running in.
     * @param context A context
     * @return The process name, the pid if no process matches, or "noname" on error
     */
    private static String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : manager
                    .getRunningAppProcesses()) {
                if (processInfo.pid == pid)
                {
                    return processInfo.processName;
                }
            }
            return String.valueOf(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "noname";
    }


}
