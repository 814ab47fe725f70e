/*
 * Tests ADModule's boot fetch, with the singletons reset and the module initialised for TV1 before
 * each test. Requests go either to HttpStandIn, which serves an ad XML resource, or through the
 * JVM http proxy properties to a LoopbackServer that answers every request with a fixed status and
 * body; tearDown clears those properties so they do not reach later tests. The fetch reports a
 * code through a callback that collects into results, and the tests wait for it with
 * PlayerHost.until.
 */
package com.nornezo.tvplayersdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nornezo.module.datafetch.DataFetcher;

import standin.HttpStandIn;
import standin.PlayerHost;
import support.LoopbackServer;
import support.Singletons;

@RunWith(RobolectricTestRunner.class)
public class ADModuleTest {
    ADModule module;
    List<Integer> results = new ArrayList<>();
    Map<String, String> params = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        DataFetcher.getInstance().init(RuntimeEnvironment.getApplication());
        module = ADModule.getInstance();
        module.initModule(RuntimeEnvironment.getApplication(), "TV1");
        params.put("programid", "r1");
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Runs one successful fetch against the given ad XML and returns whether the module hides ads;
     * setUp runs again so each call starts with a fresh module, which lets one test call this
     * twice.
     */
    boolean hiddenWith(String adXml) throws Exception {
        Singletons.reset();
        setUp();
        HttpStandIn http = new HttpStandIn(Paths.get(getClass().getResource("/ads/" + adXml).toURI()));
        module.fetchAdBoot("http://ad.example/page", params, (code, message) -> results.add(code));
        PlayerHost.until(() -> !results.isEmpty(), 10000);
        http.stop();
        // Code 0 means success, and removing it leaves results empty for the wait in the next
        // call.
        assertEquals(0, (int) results.remove(0));
        assertEquals(1, module.getVideoAd().getAds().size());
        return module.isAdHidden();
    }

    @Test
    public void anAdAtTheStartIsHidden() throws Exception {
        // An ad placed at the start hides ads and a mid-roll does not.
        assertTrue(hiddenWith("preroll.xml"));
        assertFalse(hiddenWith("midroll.xml"));
    }

    @Test
    public void bootDataWithoutAVideoAdAddressIsAnswered() throws Exception {
        // With the video-ad address cut out of the boot JSON the fetch answers code 3, the same
        // code AdBootData gives for an empty adUrls.
        String boot = HttpStandIn.bootJson().replace(HttpStandIn.AD_HOST + "/videoad;/?", "");
        LoopbackServer server = new LoopbackServer((exchange, body) -> new Object[] {200, boot});
        // Plain http requests go to the loopback server through the proxy properties, whatever
        // host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            module.fetchAdBoot("http://ad.example/page", params, (code, message) -> results.add(code));
            PlayerHost.until(() -> !results.isEmpty(), 10000);
            assertEquals(List.of(3), results);
        } finally {
            server.stop();
        }
    }

    @Test
    public void missingBootDataIsFetchedAgainTenTimesAtMost() throws Exception {
        // Every request fails with 500, so boot data never arrives and each getAdData call can ask
        // for it again.
        LoopbackServer server = new LoopbackServer((exchange, body) -> new Object[] {500, "down"});
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            assertNull(module.getAdData());
            // getAdData was already called once, but no request has gone out yet.
            assertEquals(0, server.count());
            module.fetchAdBoot("http://ad.example/page", params, (code, message) -> results.add(code));
            PlayerHost.until(() -> !results.isEmpty(), 20000);
            assertEquals(500, (int) results.get(0));
            // first is the number of requests one fetch made, and each refetch is expected to make
            // the same number.
            int first = server.count();
            // Twelve rounds, more than the ten-fetch limit, so the count below shows that the
            // refetches stop.
            for (int i = 0; i < 12; i++) {
                int before = server.count();
                assertNull(module.getAdData());
                // While data is missing, each getAdData call should start another fetch of first
                // requests.
                PlayerHost.until(() -> server.count() >= before + first, 3000);
                // Lets the answer reach the module, which then takes the next fetch.
                PlayerHost.until(() -> false, 300);
            }
            // The fetch itself and nine refetches: the call made before any fetch used one of the
            // ten attempts without a request.
            assertEquals(10 * first, server.count());
        } finally {
            server.stop();
        }
    }
}
