/*
 * Static helper only; codes stay distinct while the code part is 0 to 999.
 */
package com.nornezo.common;

/**
 * Error codes of the form module * 1000 + code, e.g. make(106, 3) is 106003.
 */
public final class ErrorCode {

    private ErrorCode() {
    }

    public static int make(int module, int code) {
        return module * 1000 + code;
    }
}
