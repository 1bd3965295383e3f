/*
 * Thin wrapper over android.util.Log that formats a message with its arguments and appends the
 * stack trace of a trailing Throwable. Every instance writes under one fixed tag, which is "JZ"
 * unless given.
 */
package com.lormevio.accounting.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * Log with String.format-style arguments; a Throwable as the last argument is logged with its stack.
 */
public class Logger {
    private final String tag;

    public Logger() {
        this("JZ");
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    private void log(int priority, String msg, Object... args) {
        Throwable t = null;
        // Only the last argument is checked. The Throwable is removed before formatting so it does
        // not fill a format specifier: error("failed %d", 3, ex) formats with just 3 and then
        // appends ex's stack.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        // When no arguments are left, the message is logged as it stands, so a literal % in it is
        // never parsed as a format specifier.
        String text = args.length > 0 ? String.format(Locale.CHINA, msg, args) : msg;
        Log.println(priority, tag, t == null ? text : text + "\n" + Log.getStackTraceString(t));
    }
}
