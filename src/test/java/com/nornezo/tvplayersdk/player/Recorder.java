/*
 * Records, in order, the callbacks an app's IMediaListener receives as short strings in events, so
 * tests can wait on them and compare their order. Progress is kept out of that list and stored as
 * the last position and duration plus a call count; info and status callbacks are ignored.
 */
package com.nornezo.tvplayersdk.player;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** An app's IMediaListener that notes the callbacks it gets, and the last progress and how often it came; status aside. */
class Recorder implements IMediaListener {
    /**
     * Plain strings such as "ad 3" or "error 1"; tests filter this list and compare the order.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Overwritten on every onProgress call, so these hold only the latest report.
     */
    int position;
    int duration;
    /**
     * Never reset here; a test sets it to 0 itself before the window it measures.
     */
    int progressCalls;

    @Override public void onStart(MediaPlayer player) { events.add("start"); }
    @Override public void onPreparing(MediaPlayer player) { events.add("preparing"); }
    @Override public void onPrepareComplete(MediaPlayer player) { events.add("prepared"); }
    @Override public void onProgress(int current, int duration, int bufferPercent) {
        position = current;
        this.duration = duration;
        progressCalls++;
    }
    @Override public void onSeeking(MediaPlayer player) { events.add("seeking"); }
    @Override public void onSeekComplete(MediaPlayer player) { events.add("seekComplete"); }
    @Override public void onPause(MediaPlayer player) { events.add("pause"); }
    @Override public void onResume(MediaPlayer player) { events.add("resume"); }
    @Override public void onStop(MediaPlayer player) { events.add("stop"); }
    @Override public void onCompletion(MediaPlayer player) { events.add("completion"); }
    /**
     * Only what goes into the string; extra is dropped, so "error 1" matches any error whose what
     * is 1.
     */
    @Override public void onError(MediaPlayer player, int what, int extra) { events.add("error " + what); }
    @Override public void onWasuError(int errorType, String message) { events.add("wasuError " + errorType); }
    @Override public void onWasuPlayLimit(int limit, String reason) { events.add("limit " + limit + " " + reason); }
    /**
     * These two add nothing to events, so status changes never show up in order checks.
     */
    @Override public void onInfo(MediaPlayer player, int info, int extra) { }
    @Override public void onStatusChanged(MediaPlayer player, int status) { }
    @Override public void onAdStatusChanged(int status, int percentage) { events.add("ad " + status); }
}
