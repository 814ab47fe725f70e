/*
 * Stand-in for ArcSoft's native cache server interface, which can't be had here: what
 * ADXMLBuilder calls to turn an ad source into one that the cache server serves.
 */
package com.arcsoft.cacheserver;

/**
 * CacheServer is its one implementation here.
 */
public interface BuildRequestSource {
	boolean isInited();

	String buildRequestSource(String verId, String verSrc, int playTimeMs);

	int getMediaDuration(String verId);
}
