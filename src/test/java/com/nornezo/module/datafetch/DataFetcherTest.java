/*
 * Exercises DataFetcher against a loopback HTTP server whose handler picks a reply by path:
 * /missing gives 404, /json a fixed object, /echo the request body, /stale a cacheable answer
 * numbered by request count, and any other path its own name. Listeners append code, message and
 * result to results, and await polls until enough have arrived, since fetches finish
 * asynchronously. The tests cover GET and POST with params, headers and a decryptor,
 * stale-while-revalidate caching, error codes, and delivery through MessageDispatcher by message
 * id.
 */
package com.nornezo.module.datafetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nornezo.common.ErrorCode;
import com.nornezo.module.msgqueue.MessageDispatcher;
import com.nornezo.module.msgqueue.MsgHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlayerHost;
import support.LoopbackServer;
import support.Singletons;

@RunWith(RobolectricTestRunner.class)
public class DataFetcherTest {
    /** Takes the text it is given, failing as the response says. */
    public static class Text extends ObjectBase {
        String text;

        @Override
        public void createFromResponse(String response) throws DataFetchException {
            // "refused" throws the fetcher's own exception with code 7; "broken" throws an
            // unchecked exception, which the fetcher turns into code 106001.
            if (response.equals("refused")) {
                throw new DataFetchException(7, "refused by the parser");
            }
            if (response.equals("broken")) {
                throw new IllegalStateException("broken");
            }
            text = response;
        }
    }

