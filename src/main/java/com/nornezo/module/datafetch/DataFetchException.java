/*
 * Checked exception carrying a numeric error code and a message, which DataFetcher passes on to
 * listeners unchanged.
 */
package com.nornezo.module.datafetch;

public class DataFetchException extends Exception {

    public int errorCode;
    public String errorMessage;

    public DataFetchException(int code, String message) {
        super(message);
        errorCode = code;
        errorMessage = message;
    }
}
