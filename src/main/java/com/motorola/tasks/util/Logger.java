/*
 * Logs an error message with its throwable, taking the throwable before the message.
 */
package com.motorola.tasks.util;

import android.util.Log;

public class Logger {

    public static void e(String tag, Throwable tr, String msg) {
        Log.e(tag, msg, tr);
    }
}