    LoopbackServer server;
    DataFetcher fetcher;
    List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // The handler returns an array of HTTP status and body text.
        server = new LoopbackServer((exchange, body) -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                return new Object[] {404, "not found"};
            }
            if (path.startsWith("/json")) {
                return new Object[] {200, "{\"a\":1}"};
            }
            if (path.startsWith("/echo")) {
                return new Object[] {200, body};
            }
            if (path.startsWith("/stale")) {
                // max-age=0 makes the cached answer stale at once, while stale-while-revalidate=60
                // still lets it be served for a minute as a refresh runs; server.count makes each
                // answer differ.
                exchange.getResponseHeaders().add("Cache-Control", "max-age=0, stale-while-revalidate=60");
                return new Object[] {200, "{\"a\":" + server.count() + "}"};
            }
            // Fallback echoes the path without its slash, e.g. /plain gives "plain" and /not-json
            // gives text that is not JSON.
            return new Object[] {200, path.substring(1)};
        });
        fetcher = DataFetcher.getInstance();
        fetcher.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void await(int count) {
        // Waits up to 10000 ms for at least count results.
        PlayerHost.until(() -> results.size() >= count, 10000);
    }

    DataFetchListener.ObjectListener objects() {
        return (code, message, obj) -> results.add(new Object[] {code, message, obj});
    }

    DataFetchListener.JsonListener json() {
        return (code, message, json) -> results.add(new Object[] {code, message, json});
    }

    @Test
    public void fetchesAndPostsWithParamsHeadersAndADecryptor() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("y", "2 3");
        // Extra params are appended to the existing query, each followed by "&", with the space
        // form-encoded as "+", giving "/json?x=1&y=2+3&". The -1 sits in the message-id slot that
        // the last test fills with 3101.
        fetcher.fetchJson(server.url("/json?x=1"), params, null, -1, json());
        await(1);
        assertEquals(0, results.get(0)[0]);
        assertEquals(1, ((JSONObject) results.get(0)[2]).getInt("a"));
        assertEquals("GET", server.seen.get(0).method);
        assertEquals("/json?x=1&y=2+3&", server.seen.get(0).uri);

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "t1");
        headers.put("Content-Type", "text/plain; charset=utf-8");
        // The decryptor reverses the response body before Text parses it, so the echoed "hello"
        // arrives as "olleh"; both caller headers are sent unchanged.
        fetcher.postObject(server.url("/echo"), params, headers, "hello".getBytes(StandardCharsets.UTF_8),
                Text.class, -1, objects(), (responseHeaders, body) -> new StringBuilder(new String(body)).reverse().toString());
        await(2);
        LoopbackServer.Seen post = server.seen.get(1);
        assertEquals("POST", post.method);
        assertEquals("/echo?y=2+3&", post.uri);
        assertEquals("t1", post.header);
        assertEquals("text/plain; charset=utf-8", post.contentType);
        assertEquals("hello", post.body);
        assertEquals(0, results.get(1)[0]);
        assertEquals("olleh", ((Text) results.get(1)[2]).text);
        // The fetcher adds nothing to the caller's header map.
        assertEquals(2, headers.size());

        fetcher.postJson(server.url("/echo"), null, null, "{\"b\":2}".getBytes(StandardCharsets.UTF_8), -1, json());
        await(3);
        fetcher.fetchObject(server.url("/plain"), Text.class, objects());
        await(4);
        assertEquals(2, ((JSONObject) results.get(2)[2]).getInt("b"));
        assertEquals("plain", ((Text) results.get(3)[2]).text);
    }

    @Test
    public void aStaleCachedAnswerIsDeliveredThenRefreshed() throws Exception {
        // The first fetch caches {"a":1}. The sleep lets it age past max-age 0; the second fetch
        // delivers that cached answer, then the refreshed {"a":2}, giving three results from two
        // server hits.
        fetcher.fetchJson(server.url("/stale"), json());
        await(1);
        Thread.sleep(10);
        fetcher.fetchJson(server.url("/stale"), json());
        await(3);
        assertEquals(2, server.count());
        assertEquals(1, ((JSONObject) results.get(1)[2]).getInt("a"));
        assertEquals(2, ((JSONObject) results.get(2)[2]).getInt("a"));
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        // Four failures map to codes: HTTP 404 passes through with a null result, an unparseable
        // JSON body gives 106003, the parser's own exception keeps code 7 and its message, and an
        // unchecked parser exception gives 106001 with its text in the message.
        fetcher.fetchJson(server.url("/missing"), json());
        await(1);
        fetcher.fetchJson(server.url("/not-json"), json());
        await(2);
        fetcher.fetchObject(server.url("/refused"), Text.class, objects());
        await(3);
        fetcher.fetchObject(server.url("/broken"), Text.class, objects());
        await(4);

        assertEquals(404, results.get(0)[0]);
        assertNull(results.get(0)[2]);
        assertEquals(ErrorCode.make(106, 3), results.get(1)[0]);
        assertEquals(106003, results.get(1)[0]);
        assertEquals(7, results.get(2)[0]);
        assertEquals("refused by the parser", results.get(2)[1]);
        assertEquals(ErrorCode.make(106, 1), results.get(3)[0]);
        assertTrue(((String) results.get(3)[1]).contains("broken"));
    }

    @Test
    public void aMessageIdAlsoReachesTheDispatcher() throws Exception {
        List<Object[]> messages = new ArrayList<>();
        MsgHandler handler = (code, ok, strData, data) -> messages.add(new Object[] {code, ok, data});
        MessageDispatcher.getInstance().register(3101, handler);
        MessageDispatcher.getInstance().register(3102, handler);
        // Both fetches carry a message id, but only the first has a listener, so results gets one
        // entry while the dispatcher gets two messages. Their order is not fixed, so the loop
        // checks each message by its code.
        fetcher.fetchObject(server.url("/plain"), null, null, Text.class, 3101, objects());
        fetcher.fetchJson(server.url("/json"), null, null, 3102, null);
        PlayerHost.until(() -> messages.size() >= 2, 10000);
        assertEquals(1, results.size());
        for (Object[] message : messages) {
            if ((Integer) message[0] == 3101) {
                assertEquals("plain", ((Text) message[2]).text);
            } else {
                assertEquals(1, ((JSONObject) message[2]).getInt("a"));
            }
        }
    }
}
