/*
 * Tests MessageDispatcher, whose messages are delivered through the main looper, so each send is
 * followed by idle() before got is checked. handler builds a registrant that records "name code ok
 * strData data" and returns a fixed handled flag. The tests cover per-code delivery, duplicate
 * registration, stopping once a message is handled, unregister and cancel, unregistering during
 * dispatch, weak holding and the sequence range.
 */
package com.nornezo.module.msgqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import support.Singletons;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {
    MessageDispatcher dispatcher;
    List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        dispatcher = MessageDispatcher.getInstance();
    }

    MsgHandler handler(String name, boolean handles) {
        return (code, ok, strData, data) -> {
            got.add(name + " " + code + " " + ok + " " + strData + " " + data);
            return handles;
        };
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesReachTheHandlersOfTheirCodeUntilOneTakesThem() throws Exception {
        MsgHandler passes = handler("passes", false);
        MsgHandler other = handler("other", false);
        dispatcher.register(3100, passes);
        // The same handler registered twice for 3100 is called only once, and the handler for 3200
        // never sees 3100.
        dispatcher.register(3100, passes);
        dispatcher.register(3200, other);
        dispatcher.send(3100, 1, "plain");
        idle();
        assertEquals(List.of("passes 3100 1 plain null"), got);

        got.clear();
        // The serializable and the JSON object arrive as data in send order; a null JSON arrives
        // as null.
        dispatcher.sendSerializable(3200, 0, "s", 42);
        dispatcher.sendJson(3200, 0, "j", new JSONObject().put("a", 1));
        dispatcher.sendJson(3200, 0, "none", null);
        idle();
        assertEquals(List.of("other 3200 0 s 42", "other 3200 0 j {\"a\":1}", "other 3200 0 none null"), got);

        got.clear();
        // Both handlers return true, so whichever is called first takes the message and the other
        // never sees it.
        MsgHandler takes1 = handler("takes", true);
        MsgHandler takes2 = handler("takes", true);
        dispatcher.register(3300, takes1);
        dispatcher.register(3300, takes2);
        dispatcher.send(3300, 0, "once");
        idle();
        assertEquals(1, got.size());
    }

    @Test
    public void unregisterAndCancelStopDelivery() {
        MsgHandler handler = handler("h", false);
        dispatcher.register(3100, handler);
        dispatcher.register(3200, handler);
        // One unregister removes the handler from every code it was registered for.
        dispatcher.unregister(handler);
        dispatcher.send(3100, 0, "a");
        dispatcher.send(3200, 0, "b");
        idle();
        assertTrue(got.isEmpty());

        dispatcher.register(3300, handler);
        dispatcher.send(3300, 0, "queued");
        // cancel drops the message already queued, and the later send reaches no one either, so
        // cancel also ends the code's registrations.
        dispatcher.cancel(3300);
        idle();
        dispatcher.send(3300, 0, "after");
        idle();
        assertTrue(got.isEmpty());
    }

    @Test
    public void handlersThatUnregisterInTheirCallbackLetTheOthersHaveTheMessage() {
        List<MsgHandler> handlers = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            handlers.add((code, ok, strData, data) -> {
                got.add(name);
                // Each handler unregisters itself during dispatch; all three still get the first
                // message and none gets the second.
                dispatcher.unregister(handlers.get(name.charAt(0) - 'a'));
                return false;
            });
            dispatcher.register(3100, handlers.get(handlers.size() - 1));
        }
        dispatcher.send(3100, 0, "once");
        idle();
        assertEquals(3, got.size());
        dispatcher.send(3100, 0, "again");
        idle();
        assertEquals(3, got.size());
    }

    @Test
    public void handlersAreHeldWeakly() {
        MsgHandler handler = handler("gone", false);
        WeakReference<MsgHandler> ref = new WeakReference<>(handler);
        dispatcher.register(3100, handler);
        // Dropping the only strong reference and forcing GC, up to 50 tries, clears the weak
        // reference, after which a message reaches no handler.
        handler = null;
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
        }
        assertNull(ref.get());
        dispatcher.send(3100, 0, "lost");
        idle();
        assertTrue(got.isEmpty());
    }

    @Test
    public void sequencesStayInTheirRange() {
        Set<Integer> seen = new HashSet<>();
        // 2500 calls yield exactly 1000 distinct values, all in [SEQ_START, SEQ_LIMIT), so the
        // sequence wraps around within a range of 1000.
        for (int i = 0; i < 2500; i++) {
            int sequence = dispatcher.nextSequence();
            assertTrue(sequence >= MessageCodes.SEQ_START && sequence < MessageCodes.SEQ_LIMIT);
            seen.add(sequence);
        }
        assertEquals(1000, seen.size());
    }
}
