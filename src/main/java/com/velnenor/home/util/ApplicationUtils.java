package com.velnenor.home.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.util.Log;

import java.util.List;

/**
 * Helpers about the application and its processes.
 */
public final class ApplicationUtils {

    private static final String TAG = "ApplicationUtils";

    private ApplicationUtils() {
    }

    /**
     * @return true if the calling process is the process the given service runs in, and that
     *         process is not the application's main process.
     */
    public static boolean isInServiceProcess(Context context,
            Class<? extends Service> serviceClass) {
        String serviceProcess;
        try {
            ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, serviceClass), 0);
            serviceProcess = serviceInfo.processName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Service not declared: " + serviceClass.getName());
            return false;
        }
        String mainProcess = context.getApplicationInfo().processName;
        if (serviceProcess == null || serviceProcess.equals(mainProcess)) {
            return false;
        }
        return serviceProcess.equals(getProcessName(context));
    }

    /**
     * @return The name of the calling process, or null if it is unknown.
     */
    private static String getProcessName(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
