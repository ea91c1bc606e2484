/*
 * Static logging helpers under one fixed tag. Verbose and debug depend on the static Omotenashi
 * flag, read on each call, while info, warning and error always log.
 */
package jp.zenvanex.omotenashi.core;

import android.util.Log;

import java.util.Locale;

/**
 * SDK のログ出力。 v と d は {@link Omotenashi#isDebugLogEnabled()} の間だけ出力する。
 * 引数がない場合は書式化しないので、メッセージに % を含められる。
 */
public final class OmoteLog {
    private static final String TAG = "Omotenashi";

    private OmoteLog() {
    }

    public static void v(String format, Object... args) {
        // The flag is checked before formatting, so disabled debug logging never runs
        // String.format.
        if (Omotenashi.isDebugLogEnabled()) Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        if (Omotenashi.isDebugLogEnabled()) Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void printStackTrace(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }

    private static String format(String format, Object... args) {
        // Locale.ROOT keeps numbers and text formatted the same whatever the device language is.
        return (args == null || args.length == 0) ? format : String.format(Locale.ROOT, format, args);
    }
}
