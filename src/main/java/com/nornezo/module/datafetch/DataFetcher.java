/*
 * Singleton front end that turns GET and POST calls into HTTP requests and delivers each result
 * either as a parsed ObjectBase subclass or as a JSONObject. Every public overload funnels into
 * sendRequest, which builds the URL, wraps a response callback and hands the request to the
 * HttpManager singleton, whose queue is created by init. The callback branches on the result type
 * chosen by the overload, parses the body and passes the outcome to deliverObject or deliverJson.
 * Those notify the caller's listener and, when a positive message id was given, also post the
 * result through MessageDispatcher.
 */
package com.nornezo.module.datafetch;

import android.content.Context;

import com.nornezo.common.ErrorCode;
import com.nornezo.module.IModule;
import com.nornezo.module.http.HttpManager;
import com.nornezo.module.http.IDecryptInterface;
import com.nornezo.module.http.RequestParams;
import com.nornezo.module.log.LogManager;
import com.nornezo.module.msgqueue.MessageDispatcher;

import java.util.Map;

import org.json.JSONObject;

public class DataFetcher extends IModule {

    private final String tag = DataFetcher.class.getSimpleName();
    private static DataFetcher instance;

    /**
     * Result kinds for sendRequest's type argument: parse into an ObjectBase subclass or into a
     * JSONObject.
     */
    protected final static int TYPE_OBJECT = 1;
    protected final static int TYPE_JSON = 2;

    /**
     * Outside the package and subclasses, instances come only from getInstance.
     */
    protected DataFetcher() {
    }

    /**
     * The whole null check runs under the class lock, so concurrent first calls all get the same
     * object.
     */
    public static DataFetcher getInstance() {
        synchronized (DataFetcher.class) {
            if (instance == null) {
                instance = new DataFetcher();
            }

            return instance;
        }
    }

    /**
     * After the first call, later calls return early and ignore ctx; HttpManager.init likewise
     * returns early once its own flag is set.
     */
    public void init(Context ctx) {
        if (isInited()) {
            return;
        }

        setContext(ctx);
        MessageDispatcher.getInstance().init(ctx);
        HttpManager.getInstance().init(ctx);

        setInited(true);
    }

    /**
     * Only clears this module's flag; HttpManager keeps running, and a later init runs again but
     * HttpManager.init returns early because its own flag is still set.
     */
    @Override
    public void unInit() {
        super.unInit();
    }

    /**
     * GET with no query parameters, headers or body, and msgid -1 so nothing is dispatched; a null
     * decryptor makes the body decode as UTF-8.
     */
    public void fetchObject(String url,
                            Class<? extends ObjectBase> objclass,
                            DataFetchListener.ObjectListener listener, IDecryptInterface decryptor) {
        sendRequest(RequestParams.Method.GET, TYPE_OBJECT, url, null, null,
                null, objclass, listener, -1, decryptor);
    }

    public void fetchObject(String url,
                            Class<? extends ObjectBase> objclass, DataFetchListener.ObjectListener listener) {
        fetchObject(url, objclass, listener, null);
    }

    /**
     * GET whose body is parsed as a JSONObject; with msgid -1 only the listener hears the result.
     */
    public void fetchJson(String url,
                          final DataFetchListener.JsonListener listener, IDecryptInterface decryptor) {
        sendRequest(RequestParams.Method.GET, TYPE_JSON, url, null, null,
                null, null, listener, -1, decryptor);
    }

    public void fetchJson(String url,
                          final DataFetchListener.JsonListener listener) {
        fetchJson(url, listener, null);
    }

    /**
     * Query parameters are encoded onto the URL by HttpManager.buildUrl; a msgid above zero also
     * broadcasts the result.
     */
    public void fetchObject(String url, Map<String, String> queryparams,
                            Map<String, String> headers, Class<? extends ObjectBase> objclass,
                            int msgid, DataFetchListener.ObjectListener listener, IDecryptInterface decryptor) {
        sendRequest(RequestParams.Method.GET, TYPE_OBJECT, url, queryparams,
                headers, null, objclass, listener, msgid, decryptor);
    }

    public void fetchObject(String url, Map<String, String> queryparams,
                            Map<String, String> headers, Class<? extends ObjectBase> objclass,
                            int msgid, DataFetchListener.ObjectListener listener) {
        fetchObject(url, queryparams, headers, objclass, msgid, listener, null);
    }

    /**
     * body is sent as the raw request bytes; a Content-Type entry in headers sets its content
     * type.
     */
    public void postObject(String url, Map<String, String> queryparams,
                           Map<String, String> headers, byte[] body,
                           Class<? extends ObjectBase> objclass, int msgid,
                           DataFetchListener.ObjectListener listener, IDecryptInterface decryptor) {
        sendRequest(RequestParams.Method.POST, TYPE_OBJECT, url, queryparams,
                headers, body, objclass, listener, msgid, decryptor);
    }

    public void postObject(String url, Map<String, String> queryparams,
                           Map<String, String> headers, byte[] body,
                           Class<? extends ObjectBase> objclass, int msgid,
                           DataFetchListener.ObjectListener listener) {
        postObject(url, queryparams, headers, body, objclass, msgid, listener, null);
    }

    /**
     * JSON variant of the parameterised GET; only the decryptor may be left out by the overload
     * below.
     */
    public void fetchJson(String url, Map<String, String> queryparams,
                          Map<String, String> headers, int msgid,
                          DataFetchListener.JsonListener listener, IDecryptInterface decryptor) {
        sendRequest(RequestParams.Method.GET, TYPE_JSON, url, queryparams,
                headers, null, null, listener, msgid, decryptor);
    }

