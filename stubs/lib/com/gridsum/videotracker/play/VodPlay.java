/*
 * Stand-in for Gridsum's play session (see VideoTracker): each report goes to android.util.Log,
 * tag VideoTracker, with the position and bitrate that it reads from the provider at that moment.
 */
package com.gridsum.videotracker.play;

import android.util.Log;

import com.gridsum.videotracker.VideoTracker;
import com.gridsum.videotracker.entity.VodMetaInfo;
import com.gridsum.videotracker.provider.IVodInfoProvider;

/**
 * Each report reads position, bitrate and frame rate from the provider at the moment it logs.
 */
public class VodPlay {
	private final IVodInfoProvider provider;

	public VodPlay(IVodInfoProvider provider) {
		this.provider = provider;
	}

	public void beginPerparing() {
		report("beginPerparing");
	}

	public void endPerparing(boolean success, VodMetaInfo metaInfo) {
		report("endPerparing success=" + success + " " + metaInfo);
	}

	public void onStateChanged(String state) {
		report("onStateChanged " + state);
	}

	public void endPlay(Boolean success) {
		report("endPlay success=" + success);
	}

	private void report(String what) {
		Log.i(VideoTracker.TAG, what + " position=" + provider.getPosition() + " bitrate="
				+ provider.getBitrate() + " fps=" + provider.getFramesPerSecond());
	}
}
