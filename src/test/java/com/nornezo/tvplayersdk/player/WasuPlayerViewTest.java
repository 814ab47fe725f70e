package com.nornezo.tvplayersdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nornezo.tvplayersdk.module.UserCenterModule;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlayerHost;
import standin.UrlCipher;
import support.Singletons;

@RunWith(RobolectricTestRunner.class)
public class WasuPlayerViewTest {
    static final String MEDIA = "http://media.example/movie.mp4";
    static final String AD = "http://media.example/ad1.mp4";

    PlayerHost host;
    Activity activity;
    WasuPlayerView view;
    Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        host = new PlayerHost(adXml("preroll.xml"));
        PlayerHost.addMedia(MEDIA, 20000);
        PlayerHost.addMedia(AD, 5000);
        activity = Robolectric.setupActivity(Activity.class);
        UserCenterModule.getInstance().init(activity);
        final int[] registered = {1};
        UserCenterModule.getInstance().registerDivice((error, message) -> registered[0] = error);
        PlayerHost.until(() -> registered[0] == 0, 5000);
        view = new WasuPlayerView(activity, new PlayerOption());
        activity.setContentView(view);
        view.addObserver(recorder);
        PlayerHost.giveSurface(view);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static Path adXml(String name) throws Exception {
        return Paths.get(WasuPlayerViewTest.class.getResource("/ads/" + name).toURI());
    }

    void play(String url) throws Exception {
        view.setVideoPath(UrlCipher.encrypt("1", "x|" + url),
                new UrlProperty().setResourceId("r1").setResourceName("Movie").setNodeId("n1")
                        .setAllowForwardAd(true));
        view.start();
        PlayerHost.until(() -> recorder.events.contains("start"), 10000);
    }

    List<String> requests(String prefix) {
        return host.http.requests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void playsThePreRollAdThenTheMedia() throws Exception {
        play(MEDIA);
        PlayerHost.advance(26000);

        // The single ad's start (3) is told at once, the break's begin (1) through the player's
        // handler, so it comes second.
        List<String> wanted = Arrays.asList("ad 3", "ad 1", "ad 4", "ad 2", "completion");
        List<String> seen = recorder.events.stream().filter(wanted::contains).collect(Collectors.toList());
        assertEquals(wanted, seen);
        assertTrue(requests("http://stat-prod.example/PlayV2").size() > 0);
        assertTrue(requests("http://stat-prod.example/VideoView").size() > 0);
        assertTrue(requests("http://ad.example/adevent").size() > 0);
    }
}
