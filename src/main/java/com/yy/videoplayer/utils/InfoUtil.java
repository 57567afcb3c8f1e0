package com.yy.videoplayer.utils;

import android.app.Application;
import android.content.pm.PackageInfo;

public class InfoUtil {

    /**
     * The running application's version name, or "" when it cannot be read. The library is handed
     * no Context, so the application is taken from the process's ActivityThread.
     */
    public static String getVersionName() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) {
                return "";
            }
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Throwable t) {
            YMFLog.error(null, "[Util    ]", "getVersionName exception:" + t.toString());
            return "";
        }
    }
}
