/*
 * Contract a player gives the SDK: set a path with its UrlProperty, then start, pause, seek,
 * suspend, reload with a new URL via resume, and stop. It also reports position, duration,
 * advertisement progress and video size. DialogPay drives a player through isPlaying, pause,
 * start, suspend and resume(String) while a payment page is shown.
 */
package com.nornezo.tvplayersdk.player;

/**
 * 播放器子类应该实现的功能接口
 */
public interface IMediaControl {

	/**
	 * 设置播放器类型
	 */
	public enum PlayerType {
		DEFAULT,
		SYSTEM,
		ArcSoft
	}

	/**
	 * 直播或者点播
	 */
	public enum PlayType {
		LIVE,
		VIDEO
	}
	
	/** 设置播放地址
	 * @param urlPath	播放地址
	 * @param property	播放的属性（例如，码率，是否允许快进广告等）
	 */
	void setVideoPath(String urlPath, UrlProperty property) throws IllegalArgumentException;

	/** 设置视频的开始时间与结束时间，单位是毫秒
	 */
	void setVideoClips(int startMs, int endMs);

	/**
	 * 开始播放，在成功调用setVideoPath之后调用
	 */
	void start();

	/**重新加载url并播放，一般适用于突破试看限制时
	 * @param newUrl			新的url
	 */
	void resume(String newUrl);

	/**暂停播放
	 */
	void pause();

	/**主要功能是子类需要释放播放器资源，主父类持有
	 */
	void suspend();

	/**
	 * @param msec		seek的进度
	 */
	void seekTo(int msec);

	/**
	 * 停止并退出
	 */
	void stopPlayback();

	/**
	 * 视频总时长
	 * @return				时长（毫秒）
	 */
	int getDuration();

	/**
	 * 当前播放位置
	 * @return				位置（毫秒）
	 */
	int getCurrentPosition();

	/**
	 * 是否正在播放
	 */
	boolean isPlaying();

	/**
	 * 是否处于正在准备
	 */
	boolean isPreparing();

    void setPlayType(PlayType type);

	/**获取当前广告时长
     */
	int getCurrentADDuration();

	/**获取当前广告播放时长
     */
	int getCurrentADPosition();

	int getVideoWidth();
	int getVideoHeight();
}
