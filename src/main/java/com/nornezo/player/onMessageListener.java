/*
 * Callback for ad playback messages: onMessage receives the player, a what code from the constants
 * below, plus extra and obj.
 */
package com.nornezo.player;

import android.media.MediaPlayer;

public interface onMessageListener {
	
	int MESSAGE_INFO_ADVERTISEMENT_BEGIN			= 1;		///< 广告播放开始
	int MESSAGE_INFO_ADVERTISEMENT_END				= 2;		///< 广告播放完成
	int MESSAGE_INFO_AD_SINGLE_PLAY_START 			= 3;		///< 单个广告播放开始
	int MESSAGE_INFO_AD_SINGLE_PLAY_END 			= 4;		///< 单个广告播放完成

	boolean onMessage(MediaPlayer mp, int what, int extra, Object obj);
}
