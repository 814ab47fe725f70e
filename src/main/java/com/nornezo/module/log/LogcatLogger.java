/*
 * Forwards each level straight to android.util.Log with the same tag and message, so no filtering
 * happens here; LogManager applies the level threshold, as LogManagerTest shows when verbose is
 * dropped at DEBUG.
 */
package com.nornezo.module.log;

import android.util.Log;

/**
 * 日志输出类,输出到logcat。
 */
public class LogcatLogger implements ILogger {

    @Override
    public void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logcat has no path to keep, so any path, null included, is ignored.
     */
    @Override
    public void setPath(String path) {
    }
}
