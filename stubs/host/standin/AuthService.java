/*
 * Stand-in for the auth service app (not part of this SDK) that the SDK binds through the action
 * wasu.intent.action.auth.ipc. Used by the tests and the example under Robolectric: install() puts
 * it into the package manager and answers bindService with it. Values saved through saveValue are
 * kept; prices, order plans and payments are only what the caller sets.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.nornezo.ipc.AuthIpcService;
import com.nornezo.ipc.AuthListener;
import com.nornezo.ipc.onQueryPriceListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps in memory all that the tests set up and hands it back through the binder calls; each call
 * that takes a listener answers it with code 0 before returning, so the result is already there
 * when the SDK's call comes back.
 */
public class AuthService extends AuthIpcService.Stub {
    public static final String ACTION = "wasu.intent.action.auth.ipc";
    public static final ComponentName COMPONENT =
            new ComponentName("com.example.auth", "com.example.auth.AuthService");

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Object[]> prices = new HashMap<>();
    private final JSONArray plans = new JSONArray();
    private final Set<String> paidOrders = new HashSet<>();
    private final Set<String> waitingOrders = new HashSet<>();
    /**
     * Only deviceLogin sets this flag, and deviceRegister leaves it false.
     */
    private boolean deviceLogin = false;

    /** Makes the service resolvable and bindable for the action in this application. */
    public static AuthService install(Application app) {
        AuthService service = new AuthService();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(COMPONENT), COMPONENT, service);
        return service;
    }

    public void setPrice(String resourceId, String price, int limitDay) {
        prices.put(resourceId, new Object[] {price, limitDay});
    }

    public void addPlan(JSONObject plan) {
        plans.put(plan);
    }

    public void markPaid(String orderKey) {
        paidOrders.add(orderKey);
    }

    public void markWaiting(String orderKey) {
        waitingOrders.add(orderKey);
    }

    @Override
    public void init(String siteId, String manufacturerId, String userManagerUrl, String portalUrl,
            String payUrl, String version) {
    }

    @Override
    public boolean isDeviceLogin() {
        return deviceLogin;
    }

    @Override
    public void deviceRegister(AuthListener listener) throws RemoteException {
        listener.result(0, null, 0, 0);
    }

    @Override
    public void deviceLogin(AuthListener listener) throws RemoteException {
        deviceLogin = true;
        listener.result(0, null, 0, 0);
    }

    @Override
    public void queryPrice(String resourceId, String nodeId, int bitrate, onQueryPriceListener listener)
            throws RemoteException {
        Object[] price = prices.containsKey(resourceId) ? prices.get(resourceId) : new Object[] {"0", 0};
        listener.onPriceResult(0, null, (String) price[0], (Integer) price[1]);
    }

    @Override
    public void queryOrderPlan(AuthListener listener) throws RemoteException {
        try {
            listener.result(0, new JSONObject().put("subscribes", plans).toString(), 0, 0);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** place 0 is paid, 212 waiting for the payment, 1 neither. */
    @Override
    public void queryProductOrderStatus(String orderKey, AuthListener listener) throws RemoteException {
        listener.result(0, null, paidOrders.contains(orderKey) ? 0 : waitingOrders.contains(orderKey) ? 212 : 1, 0);
    }

    @Override
    public String getValue(String key) {
        return values.containsKey(key) ? values.get(key) : "";
    }

    @Override
    public void saveValue(String key, String value) {
        values.put(key, value);
    }
}
