/*
 * Stand-in for Gridsum's video tracker, an analytics service that can't be had here. Each report
 * goes to android.util.Log, tag VideoTracker, with the values it was handed.
 */
package com.gridsum.videotracker;

import android.content.Context;
import android.util.Log;

import com.gridsum.videotracker.entity.VideoInfo;
import com.gridsum.videotracker.play.VodPlay;
import com.gridsum.videotracker.provider.IVodInfoProvider;

/**
 * getInstance builds a new tracker on every call. chip and device are static, so a value set once
 * shows in every later newVodPlay log.
 */
public class VideoTracker {
	public static final String TAG = "VideoTracker";

	private static String chip;
	private static String device;

	private final String gvdProfileId;
	private final String gsdProfileId;

	private VideoTracker(String gvdProfileId, String gsdProfileId) {
		this.gvdProfileId = gvdProfileId;
		this.gsdProfileId = gsdProfileId;
	}

	public static void setChip(String value) {
		chip = value;
	}

	public static void setDevice(String value) {
		device = value;
	}

	public static VideoTracker getInstance(String gvdProfileId, String gsdProfileId, Context context) {
		return new VideoTracker(gvdProfileId, gsdProfileId);
	}

	public VodPlay newVodPlay(VideoInfo info, IVodInfoProvider provider) {
		Log.i(TAG, "newVodPlay profiles=" + gvdProfileId + "," + gsdProfileId + " chip=" + chip
				+ " device=" + device + " " + info);
		return new VodPlay(provider);
	}
}
