/*
 * Returns the display size in pixels as a Rect at the origin, e.g. 1920 by 1080 gives Rect(0, 0,
 * 1920, 1080).
 */
package com.nornezo.crypto;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Screen measures from the display metrics.
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    public static Rect getScreenRect(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }
}
