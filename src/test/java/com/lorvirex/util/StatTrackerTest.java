/*
 * Drives StatTracker through one video on Robolectric's clock and checks the counters it writes
 * into the VideoView.
 */
package com.lorvirex.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lorvirex.PlayV2;
import com.lorvirex.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// StatTracker instrumented, so that its clock is Robolectric's (the entities must not be).
@Config(instrumentedPackages = "com.lorvirex.util")
public class StatTrackerTest {

    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void playbackCountersComeFromTheEvents() {
        Context context = RuntimeEnvironment.getApplication();
        PlayV2 play = new PlayV2(context, null);
        VideoView vv = new VideoView(context, null);
        StatTracker tracker = StatTracker.getInstance();

        // Trace: NewVideo at 0, play 1000, cache 4000, play 4500, pause 6500, cache 7200, end
        // 7500. Play spans are 3000 + 2000 = 5000 and cache spans 500 + 300 = 800; both caches
        // follow the first play, so 2 stutters. The first 1000 ms counts toward neither.
        tracker.NewVideo(play, vv);
        advance(1000);
        tracker.OnPlay();
        advance(3000);
        tracker.OnCache();
        advance(500);
        tracker.OnPlay();
        advance(2000);
        tracker.OnPause();
        advance(700);
        tracker.OnCache();
        advance(300);
        tracker.endVideo();

        assertEquals("5000", vv.playTime);
        assertEquals("800", vv.cacheTime);
        assertEquals("2", vv.stutterCount);
        // endVideo stamps both entities with the same time.
        assertEquals(play.time, vv.time);
    }
}
