package com.brivotia.gyb.utils.Glog;

import android.util.Log;

/**
 * App log: each line goes to logcat and to the hourly file that FileLogImpl writes. Level 1 is for
 * errors, level 2 ("colour" level) for the running detail.
 */
public class GLog {

    public static final int USR = 1;
    public static final int CLR = 2;

    private static final int LOG_LEVEL = CLR;

    public static boolean isColorLevel() {
        return LOG_LEVEL >= CLR;
    }

    public static void log(String tag, int level, String msg) {
        log(tag, level, msg, null);
    }

    public static void log(String tag, int level, String msg, Throwable tr) {
        if (level > LOG_LEVEL) {
            return;
        }
        if (level <= USR) {
            Log.e(tag, msg, tr);
        } else {
            Log.d(tag, msg, tr);
        }
        FileLogImpl.addLogItem(tag, level, msg, tr);
    }
}
