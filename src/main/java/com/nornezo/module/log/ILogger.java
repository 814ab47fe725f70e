/*
 * Level-specific write methods plus setPath, which a file logger uses for its folder and the
 * logcat logger ignores.
 */
package com.nornezo.module.log;

/**
 * A log output that LogManager writes to, one method per level.
 */
public interface ILogger {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void setPath(String path);
}
