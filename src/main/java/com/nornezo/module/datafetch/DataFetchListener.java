/*
 * Groups DataFetcher's two callback types, one taking a parsed ObjectBase and one a raw
 * JSONObject; failures can carry HTTP status codes such as 404.
 */
package com.nornezo.module.datafetch;

import org.json.JSONObject;

/**
 * Receivers of DataFetcher's results. errCode 0 means success; otherwise errMsg tells why and the
 * result is null.
 */
public interface DataFetchListener {

    interface ObjectListener {
        void onObjectGet(int errCode, String errMsg, ObjectBase obj);
    }

    interface JsonListener {
        void onJsonGet(int errCode, String errMsg, JSONObject json);
    }
}
