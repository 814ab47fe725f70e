/*
 * Drives WasuPlayerView through pre-roll, mid-roll and multi-ad breaks, open failures, clips,
 * surface changes and the pause, resume, suspend and stop calls. It does this against
 * PlayerFixture's simulated host by advancing its clock and waiting on Recorder events. Tests that
 * need another ad layout call setUp with a different XML first; tests that fault the player
 * register ShadowMediaPlayer exceptions or media info before play().
 */
package com.nornezo.tvplayersdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.PlayerHost;

@RunWith(RobolectricTestRunner.class)
public class WasuPlayerViewTest extends PlayerFixture {

    @Test
    public void playsThePreRollAdThenTheMedia() throws Exception {
        play(MEDIA);
        // 5000 ms of ad, plus 20000 ms of media, plus 1000 ms of slack is enough for the whole
        // program to run to completion.
        PlayerHost.advance(26000);

        // The single ad's start (3) is told at once, the break's begin (1) through the player's
        // handler, so it comes second.
        List<String> wanted = Arrays.asList("ad 3", "ad 1", "ad 4", "ad 2", "completion");
        // Keeps the order of only the wanted events, so other events in between do not break the
        // comparison.
        List<String> seen = recorder.events.stream().filter(wanted::contains).collect(Collectors.toList());
        assertEquals(wanted, seen);
        // The reports leave on their own threads.
        PlayerHost.until(() -> requests("http://stat-prod.example/VideoView").size() > 0
                && requests("http://ad.example/adevent").size() > 0, 5000);
        assertTrue(requests("http://stat-prod.example/PlayV2").size() > 0);
        assertTrue(requests("http://stat-prod.example/VideoView").size() > 0);
        assertTrue(requests("http://ad.example/adevent").size() > 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUndecodableUrlIsRefused() {
        // The text does not decrypt to a playable path, and the view refuses it at once instead of
        // reporting through the listener.
        view.setVideoPath("0badc0de", new UrlProperty());
    }

    @Test
    public void aMidRollAdSwitchesInAndTheMediaResumesWhereItWas() throws Exception {
        setUp("midroll.xml");
        play(MEDIA);
        // Nine seconds into the program the break must not have begun yet.
        PlayerHost.advance(9000);
        assertFalse(recorder.events.contains("ad 1"));

        PlayerHost.until(() -> recorder.events.contains("ad 1"), 5000);
        assertEquals(5000, view.getCurrentADDuration());
        PlayerHost.until(() -> recorder.events.contains("ad 2"), 10000);
        PlayerHost.advance(1000);
        int position = view.getCurrentPosition();
        // Needing at least 10000 proves the media resumed near where it stopped for the break, not
        // from zero; the upper bound leaves room for the extra second and for scheduling.
        assertTrue("resumed at " + position, position >= 10000 && position < 12500);
    }

    @Test
    public void twoMidRollsPlayAsTwoBreaks() throws Exception {
        setUp("tworolls.xml");
        play(MEDIA);
        // 20000 ms of media plus two 5000 ms ads comes to 30000; the 45000 ms limit leaves slack.
        PlayerHost.until(() -> recorder.events.contains("completion"), 45000);
        assertEquals(Arrays.asList("ad 1", "ad 4", "ad 2", "ad 1", "ad 4", "ad 2"), recorder.events.stream()
                .filter(e -> e.equals("ad 1") || e.equals("ad 4") || e.equals("ad 2")).collect(Collectors.toList()));
    }

    @Test
    public void aClipThatCannotBeOpenedIsAnError() throws Exception {
        // Registered before play(), so opening the ad clip fails; the listener must still get
        // onError with what 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AD), new IOException("gone"));
        play(MEDIA);
        PlayerHost.until(() -> recorder.events.contains("error 1"), 5000);
        assertTrue(recorder.events.contains("error 1"));
    }

    @Test
    public void theMediaThatCannotBeOpenedAfterTheAdIsAnError() throws Exception {
        play(MEDIA);
        PlayerHost.until(() -> recorder.events.contains("ad 1"), 5000);
        // Registered only after the break has begun, so the ad opens normally and only the media
        // opened after it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA), new IOException("gone"));
        PlayerHost.until(() -> recorder.events.contains("error 1"), 10000);
        assertTrue(recorder.events.contains("error 1"));
    }

    @Test
    public void stoppingAfterAnErrorIsQuiet() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer the view creates, including ad players, so that
        // all of them can be made strict later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(20000, 0);
        // A 20000 ms clip that prepares at once and raises error what 1 two seconds into playback.
        media.scheduleErrorAtOffset(2000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), media);
        play(MEDIA, false);
        PlayerHost.until(() -> recorder.events.contains("error 1"), 5000);
        // A real player refuses a call that its state does not allow.
        players.forEach(p -> p.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // With ASSERT set, any call the errored player's state forbids would throw here.
        view.stopPlayback();
        // Exactly one error: stopping must not produce a second report.
        assertEquals(1, recorder.events.stream().filter(e -> e.startsWith("error")).count());
    }

    @Test
    public void afterABreakOfTwoAdsProgressComesOnceASecond() throws Exception {
        setUp("break.xml");
        play(MEDIA);
        PlayerHost.until(() -> recorder.events.contains("ad 2"), 20000);
        PlayerHost.advance(1000);
        // Counting starts a second after the break, so any progress from the ads is excluded.
        recorder.progressCalls = 0;
        PlayerHost.advance(5000);
        // Five seconds should give about five calls; 4 to 6 allows for timing, and more would mean
        // progress is sent more often than once a second.
        assertTrue("progress calls " + recorder.progressCalls, recorder.progressCalls >= 4 && recorder.progressCalls <= 6);
    }

    @Test
    public void aLaterProgramWithFewerAdsReportsItsAd() throws Exception {
        setUp("break.xml");
        play(MEDIA);
        PlayerHost.until(() -> recorder.events.contains("ad 2"), 20000);
        // The host reads served on each request, so the second program gets the single-ad XML.
        Files.copy(adXml("preroll.xml"), served, StandardCopyOption.REPLACE_EXISTING);
        recorder.events.clear();
        play(MEDIA);
        PlayerHost.until(() -> recorder.events.contains("ad 2"), 20000);
        PlayerHost.until(() -> requests("http://ad.example/adevent").size() > 1, 5000);
        // The host log is never cleared between the two programs, so this total covers both.
        assertEquals(2, requests("http://ad.example/adevent").size());
    }

    @Test
    public void theAdsLengthAndPositionAreKnownDuringTheAd() throws Exception {
        play(MEDIA);
        PlayerHost.advance(2000);
        // Two seconds into the 5000 ms pre-roll, the length is known and the position lies near
        // 2000, within ±500.
        assertEquals(5000, view.getCurrentADDuration());
        int position = view.getCurrentADPosition();
        assertTrue("ad position " + position, position >= 1500 && position <= 2500);
    }

    @Test
    public void seeksInsideAClipAddTheClipStart() throws Exception {
        play(MEDIA, false);
        view.setVideoClips(4000, 14000);
        PlayerHost.advance(1000);
        // Clip-relative: with the clip starting at 4000, seeking to 3000 lands at 7000, and the
        // extra 500 ms puts the position between 7000 and 8000.
        view.seekTo(3000);
        PlayerHost.advance(500);
        int position = view.getCurrentPosition();
        assertTrue("at " + position, position >= 7000 && position < 8000);
    }

    @Test
    public void aNewProgramReportsItsOwnLength() throws Exception {
        play(MEDIA, false);
        PlayerHost.advance(2000);
        String other = "http://media.example/vod/other.mp4";
        PlayerHost.addMedia(other, 42000);
        recorder.events.clear();
        play(other, false);
        PlayerHost.advance(2000);
        // Both the view and the last progress report must give the new 42000 ms, not the first
        // program's 20000.
        assertEquals(42000, view.getDuration());
        assertEquals(42000, recorder.duration);
    }

    @Test
    public void aNewSurfaceSizeKeepsThePlaceInAClip() throws Exception {
        view.setVideoClips(4000, 14000);
        play(MEDIA, false);
        PlayerHost.advance(3000);
        recorder.events.clear();
        // Giving the surface again counts as a size change in the middle of the clip; no seeking
        // event must follow.
        PlayerHost.giveSurface(view);
        PlayerHost.advance(500);
        assertFalse(recorder.events.contains("seeking"));
    }

    @Test
    public void resumeWhilePreparingPlaysOncePrepared() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A 2000 ms prepare delay, so the view is still preparing when play() returns.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(20000, 2000));
        play(MEDIA, false);
        assertTrue(view.isPreparing());
        // A real player refuses a call that its state does not allow.
        players.forEach(p -> p.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // Resuming while the player is preparing must neither call into it nor report a resume.
        view.resume(null);
        assertFalse(recorder.events.contains("resume"));
        PlayerHost.advance(3000);
        // Once prepare finishes within the 3000 ms, playback starts anyway.
        assertTrue(view.isPlaying());
    }

