/*
 * Mutable description of one HTTP request for HttpManager: method, URL, headers, body, timeout,
 * retry count, cache flag, tag, decryptor and result listener. Every constructor chains to the
 * first, which copies the header map; setters adjust the rest before the request is executed.
 */
package com.nornezo.module.http;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {

    /**
     * Initial per-try timeout in milliseconds and the number of retries after the first attempt,
     * both passed to Volley's DefaultRetryPolicy.
     */
    private final static int DEFAULT_TIMEOUT = 10000;
    private final static int DEFAULT_RETRY_COUNT = 2;

    /**
     * Returns true when the response is handled, so HttpManager skips its shared listener; error
     * is 0 on success.
     */
    public interface RequestListener {
        boolean onResponse(int error, String response, int extra, Object data);
    }

    /**
     * Values match Volley's Request.Method constants, since getMethod is handed straight to
     * Volley.
     */
    public interface Method {
        int DEPRECATED_GET_OR_POST = -1;
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int HEAD = 4;
        int OPTIONS = 5;
        int TRACE = 6;
        int PATCH = 7;
    }

    private int method = Method.GET;
    private String url;
    private RequestListener listener;
    private Map<String, String> headers;
    private int timeout = DEFAULT_TIMEOUT;
    private int retryCount = DEFAULT_RETRY_COUNT;
    /**
     * Volley's response cache is used unless turned off.
     */
    private boolean shouldCache = true;
    private byte[] body;
    private Object tag;
    private IDecryptInterface decryptor;

    /**
     * Copies headers so HttpManager's removal of Content-Type leaves the caller's map alone; null
     * stays null.
     */
    public RequestParams(String url, Map<String, String> headers,
                         RequestListener listener) {
        this.url = url;
        if (headers != null) {
            this.headers = new HashMap<String, String>(headers);
        } else {
            this.headers = null;
        }
        this.listener = listener;
    }

    public RequestParams(int method, String url,
                         Map<String, String> headers, RequestListener listener) {
        this(url, headers, listener);
        this.method = method;
    }

    public RequestParams(int method, String url,
                         Map<String, String> headers, byte[] body, RequestListener listener) {
        this(url, headers, listener);
        this.method = method;
        this.body = body;
    }

    /**
     * The tag lets HttpManager.cancel drop the request later.
     */
    public RequestParams(Object tag, int method, String url,
                         Map<String, String> headers, RequestListener listener) {
        this(method, url, headers, listener);
        this.tag = tag;
    }

    /**
     * Negative values restore the defaults, so (-1, 5) gives 10000 ms and 5 retries; zero is kept
     * as given.
     */
    public void setRetryPolicy(int timeoutMillis, int retryCount) {
        if (timeoutMillis < 0) {
            this.timeout = DEFAULT_TIMEOUT;
        } else {
            this.timeout = timeoutMillis;
        }

        if (retryCount < 0) {
            this.retryCount = DEFAULT_RETRY_COUNT;
        } else {
            this.retryCount = retryCount;
        }
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public RequestListener getListener() {
        return listener;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean shouldCache() {
        return shouldCache;
    }

    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public byte[] getBody() {
        return body;
    }

    public void setDecryptor(IDecryptInterface decryptor) {
        this.decryptor = decryptor;
    }

    public IDecryptInterface getDecryptor() {
        return decryptor;
    }
}
