/*
 * Pairs a PlayState with a millisecond timestamp; VideoView.getPlayInfo measures spans between
 * consecutive events.
 */
package com.lorvirex;

/**
 * One playback state change and the time in milliseconds at which it happened.
 */
public class Event {
	private final PlayState state;
	private final Long time;

	public Event(PlayState state, Long time) {
		this.state = state;
		this.time = time;
	}

	public PlayState getState() {
		return state;
	}

	public Long getTime() {
		return time;
	}
}