    public void fetchJson(String url, Map<String, String> queryparams,
                          Map<String, String> headers, int msgid,
                          DataFetchListener.JsonListener listener) {
        fetchJson(url, queryparams, headers, msgid, listener, null);
    }

    public void postJson(String url, Map<String, String> queryparams,
                         Map<String, String> headers, byte[] body, int msgid,
                         DataFetchListener.JsonListener listener, IDecryptInterface decryptor) {
        sendRequest(RequestParams.Method.POST, TYPE_JSON, url, queryparams,
                headers, body, null, listener, msgid, decryptor);
    }

    public void postJson(String url, Map<String, String> queryparams,
                         Map<String, String> headers, byte[] body, int msgid,
                         DataFetchListener.JsonListener listener) {
        postJson(url, queryparams, headers, body, msgid, listener, null);
    }

    /**
     * The listener is called first, then MessageDispatcher when msgid is positive; zero and
     * negative ids, such as the -1 of the short overloads, skip dispatch, and a null listener
     * skips the callback.
     */
    protected void deliverObject(int res, String err, ObjectBase ob,
                                 DataFetchListener.ObjectListener l, int msgid) {
        if (l != null) {
            l.onObjectGet(res, err, ob);
        }

        if (msgid > 0) {
            MessageDispatcher.getInstance().sendSerializable(msgid, res, err,
                    ob);
        }
    }

    /**
     * Same order and msgid rule as deliverObject, for JSON results.
     */
    protected void deliverJson(int res, String err, JSONObject json,
                               DataFetchListener.JsonListener l, int msgid) {
        if (l != null) {
            l.onJsonGet(res, err, json);
        }

        if (msgid > 0) {
            MessageDispatcher.getInstance().sendJson(msgid, res, err, json);
        }
    }

    /**
     * listener must match type, because the callback casts it to ObjectListener for TYPE_OBJECT
     * and to JsonListener for TYPE_JSON; objclass is read only for TYPE_OBJECT.
     */
    protected void sendRequest(int method, final int type, String urlBase,
                               Map<String, String> queryparams, Map<String, String> headers,
                               byte[] body, final Class<? extends ObjectBase> objclass,
                               final Object listener, final int msgid, IDecryptInterface decryptor) {
        // Null query parameters leave urlBase as it is.
        String url = HttpManager.buildUrl(urlBase, queryparams);

        RequestParams params = new RequestParams(method, url, headers, body,
                new RequestParams.RequestListener() {

                    // Returning true tells HttpManager the response was handled, so its shared
                    // fallback listener is not called.
                    @Override
                    public boolean onResponse(int errorcode,
                                              String response, int extra, Object data) {
                        if (type == TYPE_OBJECT) {
                            // A nonzero code is an HTTP status or a transport code from
                            // HttpManager, and response then holds the error message, which is
                            // passed on as err.
                            if (errorcode != 0) {
                                deliverObject(errorcode, response, null,
                                        (DataFetchListener.ObjectListener) listener, msgid);
                                return true;
                            }

                            try {
                                // Needs an accessible no-argument constructor; reflection failures
                                // land in the generic catch below.
                                ObjectBase ob = objclass.newInstance();

                                // The subclass parses the text and may throw DataFetchException to
                                // report its own code and message.
                                ob.createFromResponse(response);

                                deliverObject(
                                        errorcode,
                                        null,
                                        ob,
                                        (DataFetchListener.ObjectListener) listener,
                                        msgid);
                            } catch (DataFetchException e) {
                                deliverObject(e.errorCode, e.errorMessage, null,
                                        (DataFetchListener.ObjectListener) listener, msgid);
                            } catch (Exception e) {
                                LogManager
                                        .error(tag,
                                                "processHttpRequest exception, type: "
                                                        + objclass
                                                        + ";exception: "
                                                        + e.toString());
                                // Any other failure, including instantiation or a runtime error
                                // while parsing, is reported as ErrorCode.make(106, 1) with the
                                // exception text as the message.
                                deliverObject(ErrorCode.make(106, 1), e.toString(),
                                        null, (DataFetchListener.ObjectListener) listener, msgid);
                            }
                            return true;
                        } else if (type == TYPE_JSON) {
                            if (errorcode != 0) {
                                deliverJson(errorcode, response, null,
                                        (DataFetchListener.JsonListener) listener, msgid);
                                return true;
                            }

                            try {
                                // Throws JSONException when the body is not a JSON object, for
                                // example a top-level array.
                                JSONObject json = new JSONObject(response);

                                deliverJson(errorcode, null, json,
                                        (DataFetchListener.JsonListener) listener,
                                        msgid);
                            } catch (Exception e) {
                                LogManager
                                        .error(tag,
                                                "processHttpRequest exception, type: json; exception: "
                                                        + e.toString());
                                // JSON parse failures use ErrorCode.make(106, 3), distinct from
                                // the object path's (106, 1).
                                deliverJson(ErrorCode.make(106, 3), e.toString(), null,
                                        (DataFetchListener.JsonListener) listener, msgid);
                            }
                            return true;
                        }

                        // Unknown type: nothing is delivered, yet the response still counts as
                        // handled.
                        return true;
                    }
                });
        // A null decryptor makes HttpManager decode the body as UTF-8.
        params.setDecryptor(decryptor);
        // Returns at once; the callback runs later, on the main thread under Volley's default
        // delivery.
        HttpManager.getInstance().execute(params);
    }
}
