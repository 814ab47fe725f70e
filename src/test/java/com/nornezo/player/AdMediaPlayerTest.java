/*
 * Runs the ad player and the default player directly on Robolectric's ShadowMediaPlayer, which
 * plays only data sources registered with a MediaInfo, so setUp registers the 3000 ms clip under
 * MEDIA before each test. Each test moves playback time with PlayerHost.advance, or waits with
 * PlayerHost.until, before it asserts. The tests cover a file descriptor played to completion, the
 * default player reaching the playing state, and a player reset while buffering that then takes a
 * multisource address with an ad list file, prepares asynchronously and is released twice.
 */
package com.nornezo.player;

import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.PlayerHost;

/** The ad player used directly, as an app may use it. */
@RunWith(RobolectricTestRunner.class)
public class AdMediaPlayerTest {
    static final String MEDIA = "http://media.example/vod/movie.mp4";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A single MediaInfo of 3000 ms duration and 0 ms preparation delay, shared by every source
     * the tests register, so an event scheduled on it reaches all of them.
     */
    ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(3000, 0);

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), media);
    }

    @Test
    public void aFileDescriptorPlaysAsMediaToItsEnd() throws Exception {
        try (FileInputStream in = new FileInputStream(folder.newFile())) {
            // The descriptor needs its own registration, because the shadow knows only sources
            // added before setDataSource; the empty temporary file supplies a real FileDescriptor.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(in.getFD()), media);
            AdMediaPlayer player = new AdMediaPlayer();
            boolean[] completed = {false};
            player.setOnCompletionListener(mp -> completed[0] = true);
            player.setDataSource(in.getFD());
            player.prepare();
            player.start();
            PlayerHost.advance(1500);
            // 1500 ms into the 3000 ms clip, the check asks only for at least 1000 ms, and its
            // message carries the actual position.
            assertTrue("at " + player.getCurrentPosition(), player.getCurrentPosition() >= 1000);
            // Another 2000 ms makes 3500 ms in total, past the clip's end, so the completion
            // listener must have run.
            PlayerHost.advance(2000);
            assertTrue(completed[0]);
        }
    }

    @Test
    public void theDefaultPlayerPlays() throws Exception {
        WasuMediaPlayer player = new WasuMediaPlayer();
        player.setDataSource(MEDIA);
        player.prepare();
        player.start();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aResetPlayerPreparesAgainAndReleasesTwice() throws Exception {
        // Buffering starts 1000 ms in, so the reset at 1500 ms happens while the player is
        // buffering.
        media.scheduleInfoAtOffset(1000, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        AdMediaPlayer player = new AdMediaPlayer();
        player.setDataSource(MEDIA);
        player.prepare();
        player.start();
        PlayerHost.advance(1500);
        player.reset();

        File ads = folder.newFile();
        // An ad list with one slot at start time 0, whose only ad plays MEDIA with PlayTime 5 and
        // an empty lesstime.
        Files.write(ads.toPath(), ("<root><InfoList><Info><StartTime>0</StartTime><AdList><Ad><VerSRC>" + MEDIA
                + "</VerSRC><PlayTime>5</PlayTime><lesstime></lesstime></Ad></AdList></Info></InfoList></root>")
                .getBytes(StandardCharsets.UTF_8));
        boolean[] prepared = {false};
        player.setOnPreparedListener(mp -> prepared[0] = true);
        // The multisource address joins the main media and the ad list path, and the reset player
        // must accept it as a fresh source.
        player.setDataSource("multisource://mediaurl=" + MEDIA + ";advpath=" + ads.getPath());
        player.prepareAsync();
        // prepareAsync reports only through the listener, so the test waits up to 3000 ms for the
        // flag.
        PlayerHost.until(() -> prepared[0], 3000);
        assertTrue(prepared[0]);

        player.release();
        // A second release must not throw.
        player.release();
    }
}
