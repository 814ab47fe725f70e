/*
 * Stand-in for ArcSoft's native cache server (its libraries can't be had here): a plain
 * pass-through. It is inited from start() to stop(), hands each ad source back unchanged and knows
 * no media duration.
 */
package com.arcsoft.cacheserver;

/**
 * The constructor and the listener setter ignore their arguments, so no cache message is ever
 * sent.
 */
public class CacheServer implements BuildRequestSource {

	public interface CacheServerMessageListener {
		void onCacheServerMessage(int arg1, int arg2, String arg3);
	}

	private boolean inited = false;

	public CacheServer(String cachePath, long maxBytes) {
	}

	public void setCacheServerMessageListener(CacheServerMessageListener listener) {
	}

	public void start() {
		inited = true;
	}

	public void stop() {
		inited = false;
	}

	@Override
	public boolean isInited() {
		return inited;
	}

	@Override
	public String buildRequestSource(String verId, String verSrc, int playTimeMs) {
		return verSrc;
	}

	@Override
	public int getMediaDuration(String verId) {
		return 0;
	}
}
