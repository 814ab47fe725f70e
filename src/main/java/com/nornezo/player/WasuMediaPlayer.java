/*
 * A MediaPlayer subclass that forwards nearly every call to an IPlayerInterface engine chosen in
 * the constructor. getEngineType always reports AND_MEDIAPLAYER, so both constructors end up with
 * an AdMediaPlayer engine. Each forwarding method checks engine for null first: setters then do
 * nothing, and getters return 0, false or null. Of the overridden methods, only release also calls
 * the superclass.
 */
package com.nornezo.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.nornezo.module.log.LogManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class WasuMediaPlayer extends MediaPlayer {
	
	private static final String TAG = "WasuPlayerSDK";
	
	/**
	 * Engine selectors for the int constructor; only ENGINE_ARC is compared there.
	 */
	public static final int ENGINE_DEFAULT     	= 25;	// 0x19
	public static final int ENGINE_ARC         	= 32;	// 0x20
	public static final int ENGINE_ARC_ALT		= 33;	// 0x21
	
	/**
	 * Keys that getConfigOne and getConfigTwo pass to the engine's getConfig.
	 */
	public static final int CONFIG_KEY_ONE = 1;
	public static final int CONFIG_KEY_TWO = 2;
	
	/**
	 * Set only in the constructors shown; while it is null, every wrapper below is a no-op or
	 * returns its default.
	 */
	IPlayerInterface engine = null;
	
	/** 
	 * 默认构造函数，根据引擎类型创建播放器引擎
	 */
	public WasuMediaPlayer() {
		// Arcsoft MediaPlayer AMMF Engine
		if (getEngineType() == PlayerEngine.ARC_MEDIAPLAYER) {
			LogManager.error(TAG, "Use Arcsoft MediaPlayer AMMF Engine");
			engine = new AdMediaPlayer();
		} else {		// Default, ANDROID_MEDIAPLAYER
			// Same engine as the ARC branch; this branch runs because getEngineType returns
			// AND_MEDIAPLAYER.
			engine = new AdMediaPlayer();
		}
	}
	
	/** 
	 * @param Index 构造函数，使用指定的播放器引擎
	 */
	public WasuMediaPlayer(int Index) {
		// Arcsoft MediaPlayer AMMF Engine
		if (getEngineType() == PlayerEngine.ARC_MEDIAPLAYER) {
			// Arcsoft MediaPlayer AMMF Engine
			if (Index == ENGINE_ARC) {
				LogManager.error(TAG, "Use Arcsoft MediaPlayer AMMF Engine");
				engine = new AdMediaPlayer();
			} 
		} else {		// Default, ANDROID_MEDIAPLAYER
			// Index is ignored on this branch, which is the one taken here; on the ARC branch any
			// Index other than ENGINE_ARC would leave engine null.
			LogManager.error(TAG, "Use Arcsoft MediaPlayer AMMF Engine");
			engine = new AdMediaPlayer();
		}
	}
	
	/*************************** Wasu Player SDK Add ************************************/
	
	/**
	 * 获取通用参数ConfigOne
	 * @return 若调用的播放器不具有该子功能，或失败，则返回0
	 */
	public int getConfigOne() {
		// A one-element array receives the engine's value. A negative return resets it to 0, so a
		// caller cannot tell a failure from a stored 0.
		if (null == engine) return 0;
		int[] Value = new int[1];
		if (engine.getConfig(CONFIG_KEY_ONE, Value) < 0) {
			Value[0] = 0;
		}
		
		return Value[0];
	}
	
	/**
	 * 获取通用参数ConfigTwo
	 * @return 若调用的播放器不具有该子功能，或失败，则返回0
	 */
	public int getConfigTwo() {
		// Same steps as getConfigOne, but with CONFIG_KEY_TWO.
		if (null == engine) return 0;
		int[] Value = new int[1];
		if (engine.getConfig(CONFIG_KEY_TWO, Value) < 0) {
			Value[0] = 0;
		}
		
		return Value[0];
	}
	
	/*************************** IPlayerInterface Method ************************************/
	
	/** 
	 * 设置广告消息通知事件！
	 * @param listener onMessageListener
	 * @return true，设置成功；false，设置失败
	 */
	public boolean setOnMessageListener(onMessageListener listener) {
		if (null != engine) {
			return engine.setOnMessageListener(listener);
		} else {
			return false;
		}
	}
	
	@Override
	public void setDataSource(Context context, Uri uri) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		if (null != engine) {
			engine.setDataSource(context, uri);
		}
	}

	@Override
	public void setDataSource(Context context, Uri uri,
			Map<String, String> headers) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		if (null != engine) {
			engine.setDataSource(context, uri, headers);
		}
	}
	
	@Override
	public void setDataSource(String path) throws IOException,
			IllegalArgumentException, IllegalStateException {
		if (null != engine) {
			engine.setDataSource(path);
		}
	}
	
	/**
	 * Not an override of MediaPlayer; within this class it is the only way to reach the engine's
	 * setDataSource(String, Map).
	 */
	public void setDataSourceWithHeaders(String path, Map<String, String> headers) throws IOException,
			IllegalArgumentException, IllegalStateException {
		if (null != engine) {
			engine.setDataSource(path, headers);
		}
	}

	@Override
	public void setDataSource(FileDescriptor fd) throws IOException,
			IllegalArgumentException, IllegalStateException {
		if (null != engine) {
			// Calls the engine's ranged overload with offset 0 and a constant length instead of
			// its one-argument form.
			engine.setDataSource(fd, 0, 0x7ffffffffffffffL);
		}
	}
	
	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length)
			throws IOException, IllegalArgumentException,
			IllegalStateException {
		if (null != engine) {
			engine.setDataSource(fd, offset, length);
		}
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		if (null != engine) {
			engine.setDisplay(sh);
		}
	}

	@Override
	public void setSurface(Surface surface) {
		if (null != engine) {
			engine.setSurface(surface);
		}
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		if (null != engine) {
			engine.prepare();
		}
	}
	
	@Override
	public void prepareAsync() throws IllegalStateException {
		if (null != engine) {
			engine.prepareAsync();
		}
	}

	@Override
	public void start() throws IllegalStateException {
		if (null != engine) {
			engine.start();
		}
	}
	
	@Override
	public void stop() throws IllegalStateException {
		if (null != engine) {
			engine.stop();
		}
	}

	@Override
	public void pause() throws IllegalStateException {
		if (null != engine) {
			engine.pause();
		}
	}

	@Override
	public void setWakeMode(Context context, int mode) {
		if (null != engine) {
			engine.setWakeMode(context, mode);
		}
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		if (null != engine) {
			engine.setScreenOnWhilePlaying(screenOn);
		}
	}

	@Override
	public int getVideoWidth() {
		if (null != engine) {
			// Without an engine both size getters return 0, which looks the same as a real zero
			// size.
			return engine.getVideoWidth();
		} else {
			return 0;
		}
	}

	@Override
	public int getVideoHeight() {
		if (null != engine) {
			return engine.getVideoHeight();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isPlaying() {
		if (null != engine) {
			return engine.isPlaying();
		} else {
			return false;
		}
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		if (null != engine) {
			engine.seekTo(msec);
		}
	}

	@Override
	public int getCurrentPosition() {
		if (null != engine) {
			return engine.getCurrentPosition();
		} else {
			return 0;
		}
	}

	@Override
	public int getDuration() {
		if (null != engine) {
			return engine.getDuration();
		} else {
			return 0;
		}
	}
	
	@Override
	public void release() {
		// Frees the engine first, then the inherited MediaPlayer; the superclass is released even
		// when engine is null.
		if (null != engine) {
			engine.release();
		}
		super.release();
	}

	@Override
	public void reset() {
		// Only the engine is reset; nothing here resets the inherited MediaPlayer.
		if (null != engine) {
			engine.reset();
		}
	}

	@Override
	public void setAudioStreamType(int streamtype) {
		if (null != engine) {
			engine.setAudioStreamType(streamtype);
		}
	}

	@Override
	public void setLooping(boolean looping) {
		if (null != engine) {
			engine.setLooping(looping);
		}
	}

	@Override
	public boolean isLooping() {
		if (null != engine) {
			return engine.isLooping();
		} else {
			return false;
		}
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		if (null != engine) {
			engine.setVolume(leftVolume, rightVolume);
		}
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		// Each listener is registered on the engine, not on the inherited MediaPlayer, so only the
		// engine can invoke it through this path.
		if (null != engine) {
			engine.setOnPreparedListener(listener);
		}
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		if (null != engine) {
			engine.setOnCompletionListener(listener);
		}
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		if (null != engine) {
			engine.setOnBufferingUpdateListener(listener);
		}
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		if (null != engine) {
			engine.setOnSeekCompleteListener(listener);
		}
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		if (null != engine) {
			engine.setOnVideoSizeChangedListener(listener);
		}
	}
	
	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		if (null != engine) {
			engine.setOnErrorListener(listener);
		}
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		if (null != engine) {
			engine.setOnInfoListener(listener);
		}
	}
	
	/*************************** IPlayerInterface Extension Methods ************************************/
	
	public void seekToSyncFrame(int msec) {
		// These extensions are not part of MediaPlayer, so they are plain public methods without
		// @Override.
		if (null != engine) {
			engine.seekToSyncFrame(msec);
		}
	}

	public Bitmap captureFrame(int msec) {
		if (null != engine) {
			// Returns null when there is no engine, the same as a failed capture would appear.
			return engine.captureFrame(msec);
		} else {
			return null;
		}
	}
	
	/**
	 * 设置配置文件名
	 * @param filename 配置文件名。若配置文件有变更，则应调用此函数更新配置参数。
	 */
	public void setConfigFile(String filename) {
		if (null != engine) {
			engine.setConfigFile(filename);
		}
	}
	
	/**
	 * 设置播放器的编程参数
	 * @param Index 参数关键字（或Key），必须为预定义的常量
	 * @param Value 参数值（Value）。与Index对应的参数值
	 */
	public void setConfig(int Index, int Value) {
		if (null != engine) {
			engine.setConfig(Index, Value);
		}
	}
	
	/**
	 * 获取播放器的参数配置值
	 * @param Index 参数类型（或Key），必须为预定义的常量
	 * @param Value 参数值（Value）。必须与参数（或Key）一一对应。
	 * @return 有播放器引擎时返回0，否则返回-1
	 */
	public int getConfig(int Index, int[] Value) {
		if (null != engine) {
			return 0;
		} else {
			return -1;
		}
	}
	
	/**
	 * 获取缓冲进度
	 * @return 缓冲百分比；无播放器引擎时返回0
	 */
	public int getCurrentBufferingPercent() {
		if (null != engine) {
			return engine.getCurrentBufferingPercent();
		} else {
			return 0;
		}
	}
	
	/********************************** Engine ******************************************/
	

	/**
	 * 播放器模块播放引擎类型
	 */
	enum PlayerEngine {
		AND_MEDIAPLAYER,			///< 系统原生媒体播放器
		ARC_MEDIAPLAYER,			///< Arc　媒体播放器（关联AMMF引擎）
	}
	
	/**
	 * Returns AND_MEDIAPLAYER, so both constructors create AdMediaPlayer.
	 */
	private PlayerEngine getEngineType() {
		return PlayerEngine.AND_MEDIAPLAYER;
	}

}
