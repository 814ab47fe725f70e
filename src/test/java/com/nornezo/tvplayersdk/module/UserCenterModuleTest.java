/*
 * Drives UserCenterModule against AuthService, a service bound in the Robolectric application,
 * while HttpStandIn records the outgoing HTTP requests. init must come before any call; a call
 * made while the service is still connecting is retried, and PlayerHost.advance moves the looper
 * clock so that retries and callbacks run. The tests cover device registration and the login
 * reports it sends, price queries, order plans and order status, and values the module keeps
 * through a service disconnect.
 */
package com.nornezo.tvplayersdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import app.player.data.LoginStatistics;

import com.nornezo.tvplayersdk.model.OrderPlan;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AuthService;
import standin.HttpStandIn;
import standin.PlayerHost;
import support.Singletons;

@RunWith(RobolectricTestRunner.class)
public class UserCenterModuleTest {
    AuthService auth;
    HttpStandIn http;
    UserCenterModule module;
    List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        auth = AuthService.install(RuntimeEnvironment.getApplication());
        http = new HttpStandIn(null);
        module = UserCenterModule.getInstance();
    }

    @After
    public void tearDown() {
        http.stop();
    }

    /**
     * Initialises, registers and advances 1000 ms, which is enough for the 500 ms retry of a
     * registration made while still connecting.
     */
    void registered() throws Exception {
        module.init(RuntimeEnvironment.getApplication());
        module.registerDivice((error, message) -> results.add("registered " + error));
        PlayerHost.advance(1000);
    }

    @Test
    public void registeringTheDeviceLogsItInAndReportsBothLogins() throws Exception {
        module.init(RuntimeEnvironment.getApplication());
        // Still connecting: the call is retried 500 ms later.
        module.registerDivice((error, message) -> results.add("registered " + error));
        assertFalse(module.isAuthed());
        // At 400 ms the retry has not run yet; by 1000 ms it has, and registration succeeded with
        // error 0.
        PlayerHost.advance(400);
        assertTrue(results.isEmpty());
        PlayerHost.advance(600);
        assertEquals(List.of("registered 0"), results);
        assertTrue(module.isAuthed());

        // The two login reports can arrive after the callback, so the test waits up to 5 s for
        // both.
        PlayerHost.until(() -> http.requests().size() >= 2, 5000);
        List<String> logins = new ArrayList<>();
        for (String request : http.requests()) {
            assertTrue(request, request.startsWith("http://stat-prod.example/LoginV2?"));
            // Keeps only the digit after loginResult= in each request; the reports come in the
            // order 0 then 1.
            logins.add(request.replaceAll(".*loginResult=(\\d).*", "$1"));
        }
        assertEquals(List.of("0", "1"), logins);
    }

    @Test(expected = IllegalStateException.class)
    public void callsBeforeInitAreRefused() throws Exception {
        // Without init the call throws IllegalStateException.
        module.registerDivice((error, message) -> results.add("registered " + error));
    }

    @Test
    public void thePriceIsAskedOnceTheDeviceIsLoggedIn() throws Exception {
        // The login statistics count from the device's start, which registerDivice marks.
        LoginStatistics.getInstance().deviceStart();
        // r1 is priced 5.00 with mode 3, the two values the price callback returns.
        auth.setPrice("r1", "5.00", 3);
        module.init(RuntimeEnvironment.getApplication());
        PlayerHost.advance(100);
        // 100 ms after init the device is still not authed, because nothing has registered it.
        assertFalse(module.isAuthed());
        // queryPrice logs the device in before it asks for the price, so within 100 ms isAuthed is
        // true and the callback holds the price.
        module.queryPrice("r1", "n1", 0, (error, message, price, mode) -> results.add(error + " " + price + " " + mode));
        PlayerHost.advance(100);
        assertTrue(module.isAuthed());
        assertEquals(List.of("0 5.00 3"), results);
    }

    @Test
    public void orderPlansAndOrderStatus() throws Exception {
        registered();
        // The saved userKey is what the plan reports as userId.
        module.saveValue("userKey", "U1");
        auth.addPlan(new JSONObject().put("planBizId", "p1").put("planName", "Month").put("price", 30));
        OrderPlan[] plan = new OrderPlan[1];
        module.queryOrderPlan((error, message, orderPlan) -> plan[0] = orderPlan);
        PlayerHost.advance(100);
        assertEquals("U1", plan[0].userId);
        assertEquals(1, plan[0].mPlanList.size());
        assertEquals("p1", plan[0].mPlanList.get(0).planBizId);
        assertEquals(30, plan[0].mPlanList.get(0).price);
        // OrderPlan, plan list included, must survive Java serialisation; writeObject throws
        // otherwise.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(plan[0]);

        auth.markPaid("o1");
        auth.markWaiting("o2");
        List<Integer> status = new ArrayList<>();
        // o1 is paid, o2 is waiting and o3 is unknown, and the three statuses come back in call
        // order.
        for (String order : new String[] {"o1", "o2", "o3"}) {
            module.queryProductOrderStatus(order, (error, message, orderStatus) -> status.add(orderStatus));
        }
        PlayerHost.advance(100);
        assertEquals(List.of(UserCenterModule.ORDER_PAY_OK, UserCenterModule.ORDER_PAY_WAITING,
                UserCenterModule.ORDER_PAY_NO), status);
    }

    @Test
    public void valuesAreKeptWhileTheServiceIsGone() throws Exception {
        registered();
        module.saveValue("phone", "138");
        assertEquals("138", module.getValue("phone"));
        // Only the module has bound, so the first bound connection is its own; disconnecting it
        // leaves the module with its local copy of values.
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(AuthService.COMPONENT);
        auth.saveValue("phone", "other");
        // A change made in the service after the disconnect is not seen.
        assertEquals("138", module.getValue("phone"));
        // A key that was never saved reads as an empty string, not null.
        assertEquals("", module.getValue("token"));
    }
}
