/*
 * Wraps android.util.Log so that calls write only while the static DEBUG_MODE flag is true. Each
 * level (i, e, d, w, wtf) comes in three forms: a tag taken from the caller's stack frame, an
 * explicit tag, or the simple class name of a given object.
 */
package com.daltetra.mcmsdk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clase para modificar los logs de la aplicación, así en el terminal solo se escriben los logs cuando la aplicación esta compilando en DEBUG
 *
 */
public final class Log {
    /**
     * Starts false, so nothing is written until some code sets it; one assignment switches logging
     * for the whole process.
     */
    public static boolean DEBUG_MODE = false;

    private Log() {}

    public static void i(String text) {
        if (DEBUG_MODE)
            android.util.Log.i(getTag(), text);
    }

    public static void i(String tag, String text) {
        if (DEBUG_MODE)
            android.util.Log.i(tag, text);
    }

    public static void i(Object object, String text) {
        if (DEBUG_MODE)
            android.util.Log.i(object.getClass().getSimpleName(), text);
    }

    /**
     * The e and d forms prepend "" so a null message is logged as the text "null"; i, w and wtf
     * pass it unchanged.
     */
    public static void e(String text) {
        if (DEBUG_MODE)
            android.util.Log.e(getTag(), "" + text);
    }

    public static void e(String tag, String text) {
        if (DEBUG_MODE)
            android.util.Log.e(tag, "" + text);
    }

    public static void e(Object object, String text) {
        if (DEBUG_MODE)
            android.util.Log.e(object.getClass().getSimpleName(), "" + text);
    }

    public static void d(String text) {
        if (DEBUG_MODE)
            android.util.Log.d(getTag(), "" + text);
    }

    public static void d(String tag, String text) {
        if (DEBUG_MODE)
            android.util.Log.d(tag, "" + text);
    }

    public static void d(Object object, String text) {
        if (DEBUG_MODE)
            android.util.Log.d(object.getClass().getSimpleName(), "" + text);
    }

    public static void w(String text) {
        if (DEBUG_MODE)
            android.util.Log.w(getTag(), text);
    }

    public static void w(String tag, String text) {
        if (DEBUG_MODE)
            android.util.Log.w(tag, text);
    }

    public static void w(Object object, String text) {
        if (DEBUG_MODE)
            android.util.Log.w(object.getClass().getSimpleName(), text);
    }

    public static void wtf(String text) {
        if (DEBUG_MODE)
            android.util.Log.wtf(getTag(), text);
    }

    public static void wtf(String tag, String text) {
        if (DEBUG_MODE)
            android.util.Log.wtf(tag, text);
    }

    public static void wtf(Object object, String text) {
        if (DEBUG_MODE)
            android.util.Log.wtf(object.getClass().getSimpleName(), text);
    }

    private static String getTag() {
        // For a frame printed as com.a.Foo.run(Foo.java:12), group 1 is run and group 2 is Foo,
        // giving the tag Foo.run; if nothing matches, the tag stays empty.
        String regex = ".*\\.(.*?)\\((.*?)\\..*";
        // Index 4 assumes getTag is reached through exactly one level method; calling it from
        // another depth tags the wrong frame.
        String stacktrace = Thread.currentThread().getStackTrace()[4].toString();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(stacktrace);
        String tag = "";
        if (matcher.find())
            tag = matcher.group(2) + "." + matcher.group(1);
        return tag;
    }
}
