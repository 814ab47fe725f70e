/*
 * Stand-in for Gridsum's video description (see VideoTracker): the fields that the SDK sets.
 */
package com.gridsum.videotracker.entity;

/**
 * The constructor sets only VideoID, and toString prints every field, with unset ones as null.
 */
public class VideoInfo {
	public String VideoID;
	public String VideoOriginalName;
	public String VideoName;
	public String VideoUrl;
	public String VideoTVChannel;
	public String VideoWebChannel;
	public String VideoTag;
	public String VideoFocus;
	public String extendProperty1;
	public String extendProperty2;
	public String extendProperty3;
	public String extendProperty4;
	public String extendProperty5;
	public String extendProperty6;
	public String Cdn;

	public VideoInfo(String videoId) {
		VideoID = videoId;
	}

	@Override
	public String toString() {
		return "VideoID=" + VideoID + " VideoName=" + VideoName + " VideoOriginalName=" + VideoOriginalName
				+ " VideoUrl=" + VideoUrl + " VideoTVChannel=" + VideoTVChannel + " VideoWebChannel="
				+ VideoWebChannel + " VideoTag=" + VideoTag + " VideoFocus=" + VideoFocus + " Cdn=" + Cdn
				+ " ext=" + extendProperty1 + "," + extendProperty2 + "," + extendProperty3 + ","
				+ extendProperty4 + "," + extendProperty5 + "," + extendProperty6;
	}
}
