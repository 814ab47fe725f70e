/*
 * Five states in declaration order; VideoView.getPlayInfo counts only play and cache.
 */
package com.lorvirex;

/**
 * The playback states that StatTracker records as events.
 */
public enum PlayState {
	prepare, cache, play, pause, over
}
