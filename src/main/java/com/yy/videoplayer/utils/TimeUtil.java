package com.yy.videoplayer.utils;

import android.os.SystemClock;

/**
 * Tick counts in milliseconds since boot.
 */
public class TimeUtil {

    public static long getTickCountLong() {
        return SystemClock.elapsedRealtime();
    }

    public static long getTickCount() {
        return getTickCountLong();
    }
}
