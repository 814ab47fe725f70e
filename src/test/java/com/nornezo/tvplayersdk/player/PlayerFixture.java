/*
 * Builds the shared world for the player tests in this package, in this order: it clears the SDK
 * singletons and starts a PlayerHost that serves a temp copy of an ad XML along with a 20 s media
 * clip and a 5 s ad clip. It then registers the device through UserCenterModule and waits for that
 * to succeed, and only then puts a WasuPlayerView with a Recorder observer into a Robolectric
 * Activity and gives it a surface. A test calls play() to start a program and reads recorder and
 * requests() to check what happened; tearDown stops the host and deletes the temp XML.
 */
package com.nornezo.tvplayersdk.player;

import android.app.Activity;

import com.nornezo.tvplayersdk.module.UserCenterModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.PlayerHost;
import standin.UrlCipher;
import support.Singletons;

/** A device registered with the auth stand-in, and a WasuPlayerView in an Activity with its surface. */
public abstract class PlayerFixture {
    /**
     * Registered with PlayerHost at 20000 ms, so tests count media time against a 20 s program.
     */
    static final String MEDIA = "http://media.example/vod/movie.mp4";
    /**
     * Registered at 5000 ms; the ad-length assertions expect exactly this value.
     */
    static final String AD = "http://media.example/ad1.mp4";

    /**
     * Kept across a second setUp call so that the earlier host can be stopped first.
     */
    PlayerHost host;
    Activity activity;
    WasuPlayerView view;
    Recorder recorder;
    /** A copy of the ad XML that the ad server answers, for a test to change. */
    Path served;

    @Before
    public void setUp() throws Exception {
        setUp("preroll.xml");
    }

    void setUp(String adXml) throws Exception {
        Singletons.reset();
        recorder = new Recorder();
        // Stops the host from the earlier setUp run; otherwise two hosts would be live at once.
        if (host != null) {
            host.stop();
        }
        // The host is given this copy, not the resource itself, so a test can overwrite it between
        // programs without touching the classpath file.
        served = Files.createTempFile("ads", ".xml");
        Files.copy(adXml(adXml), served, StandardCopyOption.REPLACE_EXISTING);
        host = new PlayerHost(served);
        PlayerHost.addMedia(MEDIA, 20000);
        PlayerHost.addMedia(AD, 5000);
        activity = Robolectric.setupActivity(Activity.class);
        UserCenterModule.getInstance().init(activity);
        // Starts at 1 so the wait below ends only once the callback reports error 0; any other
        // code leaves it waiting until the 5000 ms limit.
        final int[] registered = {1};
        UserCenterModule.getInstance().registerDivice((error, message) -> registered[0] = error);
        PlayerHost.until(() -> registered[0] == 0, 5000);
        // Created only after registration has finished.
        view = new WasuPlayerView(activity, new PlayerOption());
        activity.setContentView(view);
        // The observer is added before the surface is given, so the recorder sees every callback
        // from the first one on.
        view.addObserver(recorder);
        PlayerHost.giveSurface(view);
    }

    @After
    public void tearDown() {
        host.stop();
        served.toFile().delete();
    }

    /**
     * Resolves a file under /ads/ on the test classpath; a missing name makes getResource return
     * null and the call throw.
     */
    static Path adXml(String name) throws Exception {
        return Paths.get(PlayerFixture.class.getResource("/ads/" + name).toURI());
    }

    void play(String url) throws Exception {
        play(url, true);
    }

    /**
     * The URL is encrypted with key "1" after an "x|" prefix, the form setVideoPath accepts. The
     * tests that measure media timing from the first second pass false for ads.
     */
    void play(String url, boolean ads) throws Exception {
        view.setVideoPath(UrlCipher.encrypt("1", "x|" + url),
                new UrlProperty().setResourceId("r1").setResourceName("Movie").setNodeId("n1")
                        .setAllowForwardAd(ads));
        view.start();
        // Returns only once the recorder has logged "start", so the program has begun but may
        // still be preparing or in an ad.
        PlayerHost.until(() -> recorder.events.contains("start"), 10000);
    }

    /**
     * Filters every request the host has logged, for all programs since setUp, by prefix.
     */
    List<String> requests(String prefix) {
        return host.http.requests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }
}
