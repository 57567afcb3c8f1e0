package com.yy.videoplayer.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The library's log: each line is tagged with the module and led by the caller's simple class
 * name. The message is formatted only when arguments are given, since many messages already
 * carry '%' (URL-encoded maps).
 */
public class YMFLog {

    public static void info(Object who, String module, String fmt, Object... args) {
        Log.i(module, message(who, fmt, args));
    }

    public static void warn(Object who, String module, String fmt, Object... args) {
        Log.w(module, message(who, fmt, args));
    }

    public static void error(Object who, String module, String fmt, Object... args) {
        Log.e(module, message(who, fmt, args));
    }

    public static void debug(Object who, String module, String fmt, Object... args) {
        Log.d(module, message(who, fmt, args));
    }

    public static String stackTraceOf(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static String message(Object who, String fmt, Object... args) {
        String text = (args == null || args.length == 0) ? fmt : String.format(fmt, args);
        return "[" + nameOf(who) + "] " + text;
    }

    private static String nameOf(Object who) {
        if (who == null) {
            return "null";
        }
        if (who instanceof String) {
            return (String) who;
        }
        String name = who.getClass().getSimpleName();
        // Anonymous and local classes have no simple name: use the enclosing class's.
        return name.isEmpty() ? who.getClass().getName().replaceAll(".*\\.", "") : name;
    }
}