    @Test
    public void liveStopsAtTheClipsEnd() throws Exception {
        view.setPlayType(IMediaControl.PlayType.LIVE);
        view.setVideoClips(0, 5000);
        play(MEDIA, false);
        // Past the 5000 ms clip end, a live program reports stop, not completion.
        PlayerHost.advance(7000);
        assertTrue(recorder.events.contains("stop"));
        assertFalse(view.isPlaying());
        assertFalse(recorder.events.contains("completion"));
    }

    @Test
    public void pauseResumeSuspendAndStop() throws Exception {
        play(MEDIA, false);
        PlayerHost.advance(3000);
        assertTrue(view.isPlaying());

        view.pause();
        assertFalse(view.isPlaying());
        PlayerHost.advance(2000);
        int paused = view.getCurrentPosition();
        // The position frozen near 3000 shows that pausing held it while the clock moved 2000 ms.
        assertTrue("paused at " + paused, paused >= 2500 && paused <= 3500);

        view.resume(null);
        assertTrue(view.isPlaying());
        PlayerHost.advance(2000);

        // Playback is near 5000 here (3000 before the pause and 2000 after the resume). Suspend
        // drops the position to 0, and the next resume must return to that spot, which the
        // 4000–6000 window checks.
        view.suspend();
        assertFalse(view.isPlaying());
        assertEquals(0, view.getCurrentPosition());
        view.resume(null);
        PlayerHost.until(view::isPlaying, 5000);
        int resumed = view.getCurrentPosition();
        assertTrue("resumed at " + resumed, resumed >= 4000 && resumed <= 6000);

        view.stopPlayback();
        assertFalse(view.isPlaying());
        // The resume after suspend adds no second "resume", so only one of each appears, in this
        // order.
        assertEquals(Arrays.asList("pause", "resume", "stop"), recorder.events.stream()
                .filter(e -> e.equals("pause") || e.equals("resume") || e.equals("stop"))
                .collect(Collectors.toList()));
    }
}
