/*
 * The host's part for the SDK under Robolectric (not part of this SDK), shared by the tests and
 * the example: the auth service and the servers, the media that the fake MediaPlayer knows, the
 * view's surface, and the main looper's clock.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Each instance builds the auth service and the HTTP server once. The static helpers drive
 * Robolectric directly and need no instance.
 */
public class PlayerHost {
    public final AuthService auth;
    public final HttpStandIn http;

    public PlayerHost(Path adXml) throws IOException {
        auth = AuthService.install(RuntimeEnvironment.getApplication());
        http = new HttpStandIn(adXml);
    }

    /** Makes url playable by the fake MediaPlayer, durationMs long. */
    public static void addMedia(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Tells the view's surface callbacks that its surface exists, as a window would. */
    public static void giveSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1280, 720);
        }
    }

    /** The first WebView in view's tree, as a page that the host shows (the pay page). */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper for ms of its clock, a second at a time, giving the SDK's background
     * threads (HTTP, the media probe) a moment between steps.
     */
    public static void advance(long ms) {
        // With ms 2500 the loop idles the looper clock for 1000, 1000, then 500 ms, sleeping 20 ms
        // of real time after each step.
        for (long done = 0; done < ms; done += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, ms - done)));
            pause(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in 100 ms steps until done holds, at most ms of real time. */
    public static void until(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        http.stop();
    }
}
