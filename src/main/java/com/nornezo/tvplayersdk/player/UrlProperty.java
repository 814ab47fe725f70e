/*
 * Mutable holder of per-playback settings. Every setter returns this, so calls chain, as in new
 * UrlProperty().setResourceId(id).setPrice(200). Defaults are empty strings, price -1, bitrate 0,
 * the DEFAULT player, and advertisement caching and fast-forward both enabled. DialogPay copies
 * resource id, name and price into the payment URL. Setters store values unchecked, including
 * null.
 */
package com.nornezo.tvplayersdk.player;

/**
 * Url需要携带的属性，包含媒体属性，播放属性
 */
public class UrlProperty {
	/**
	 * 优选播放的播放器内核
	 */
	private IMediaControl.PlayerType preferPlayer = IMediaControl.PlayerType.DEFAULT;

	/**
	 * 节目的ResourceId
	 */
	private String resourceId = "";

	/**
	 * 节目的ResourceName
	 */
	private String resourceName = "";

	/**
	 * Stored and returned unchanged; no shown code reads it.
	 */
	private String nodeId = "";
	
	/**
	 * 节目的价格
	 */
	private int price = -1;
	
	/**
	 * 码率
	 */
	private int bitrate = 0;

	/**
	 * Stored and returned unchanged; no shown code reads it.
	 */
	private String ppvPath = "";

	/**
	 * 是否开启广告缓存
	 */
	private boolean adCacheEnable = true;

	/**
	 * 广告是否可以快进
	 */
	private boolean allowForwardAd = true;

	public IMediaControl.PlayerType getPreferPlayer() {
		return preferPlayer;
	}

	public UrlProperty setPreferPlayer(IMediaControl.PlayerType preferPlayer) {
		this.preferPlayer = preferPlayer;
		return this;
	}

	public String getResourceId() {
		return resourceId;
	}

	public UrlProperty setResourceId(String resourceId) {
		this.resourceId = resourceId;
		return this;
	}

	public String getResourceName() {
		return resourceName;
	}

	public UrlProperty setResourceName(String resourceName) {
		this.resourceName = resourceName;
		return this;
	}

	public int getPrice() {
		return price;
	}

	public UrlProperty setPrice(int price) {
		this.price = price;
		return this;
	}

	public boolean isAllowForwardAd() {
		return allowForwardAd;
	}

	public UrlProperty setAllowForwardAd(boolean allowForwardAd) {
		this.allowForwardAd = allowForwardAd;
		return this;
	}

	public String getNodeId() {
		return nodeId;
	}

	public UrlProperty setNodeId(String nodeId) {
		this.nodeId = nodeId;
		return this;
	}

	public boolean isAdCacheEnable() {
		return adCacheEnable;
	}

	public UrlProperty setAdCacheEnable(boolean adCacheEnable) {
		this.adCacheEnable = adCacheEnable;
		return this;
	}

	public int getBitrate() {
		return bitrate;
	}

	public UrlProperty setBitrate(int bitrate) {
		this.bitrate = bitrate;
		return this;
	}

	public String getPpvPath() {
		return ppvPath;
	}

	public UrlProperty setPpvPath(String ppvPath) {
		this.ppvPath = ppvPath;
		return this;
	}
}
