package com.nornezo.ipc;

import com.nornezo.ipc.AuthListener;
import com.nornezo.ipc.onQueryPriceListener;

// The auth service app's interface, bound through the action wasu.intent.action.auth.ipc.
interface AuthIpcService {
    void init(String siteId, String manufacturerId, String userManagerUrl, String portalUrl,
            String payUrl, String version);
    boolean isDeviceLogin();
    void deviceRegister(AuthListener listener);
    void deviceLogin(AuthListener listener);
    void queryPrice(String resourceId, String nodeId, int bitrate, onQueryPriceListener listener);
    void queryOrderPlan(AuthListener listener);
    void queryProductOrderStatus(String orderKey, AuthListener listener);
    String getValue(String key);
    void saveValue(String key, String value);
}
