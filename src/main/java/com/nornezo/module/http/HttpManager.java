/*
 * Singleton wrapper around a Volley request queue that runs requests described by RequestParams
 * and reports each outcome through a boolean-returning callback. execute wraps the parameters in a
 * ParamsRequest, which takes headers, body, content type, retry policy and cache flag from them,
 * decodes response bytes with the request's decryptor or as UTF-8, and maps failures to an integer
 * code. The request's own listener is called first; if it is null or returns false, the
 * manager-wide listener set by setListener is called too. init creates and starts the queue that
 * execute and cancel use.
 */
package com.nornezo.module.http;

import android.content.Context;

import com.nornezo.module.IModule;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpManager extends IModule {

    private final static String TAG = HttpManager.class.getSimpleName();

    private RequestQueue queue;
    private RequestParams.RequestListener listener;
    private static volatile HttpManager instance;

    /**
     * Volley request that holds its RequestParams until the final callback, after which params is
     * null and must not be read.
     */
    private class ParamsRequest extends Request<String> {

        private RequestParams params;
        private String contentType = null;

        /**
         * Moves Content-Type out of the header map, which is RequestParams' own copy, so it is
         * reported through getBodyContentType instead of as an ordinary header. With backoff
         * multiplier 1 each retry doubles the timeout: the defaults give tries of 10000, 20000 and
         * 40000 ms.
         */
        public ParamsRequest(RequestParams params) {
            this(params.getMethod(), params.getUrl(), null);

            this.params = params;

            if (params.getHeaders() != null
                    && params.getHeaders().containsKey("Content-Type")) {
                contentType = params.getHeaders().get("Content-Type");
                params.getHeaders().remove("Content-Type");
            }

            if (params.getTag() != null) {
                setTag(params.getTag());
            }

            setRetryPolicy(new DefaultRetryPolicy(params.getTimeout(),
                    params.getRetryCount(), 1f));
            setShouldCache(params.shouldCache());
        }

        /**
         * No Volley error listener is passed; failures go to the overridden deliverError.
         */
        private ParamsRequest(int method, String url,
                              Response.ErrorListener listener) {
            super(method, url, listener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Without header params, Volley's default empty header map is sent.
            if (params.getHeaders() == null) {
                return super.getHeaders();
            } else {
                return params.getHeaders();
            }
        }

        @Override
        public String getBodyContentType() {
            if (contentType != null) {
                return contentType;
            }

            return super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Without a body in params, Volley's default body is used.
            if (params.getBody() != null) {
                return params.getBody();
            } else {
                return super.getBody();
            }
        }

        @Override
        protected Response<String> parseNetworkResponse(
                NetworkResponse response) {
            try {
                String parsedString = null;
                // A decryptor receives the raw headers and bytes and returns the text itself;
                // otherwise the bytes decode as UTF-8, ignoring any charset in the headers.
                if (params.getDecryptor() != null) {
                    parsedString = params.getDecryptor().decrypt(response.headers, response.data);
                } else {
                    parsedString = new String(response.data, "utf-8");
                }

                // Cache headers from the response govern Volley's cache entry when shouldCache is
                // on.
                return Response.success(parsedString,
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Decode and decryptor failures become a ParseError with no networkResponse, which
                // deliverError turns into code 3 for UnsupportedEncodingException and 13
                // otherwise.
                return Response.error(new ParseError(
                        e));
            } catch (Exception e) {
                return Response.error(new ParseError(
                        e));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            // Success always reports code 0; a true return from the request's listener keeps the
            // shared listener from also seeing the response.
            boolean proceed = false;
            if (params.getListener() != null) {
                proceed = params.getListener().onResponse(0, response, 0, null);
            }

            if (!proceed && listener != null) {
                listener.onResponse(0, response, 0, null);
            }

            // Releases the parameters and their listener once the last response has been delivered.
            // A cache entry that needs a refresh is delivered first, and the refresh still reads them.
            if (getCacheEntry() == null || !getCacheEntry().refreshNeeded()) {
                params = null;
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            boolean proceed = false;
            // 13 covers failures without an HTTP response, such as timeouts; 3 marks a body that
            // could not be decoded; any HTTP response, for example 404, supplies its status code.
            int errorCode = 13;
            if (error.networkResponse == null) {
                if (error.getCause() != null
                        && error.getCause() instanceof UnsupportedEncodingException) {
                    errorCode = 3;
                }
            } else {
                errorCode = error.networkResponse.statusCode;
            }

            // error.getMessage() goes in the slot that carries the body text on success.
            if (params.getListener() != null) {
                proceed = params.getListener().onResponse(errorCode,
                        error.getMessage(), 0, null);
            }

            if (!proceed && listener != null) {
                listener.onResponse(errorCode, error.getMessage(), 0, null);
            }

            // An error is always the last delivery, so params is released unconditionally.
            params = null;
        }
    }

    /**
     * Double-checked locking; the volatile field makes the published instance fully visible to
     * other threads.
     */
    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }

        return instance;
    }

    /**
     * Repeat calls are ignored; builds Volley's default queue from the application context and
     * starts it.
     */
    public void init(Context ctx) {
        if (isInited()) {
            return;
        }

        setContext(ctx);
        queue = Volley.newRequestQueue(getContext());
        queue.start();

        setInited(true);
    }

    /**
     * stop halts the queue's threads; after this, init builds a new queue.
     */
    @Override
    public void unInit() {
        if (!isInited()) {
            return;
        }

        super.unInit();

        queue.stop();
    }

    /**
     * Adding to the queue returns at once; results arrive through the listeners.
     */
    public void execute(RequestParams params) {
        ParamsRequest request = new ParamsRequest(params);
        queue.add(request);
    }

    /**
     * Cancels every queued request whose tag equals tag, as set from RequestParams.getTag; Volley
     * delivers no callback for cancelled requests.
     */
    public void cancel(Object tag) {
        queue.cancelAll(tag);
    }

    /**
     * A '?' after position 0 means a query already exists, so pairs follow '&': "a?x=1" with {y=2}
     * gives "a?x=1&y=2&". Each pair is followed by '&', and an empty map leaves just the added '?'
     * or '&'.
     */
    public static String buildUrl(String url, Map<String, String> queryparams) {
        if (url != null && queryparams != null) {
            if (url.indexOf("?") > 0) {
                return url + "&" + encodeParams(queryparams, "utf-8");
            } else {
                return url + "?" + encodeParams(queryparams, "utf-8");
            }
        } else {
            return url;
        }
    }

    /**
     * Fallback for every request, called only when a request's own listener is null or returns
     * false.
     */
    public void setListener(RequestParams.RequestListener listener) {
        this.listener = listener;
    }

    protected HttpManager() {
    }

    /**
     * Keys and values are URL-encoded, so a null value throws from URLEncoder; an unsupported
     * charset yields an empty string.
     */
    private static String encodeParams(Map<String, String> params,
                                       String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(),
                        paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(),
                        paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            return "";
        }
    }
}
