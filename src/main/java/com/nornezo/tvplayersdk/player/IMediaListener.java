/*
 * Callbacks a player sends to its client for lifecycle steps, progress, errors, advertisement
 * changes and play-permission limits, followed by int constants that give their codes. The
 * constants are declared on the interface, so implementors can use them without qualification.
 */
package com.nornezo.tvplayersdk.player;

import android.media.MediaPlayer;

public interface IMediaListener {

	/** 开始调用start */
	void onStart(MediaPlayer mediaPlayer);

	/** 正在准备资源，尚未打开 */
	void onPreparing(MediaPlayer mediaPlayer);

	/** 准备完成 */
	void onPrepareComplete(MediaPlayer mediaPlayer);

	/** 开始跳转 */
	void onSeeking(MediaPlayer mediaPlayer);

    /** 跳转完成 */
	void onSeekComplete(MediaPlayer mediaPlayer);
	
	/**
	 * @param current			当前播放时长
	 * @param duration			视频总时长
	 * @param bufferPercent		缓冲百分比
	 */
	void onProgress(int current, int duration, int bufferPercent);

	/** 暂停通知 */
	void onPause(MediaPlayer mediaPlayer);

	/** 恢复播放 */
	void onResume(MediaPlayer mediaPlayer);

	/** 停止通知 */
	void onStop(MediaPlayer mediaPlayer);

	/** 播放完成 */
	void onCompletion(MediaPlayer mediaPlayer);

	/** 播放错误通知 */
	void onError(MediaPlayer mediaPlayer, int errorCode, int extra);

	/** 播放器内部信息通知 */
	void onInfo(MediaPlayer mediaPlayer, int infoCode, int extra);

	/** 播放器内部状态变化 */
	void onStatusChanged(MediaPlayer mediaPlayer, int status);

	/** 广告状态变化 */
	void onAdStatusChanged(int status, int nAdCount);

	/** 核心业务错误
	 * @params errorCode   对应WASU_ERROR_XXX
	 */
	void onWasuError(int errorCode, String message);

	/** 访问权限，对应WASU_PLAY_XXX
	 */
	void onWasuPlayLimit(int accessPermission, String message);

	/**
	 * Playback states run from -1 for an error to 7; 0 is idle.
	 */
	int STATE_ERROR					= -1;		// 错误状态
	int STATE_IDLE					= 0;		// 空闲状态
	int STATE_PREPARING				= 1;		// 准备中
	int STATE_PREPARED				= 2;		// 准备好
	int STATE_BUFFERING				= 3;		// 缓冲中
	int STATE_PLAYING				= 4;		// 正在播放
	int STATE_PAUSED				= 5;		// 暂停播放
	int STATE_PLAYBACK_COMPLETED	= 6;		// 播放完成
	int STATE_SEEK_COMPLETE 		= 7; 		// 切片序列跳转完成

	/**
	 * Advertisement events come in start/end pairs, both for the whole sequence and for each
	 * single advertisement.
	 */
	int AD_START					= 1;		// 所有广告开始播放
	int AD_END						= 2; 		// 所有广告播放完成
	int AD_SINGLE_START				= 3; 		// 某条广告开始播放
	int AD_SINGLE_END				= 4; 		// 某条广告播放完成

	/**
	 * Business error codes are all negative, from -1 to -4.
	 */
	int WASU_ERROR_AUTH				= -1;   // 鉴权错误
	int WASU_ERROR_QUERY_PRICE		= -2;	// 价格查询错误
	int WASU_ERROR_PAY				= -3;	// 支付时发生的错误
	int WASU_ERROR_PLAYER			= -4;	// 播放器错误

	/**
	 * Play-permission values run from 1 to 3.
	 */
	int WASU_PLAY_IN_PREVIEW		= 1;	// 片段预览
	int WASU_PLAY_FREE				= 2;	// 免费播放
	int WASU_PLAY_PAY_CONFIRM		= 3;	// 支付确认中
}
