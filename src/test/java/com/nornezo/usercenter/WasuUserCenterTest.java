/*
 * Exercises WasuUserCenter, a page whose JavaScript objects are reached through Robolectric's
 * WebView shadow, and its WebViewClient driven directly. The tests cover the device and user data
 * exposed to the page, re-authentication on auth errors, the intents that page calls start,
 * history-based back navigation, page-load timeouts and the key-to-JavaScript mapping. setUp seeds
 * AuthService with device values that the page's objects read back.
 */
package com.nornezo.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nornezo.module.log.LogLevel;
import com.nornezo.module.log.LogManager;
import com.nornezo.tvplayersdk.module.UserCenterModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.AuthService;
import standin.PlayerHost;
import support.Singletons;

@RunWith(RobolectricTestRunner.class)
public class WasuUserCenterTest {
    AuthService auth;
    Activity activity;
    WasuUserCenter page;
    WebViewClient client;
    List<Integer> infos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // Logs go to logcat at VERBOSE, so ShadowLog captures the LoginStatistics lines that
        // logins() counts.
        LogManager.getInstance().initLogger(LogManager.LOGCAT_TYPE, LogLevel.VERBOSE, null);
        // The saved values are what getDeviceInfo and getTVID must echo.
        auth = AuthService.install(RuntimeEnvironment.getApplication());
        auth.saveValue("tvid", "TV1");
        auth.saveValue("deviceId", "D1");
        auth.saveValue("publicKey", "PK");
        auth.saveValue("encryptV", "2");
        auth.saveValue("mac", "00:11");
        activity = Robolectric.setupActivity(Activity.class);
        page = new WasuUserCenter(activity);
        activity.setContentView(page);
        // Only the message id is kept, in arrival order, for the page-event test.
        page.setOnUserCenterListener((id, message) -> infos.add(id));
        client = shadowOf(page).getWebViewClient();
        // Runs anything the page posted while it was being built.
        PlayerHost.advance(100);
    }

    /**
     * Returns the object the page registered under that JavaScript name.
     */
    Object js(String name) {
        return shadowOf(page).getJavascriptInterface(name);
    }

    String lastLoaded() {
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void theUserCenterKeepsTheDeviceAndTheUser() throws Exception {
        WR_UserCenter userCenter = (WR_UserCenter) js("WR_UserCenter");
        JSONObject device = new JSONObject(userCenter.getDeviceInfo());
        assertEquals("TV1", device.getString("tvId"));
        assertEquals("D1", device.getString("deviceId"));
        assertEquals("PK", device.getString("publicKey"));
        assertEquals("2", device.getString("encryptV"));
        assertEquals("00:11", device.getString("mac"));
        // siteId and sdkVersion are not seeded, so the page supplies them itself.
        assertEquals("240", device.getString("siteId"));
        assertEquals("1.2.0", device.getString("sdkVersion"));

        assertFalse(UserCenterModule.getInstance().isUserLogged());
        // Setting the user also stores userKey in AuthService and flips the module to logged in.
        userCenter.setUserInfo("{\"phone\":\"138\",\"token\":\"T\",\"userKey\":\"U\"}");
        JSONObject user = new JSONObject(userCenter.getUserInfo());
        assertEquals("138", user.getString("phone"));
        assertEquals("T", user.getString("token"));
        assertEquals("U", user.getString("userKey"));
        assertEquals("U", auth.getValue("userKey"));
        assertTrue(UserCenterModule.getInstance().isUserLogged());
    }

    /**
     * Each "enter load" line under the LoginStatistics tag counts as one device login run.
     */
    static long logins() {
        return ShadowLog.getLogsForTag("LoginStatistics").stream().filter(l -> l.msg.equals("enter load")).count();
    }

    @Test
    public void anAuthErrorAuthenticatesTheDeviceAgain() throws Exception {
        // A single registration gives the baseline count of 1.
        UserCenterModule.getInstance().registerDivice((error, message) -> { });
        PlayerHost.advance(1000);
        assertEquals(1, logins());
        WR_UserCenter userCenter = (WR_UserCenter) js("WR_UserCenter");
        // An error with code 2 is not handled, returns false and starts no login.
        assertFalse(userCenter.OnError(2, "other"));
        assertEquals(1, logins());
        // Code 1 is handled, returns true and runs one more login, so the count goes to 2.
        assertTrue(userCenter.OnError(1, "auth"));
        assertEquals(2, logins());

        userCenter.closePage();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLinksStartTheirIntents() throws Exception {
        WR wr = (WR) js("WR");
        wr.openDetail("wasu://detail?id=1");
        wr.openDetail("wasu://detail?id=2");
        // getNextStartedActivity removes what it returns, so the null after it means the second
        // openDetail call started nothing.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, detail.getAction());
        assertEquals("wasu://detail?id=1", detail.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((tv) js("tv")).openDetail("wasu://detail?id=3");
        assertEquals("wasu://detail?id=3", shadowOf(activity).getNextStartedActivity().getDataString());

        wr.openCollection();
        assertEquals("com.wasutv.action.opencollection", shadowOf(activity).getNextStartedActivity().getAction());
        wr.openHistory();
        assertEquals("com.wasutv.action.openhistory", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void startApkStartsTheActionOrThePackageWithExtras() {
        WR wr = (WR) js("WR");
        // With a non-empty actionName, the intent uses that action; the other keys become string
        // extras, and packageName is left out of them.
        wr.startApk("{\"actionName\":\"com.example.PLAY\",\"packageName\":\"com.example.app\",\"id\":\"7\"}");
        Intent byAction = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.PLAY", byAction.getAction());
        assertEquals("7", byAction.getStringExtra("id"));
        assertFalse(byAction.hasExtra("packageName"));

        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        // An empty actionName falls back to the package's launcher activity, so the package
        // manager must know a MAIN/LAUNCHER activity for it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        wr.startApk("{\"actionName\":\"\",\"packageName\":\"com.example.app\",\"from\":\"uc\"}");
        Intent byPackage = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, byPackage.getComponent());
        assertEquals("uc", byPackage.getStringExtra("from"));

        // Input that is not JSON starts nothing and leaves a log line under the WR tag.
        wr.startApk("not json");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowLog.getLogsForTag("WR").isEmpty());
    }

    @Test
    public void theTermObjectAnswersAndCloses() throws Exception {
        WR_Term term = (WR_Term) js("WR_Term");
        assertEquals("TV1", term.getTVID());
        assertEquals(String.valueOf(activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionName), term.getSoftAppVer());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), term.getSDKVersion());

        client.doUpdateVisitedHistory(page, "http://uc.example/a", false);
        client.doUpdateVisitedHistory(page, "http://uc.example/b", false);
        // History holds a then b, so going back loads a; the load is posted, hence the 100 ms
        // advance.
        term.goBack();
        PlayerHost.advance(100);
        assertEquals("http://uc.example/a", lastLoaded());

        term.goToHome();
        assertTrue(activity.isFinishing());
        Activity other = Robolectric.setupActivity(Activity.class);
        // closePage finishes the Activity this WR_Term was given, not the page's own Activity.
        new WR_Term(other, page).closePage();
        assertTrue(other.isFinishing());
    }

    @Test
    public void theTermObjectGoesBackOnTheViewsThread() throws Exception {
        Activity other = Robolectric.setupActivity(Activity.class);
        List<Thread> threads = new ArrayList<>();
        // Records the thread that goBack runs on, without navigating.
        WebView view = new WebView(other) {
            @Override
            public void goBack() {
                threads.add(Thread.currentThread());
            }
        };
        other.setContentView(view);
        // Called from a background thread, as a JavaScript bridge call would be; the result shows
        // the work is posted to the main looper and not run on the caller.
        Thread bridge = new Thread(() -> new WR_Term(other, view).goBack());
        bridge.start();
        bridge.join();
        PlayerHost.advance(100);
        assertEquals(List.of(Looper.getMainLooper().getThread()), threads);
    }

    @Test
    public void linksToAnotherSiteLeaveThePage() {
        page.loadUrl("http://uc.example/a");
        // A link on the same host is loaded in the page and returns true, and no intent is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://uc.example/b"));
        assertEquals("http://uc.example/b", lastLoaded());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link to another host is also consumed, but it goes to an ACTION_VIEW intent and the
        // page keeps b.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://other.example/c"));
        assertEquals("http://uc.example/b", lastLoaded());
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://other.example/c", link.getDataString());
    }

    @Test
    public void pageEventsReachTheListenerAndASlowPageTimesOut() {
        client.onPageStarted(page, "http://uc.example/a", null);
        client.onPageFinished(page, "http://uc.example/a");
        // A page that finishes in time gets no timeout, even after the limit has long passed.
        PlayerHost.advance(WasuUserCenter.WEB_LOAD_TIMEOUT + 1000);
        assertEquals(List.of(IUserCenterListener.PAGE_START, IUserCenterListener.PAGE_FINISH), infos);

        client.onPageStarted(page, "http://uc.example/b", null);
        // One second short of WEB_LOAD_TIMEOUT, the last message is still PAGE_START; two seconds
        // later the timeout has fired.
        PlayerHost.advance(WasuUserCenter.WEB_LOAD_TIMEOUT - 1000);
        assertEquals(IUserCenterListener.PAGE_START, (int) infos.get(infos.size() - 1));
        PlayerHost.advance(2000);
        assertEquals(IUserCenterListener.PAGE_LOAD_TIMEOUT, (int) infos.get(infos.size() - 1));
    }

    @Test
    public void goBackWalksItsOwnHistory() {
        client.doUpdateVisitedHistory(page, "http://uc.example/a", false);
        client.doUpdateVisitedHistory(page, "http://uc.example/b", false);
        // A repeat of the current URL is not stored again, so history is a, b, c and going back
        // from c loads b.
        client.doUpdateVisitedHistory(page, "http://uc.example/b", false);
        client.doUpdateVisitedHistory(page, "http://uc.example/c", false);
        page.goBack();
        assertEquals("http://uc.example/b", lastLoaded());
        // b is reported again after that back, and the page treats it as the current entry, so the
        // next back reaches a.
        client.doUpdateVisitedHistory(page, "http://uc.example/b", false);
        page.goBack();
        assertEquals("http://uc.example/a", lastLoaded());
    }

    @Test
    public void keysBecomeJsKeyEventsAndBackLeavesABrokenPage() {
        // Each row pairs an Android key code with the keyCode number the injected script must
        // carry.
        int[][] table = {
            {KeyEvent.KEYCODE_BACK, 340}, {KeyEvent.KEYCODE_DPAD_UP, 38}, {KeyEvent.KEYCODE_DPAD_DOWN, 40},
            {KeyEvent.KEYCODE_DPAD_LEFT, 37}, {KeyEvent.KEYCODE_DPAD_RIGHT, 39},
            {KeyEvent.KEYCODE_DPAD_CENTER, 13}, {KeyEvent.KEYCODE_ENTER, 13},
            {KeyEvent.KEYCODE_VOLUME_UP, 101}, {KeyEvent.KEYCODE_VOLUME_DOWN, 102},
            {KeyEvent.KEYCODE_MEDIA_NEXT, 373}, {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 373},
            {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 372}, {KeyEvent.KEYCODE_MEDIA_REWIND, 372},
        };
        for (int[] row : table) {
            assertTrue(page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, row[0])));
            assertTrue(lastLoaded().startsWith("javascript:"));
            assertTrue(lastLoaded().contains("event.keyCode = " + row[1] + ";"));
        }

        client.doUpdateVisitedHistory(page, "http://uc.example/a", false);
        client.doUpdateVisitedHistory(page, "http://uc.example/b", false);
        client.doUpdateVisitedHistory(page, "http://uc.example/c", false);
        // A load error on c sends the page back to b at once.
        client.onReceivedError(page, -2, "down", "http://uc.example/c");
        assertEquals("http://uc.example/b", lastLoaded());
        // Back on the error-recovered page still steps through history, from b to a, and consumes
        // the key.
        assertTrue(page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://uc.example/a", lastLoaded());
    }
}
