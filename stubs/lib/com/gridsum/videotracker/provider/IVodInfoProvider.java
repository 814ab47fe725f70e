/*
 * Stand-in for Gridsum's playback provider (see VideoTracker): what the tracker reads from the
 * player at each report.
 */
package com.gridsum.videotracker.provider;

/**
 * VodPlay reads all three at each report.
 */
public interface IVodInfoProvider {
	double getFramesPerSecond();

	double getBitrate();

	double getPosition();
}
