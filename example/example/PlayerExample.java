/*
 * Runs one full playback under Robolectric, with PlayerHost playing the host side: an auth service
 * that quotes a price, HTTP servers for the ad XML and the media, a drawing surface and a clock
 * that moves only when advance is called. The app side initialises the user center, registers the
 * device, builds the player view, attaches a listener that prints every callback, hands the view
 * an encrypted URL and starts it. A loop then drives the session one second at a time and answers
 * each new pay dialog as unpaid. At the end it prints whether the view is still playing, the
 * recorded HTTP requests and the VideoTracker log lines.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;

import com.nornezo.tvplayersdk.module.UserCenterModule;
import com.nornezo.tvplayersdk.player.IMediaListener;
import com.nornezo.tvplayersdk.player.PlayerOption;
import com.nornezo.tvplayersdk.player.UrlProperty;
import com.nornezo.tvplayersdk.player.WasuPlayerView;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.PlayerHost;
import standin.UrlCipher;

/**
 * Plays one program as an app would, under Robolectric:
 * mvn test -Dtest=PlayerExample [-Dexample.media=URL] [-Dexample.length=MS] [-Dexample.adXml=FILE]
 * [-Dexample.price=N] [-Dexample.limit=N]. With a price above 0 the program stops for payment
 * after five minutes, and the pay page, a billing service, answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    /**
     * The ad clip's URL; it is registered below as 5000 ms of media so that an ad request for it
     * finds something to play.
     */
    static final String AD = "http://media.example/ad1.mp4";

    @Test
    public void play() throws Exception {
        String media = System.getProperty("example.media", "http://media.example/vod/movie.mp4");
        // Program length in milliseconds; Integer.getInteger falls back to 20000 when the property
        // is missing or is not a number.
        int length = Integer.getInteger("example.length", 20000);
        String adXml = System.getProperty("example.adXml", "example/preroll.xml");
        String price = System.getProperty("example.price", "0");
        // queryPrice's fourth value, which the player takes as the price to pay; the price by default.
        int limit = Integer.getInteger("example.limit", Integer.parseInt(price));

        // The host's part: the auth service, the servers, the media, the surface, the clock.
        PlayerHost host = new PlayerHost(Paths.get(adXml));
        // "r1" must match the resource id given to setVideoPath below, or the quoted price would
        // not apply to this program.
        host.auth.setPrice("r1", price, limit);
        PlayerHost.addMedia(media, length);
        PlayerHost.addMedia(AD, 5000);

        // The app's part.
        Activity activity = Robolectric.setupActivity(Activity.class);
        UserCenterModule.getInstance().init(activity);
        UserCenterModule.getInstance().registerDivice(
                (error, message) -> System.out.println("registerDivice: " + error + " " + message));
        // Lets one second of host time pass so the device registration can complete before the
        // player is built.
        PlayerHost.advance(1000);

        WasuPlayerView view = new WasuPlayerView(activity, new PlayerOption());
        // Setting the view as content attaches it to the activity's window before playback begins.
        activity.setContentView(view);
        IMediaListener listener = new Printer();
        // The observer is added before setVideoPath and start so the preparing and start callbacks
        // are printed too.
        view.addObserver(listener);
        PlayerHost.giveSurface(view);
        // The media URL is encrypted with UrlCipher, as the player decrypts play URLs before use;
        // the resource id ties playback to the price set above.
        view.setVideoPath(UrlCipher.encrypt("1", "x|" + media),
                new UrlProperty().setResourceId("r1").setResourceName("Example").setNodeId("n1")
                        .setAllowForwardAd(true));
        view.start();

        // Remembers whatever dialog was already showing so that only a dialog that appears later
        // is treated as the pay page; it may be null.
        Dialog before = ShadowDialog.getLatestDialog();
        // Runs for the program length plus 30 seconds, e.g. 20000 + 30000 = 50000 ms in 50 steps,
        // leaving room for the 5000 ms ad. A pay stop after five minutes appears only when
        // example.length is above 300000.
        for (int waited = 0; waited < length + 30000; waited += 1000) {
            PlayerHost.advance(1000);
            Dialog pay = ShadowDialog.getLatestDialog();
            // Identity comparison, so each dialog is answered once; isShowing skips a dialog that
            // has already been dismissed.
            if (pay != before && pay.isShowing()) {
                System.out.println("pay page: " + shadowOf(PlayerHost.findWebView(pay.getWindow().getDecorView())).getLastLoadedUrl());
                // Looks up the object the pay page registered under "WR_Term" in the dialog's web
                // view and calls its callback_pay with "false", as the page would on an unpaid
                // answer; setAccessible is needed when that object's class is not public.
                Object page = shadowOf(PlayerHost.findWebView(pay.getWindow().getDecorView())).getJavascriptInterface("WR_Term");
                Method callback = page.getClass().getMethod("callback_pay", String.class);
                callback.setAccessible(true);
                callback.invoke(page, "false");
                // Recording the answered dialog stops the next tick from answering it again.
                before = pay;
            }
        }

        System.out.println(view.isPlaying() ? "still playing" : "playback stopped");
        System.out.println("requests at the stand-in servers:");
        // Lists every request the host's HTTP servers received, in the order they arrived.
        host.http.requests().forEach(r -> System.out.println("  " + r));
        System.out.println("Gridsum reports:");
        ShadowLog.getLogsForTag("VideoTracker").forEach(l -> System.out.println("  " + l.msg));
        // Shuts down the host's services after everything has been printed.
        host.stop();
    }

    /** Prints each callback, progress once a second at most. */
    static class Printer implements IMediaListener {
        @Override public void onStart(MediaPlayer player) { System.out.println("onStart"); }
        @Override public void onPreparing(MediaPlayer player) { System.out.println("onPreparing"); }
        @Override public void onPrepareComplete(MediaPlayer player) { System.out.println("onPrepareComplete"); }
        @Override public void onSeeking(MediaPlayer player) { System.out.println("onSeeking"); }
        @Override public void onSeekComplete(MediaPlayer player) { System.out.println("onSeekComplete"); }
        @Override public void onProgress(int current, int duration, int bufferPercent) {
            System.out.println("onProgress " + current + "/" + duration);
        }
        @Override public void onPause(MediaPlayer player) { System.out.println("onPause"); }
        @Override public void onResume(MediaPlayer player) { System.out.println("onResume"); }
        @Override public void onStop(MediaPlayer player) { System.out.println("onStop"); }
        @Override public void onCompletion(MediaPlayer player) { System.out.println("onCompletion"); }
        @Override public void onError(MediaPlayer player, int errorCode, int extra) {
            System.out.println("onError " + errorCode + " " + extra);
        }
        @Override public void onInfo(MediaPlayer player, int infoCode, int extra) {
            System.out.println("onInfo " + infoCode + " " + extra);
        }
        @Override public void onStatusChanged(MediaPlayer player, int status) {
            System.out.println("onStatusChanged " + status);
        }
        @Override public void onAdStatusChanged(int status, int count) {
            System.out.println("onAdStatusChanged " + status + " " + count);
        }
        @Override public void onWasuError(int errorCode, String message) {
            System.out.println("onWasuError " + errorCode + " " + message);
        }
        @Override public void onWasuPlayLimit(int permission, String message) {
            System.out.println("onWasuPlayLimit " + permission + " " + message);
        }
    }
}
