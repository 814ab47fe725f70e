/*
 * Public string fields describing one played program and its serving domain; after
 * StatTracker.endVideo its time equals the VideoView's, as StatTrackerTest checks.
 */
package com.lorvirex;

import android.content.Context;

import com.lorvirex.util.OnHttpOverListener;

/**
 * A played program and where it was served from; PlayStatistics fills it.
 */
public class PlayV2 extends Entity {
	public String ip;
	public String ua;
	public String tvid;
	public String deviceId;
	public String userKey;
	public String cid;
	public String cname;
	public String ppvPath;
	public String nodeid;
	public String domain;
	public String domainType;
	public String time;

	public PlayV2(Context ctx, OnHttpOverListener listener) {
		super(PlayV2.class.getSimpleName(), ctx, listener);
	}
}
