/*
 * Stand-in for Gridsum's media description (see VideoTracker), sent when preparing ends.
 */
package com.gridsum.videotracker.entity;

/**
 * The setters only store their values, which toString then reports.
 */
public class VodMetaInfo {
	public int videoDuration;
	private double bitrateKbps;
	private boolean bitrateChangeable;
	private double framesPerSecond;

	public void setBitrateKbps(double value) {
		bitrateKbps = value;
	}

	public void setIsBitrateChangeable(boolean value) {
		bitrateChangeable = value;
	}

	public void setFramesPerSecond(double value) {
		framesPerSecond = value;
	}

	@Override
	public String toString() {
		return "videoDuration=" + videoDuration + " bitrateKbps=" + bitrateKbps
				+ " bitrateChangeable=" + bitrateChangeable + " framesPerSecond=" + framesPerSecond;
	}
}
