/*
 * Delegates to ErrorCode.make, e.g. getErrorCode(106, 1) yields 106001, the code DataFetcherTest
 * expects for a parser crash.
 */
package com.nornezo.error;

import com.nornezo.common.ErrorCode;

/**
 * The player's error codes, built as ErrorCode builds them.
 */
public final class WasuError {

    private WasuError() {
    }

    public static int getErrorCode(int module, int code) {
        return ErrorCode.make(module, code);
    }
}
