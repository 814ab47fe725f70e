/*
 * Plays a priced programme through PlayerFixture until the player shows DialogPay, a dialog
 * holding a WebView pay page, and then answers that page through its WR_Term JavaScript interface
 * or with key events. setUp prices r1 at 5.00 with mode 3, registers a ten-minute media and saves
 * the user key, token and phone that the pay address must carry. The recorder's limit events mark
 * the stretch played before payment and the lifted limit after it, while a refusal or a broken
 * page ends in wasuError -3.
 */
package com.nornezo.tvplayersdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.nornezo.tvplayersdk.module.UserCenterModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PlayerHost;

@RunWith(RobolectricTestRunner.class)
public class DialogPayTest extends PlayerFixture {
    static final int FIVE_MINUTES = 5 * 60 * 1000;

    DialogPay dialog;
    WebView page;

    @Before
    public void setUp() throws Exception {
        super.setUp();
        // Twice FIVE_MINUTES long, so playback can go on past the point where the pay dialog
        // appears.
        PlayerHost.addMedia(MEDIA, 2 * FIVE_MINUTES);
        host.auth.setPrice("r1", "5.00", 3);
        UserCenterModule.getInstance().saveValue("userKey", "u1");
        UserCenterModule.getInstance().saveValue("token", "t1");
        UserCenterModule.getInstance().saveValue("phone", "138");
    }

    /** Plays the priced program until the pay dialog shows its page. */
    void playUntilPay() throws Exception {
        // The latest dialog before playing, kept so that a new one can be told apart.
        Dialog before = ShadowDialog.getLatestDialog();
        play(MEDIA, false);
        assertTrue(recorder.events.contains("limit 1 5"));
        // Two seconds short of five minutes no new dialog shows; 3000 ms later, one second past
        // five minutes, the pay dialog does.
        PlayerHost.advance(FIVE_MINUTES - 2000);
        assertSame(before, ShadowDialog.getLatestDialog());
        PlayerHost.advance(3000);
        dialog = (DialogPay) ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        // The pay page is the WebView found in the dialog's decor view.
        page = PlayerHost.findWebView(dialog.getWindow().getDecorView());
    }

    /**
     * Calls the page's pay callback as the page's own script would, with a result of a success
     * flag and a message, then lets 1000 ms run.
     */
    void pageAnswers(String result) {
        ((DialogPay.JsImp) shadowOf(page).getJavascriptInterface("WR_Term")).callback_pay(result);
        PlayerHost.advance(1000);
    }

    @Test
    public void aPricedProgramPlaysOnOncePaid() throws Exception {
        playUntilPay();
        assertFalse(view.isPlaying());
        Uri pay = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // The pay address without its query, whose parameters are checked one by one below.
        assertEquals("http://itf.upm.example/wpay-interface/pay/pay_type_cs.jsp", pay.buildUpon().clearQuery().toString());
        assertEquals("r1", pay.getQueryParameter("resourceId"));
        assertEquals("Movie", pay.getQueryParameter("resourceName"));
        // The price parameter carries the mode 3 from setUp, not the 5.00 price.
        assertEquals("3", pay.getQueryParameter("price"));
        assertEquals("u1", pay.getQueryParameter("userKey"));
        assertEquals("t1", pay.getQueryParameter("token"));
        assertEquals("138", pay.getQueryParameter("phone"));
        assertNotNull(pay.getQueryParameter("tvId"));
        assertNotNull(pay.getQueryParameter("deviceId"));
        assertTrue(pay.getQueryParameter("cmsOrderKey").startsWith("YOUR_MANUFACTURER_ID"));

        // true,ok closes the dialog and lifts the limit to -1; playback resumes past the pause, so
        // 3 s later it is beyond five minutes.
        pageAnswers("true,ok");
        assertFalse(dialog.isShowing());
        assertTrue(recorder.events.contains("limit 2 -1"));
        PlayerHost.until(view::isPlaying, 5000);
        PlayerHost.advance(3000);
        assertTrue(view.getCurrentPosition() >= FIVE_MINUTES);
        assertTrue(view.isPlaying());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRefusedPaymentOrABrokenPageStopsPlayback() throws Exception {
        playUntilPay();
        // false,no ends playback with wasuError -3 and a stop.
        pageAnswers("false,no");
        assertTrue(recorder.events.contains("wasuError -3"));
        assertTrue(recorder.events.contains("stop"));
        assertFalse(view.isPlaying());

        // setUp runs again to get a second pay dialog in the same test.
        setUp();
        playUntilPay();
        // A load error on the page followed by BACK ends the same way, with wasuError -3.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "down", "http://itf.upm.example/");
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PlayerHost.advance(1000);
        assertTrue(recorder.events.contains("wasuError -3"));
        assertFalse(view.isPlaying());
    }

    @Test
    public void aSeekDuringTheOnlyPreRollAdStillLeadsToThePayPage() throws Exception {
        // This play call plays the pre-roll ad first; the seek to 1000 ms comes 2000 ms in, and
        // after 3000 ms plus five minutes plus 1000 ms more the pay dialog must still show.
        play(MEDIA);
        PlayerHost.advance(2000);
        view.seekTo(1000);
        PlayerHost.advance(3000 + FIVE_MINUTES + 1000);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof DialogPay && shown.isShowing());
    }

    @Test
    public void keysReachThePageAsJsKeyEvents() throws Exception {
        playUntilPay();
        // Each row pairs an Android key with the keyCode that the page must receive for it.
        int[][] table = {
            {KeyEvent.KEYCODE_VOLUME_UP, 101}, {KeyEvent.KEYCODE_VOLUME_DOWN, 102},
            {KeyEvent.KEYCODE_BACK, 340}, {KeyEvent.KEYCODE_DPAD_UP, 38},
            {KeyEvent.KEYCODE_DPAD_DOWN, 40}, {KeyEvent.KEYCODE_DPAD_LEFT, 37},
            {KeyEvent.KEYCODE_DPAD_RIGHT, 39}, {KeyEvent.KEYCODE_DPAD_CENTER, 13},
            {KeyEvent.KEYCODE_ENTER, 13}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 372},
            {KeyEvent.KEYCODE_MEDIA_REWIND, 372}, {KeyEvent.KEYCODE_MEDIA_NEXT, 373},
            {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 373},
        };
        for (int[] row : table) {
            // Every key, BACK included, is consumed and sent as a javascript: URL that sets
            // event.keyCode, which is why the dialog is still showing after the loop.
            assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, row[0])));
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
            assertTrue(shadowOf(page).getLastLoadedUrl().contains("event.keyCode = " + row[1] + ";"));
        }
        assertTrue(dialog.isShowing());
    }
}
