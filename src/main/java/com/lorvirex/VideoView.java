/*
 * Carries one video's device details and playback counters as public strings. getPlayInfo makes
 * one pass over a list of time-stamped events and writes the totals into playTime, cacheTime and
 * stutterCount.
 */
package com.lorvirex;

import android.content.Context;

import com.lorvirex.util.OnHttpOverListener;

import java.util.List;

/**
 * The device and the playback counters of one video; PlayStatistics fills it and StatTracker
 * counts its playback.
 */
public class VideoView extends Entity {
	public String tvid;
	public String deviceId;
	public String userKey;
	public String playTime;
	public String stutterCount;
	public String cacheTime;
	public String ppvPath;
	public String cid;
	public String cname;
	public String domainType;
	public String time;
	public String device;
	public String chip;
	public String osName;
	public String osVersion;
	public String appName;
	public String appVersion;
	public String manufacturer;

	public VideoView(Context ctx, OnHttpOverListener listener) {
		super(VideoView.class.getSimpleName(), ctx, listener);
	}

	/**
	 * playTime and cacheTime sum the milliseconds from each play or cache event to the event after
	 * it; stutterCount counts the cache events after the first play event.
	 */
	public void getPlayInfo(List<Event> events) {
		long play = 0;
		long cache = 0;
		int stutters = 0;
		boolean played = false;
		for (int i = 0; i < events.size(); i++) {
			Event event = events.get(i);
			// Each event's span runs to the next event's time, so the last event adds 0. Times are
			// not checked for order; an event with an earlier time than the one before it gives a
			// negative span.
			long span = i + 1 < events.size() ? events.get(i + 1).getTime() - event.getTime() : 0;
			if (event.getState() == PlayState.play) {
				play += span;
				played = true;
			} else if (event.getState() == PlayState.cache) {
				cache += span;
				// A cache before any play counts only toward cacheTime. E.g. events at 0
				// (prepare), 1000 play, 4000 cache, 4500 play, 6500 pause, 7200 cache, 7500 over
				// give play 3000 + 2000 = 5000, cache 500 + 300 = 800 and 2 stutters.
				if (played)
					stutters++;
			}
		}
		playTime = Long.toString(play);
		cacheTime = Long.toString(cache);
		stutterCount = Integer.toString(stutters);
	}
}
