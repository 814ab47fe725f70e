/*
 * Declares the engine contract that WasuMediaPlayer forwards its calls to. It covers the
 * data-source, surface, playback, query and listener methods of Android's MediaPlayer, plus an ad
 * message listener and extensions for sync-frame seeking, frame capture, configuration and
 * buffering progress.
 */
package com.nornezo.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public interface IPlayerInterface {
	
	/**
	 * Returns whether the listener was accepted; WasuMediaPlayer passes this result through and
	 * returns false when it has no engine.
	 */
	boolean setOnMessageListener(onMessageListener listener);
	
	void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
	void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException;
	void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException;
	/**
	 * WasuMediaPlayer routes its one-descriptor setDataSource here, with offset 0 and a constant
	 * length.
	 */
	void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException;
	void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;	
	/**
	 * WasuMediaPlayer exposes this overload under the name setDataSourceWithHeaders.
	 */
	void setDataSource(String path, Map<String, String> headers)throws IOException, IllegalArgumentException, IllegalStateException;
	
	void setDisplay(SurfaceHolder sh);
	void setSurface(Surface surface);
	
	void prepare()throws IOException, IllegalStateException;
	void prepareAsync()throws IllegalStateException;
	
	void start()throws IllegalStateException;
	void stop()throws IllegalStateException;
	void pause()throws IllegalStateException;
	void setWakeMode(Context context, int mode);
	void setScreenOnWhilePlaying(boolean screenOn);
	
	int getVideoWidth();
	int getVideoHeight();
	
	boolean isPlaying();
	void seekTo(int msec)throws IllegalStateException;
	int getCurrentPosition();
	int getDuration();
	void release();
	void reset();
	void setAudioStreamType(int streamtype);
	void setLooping(boolean looping);
	boolean isLooping();
	void setVolume(float leftVolume, float rightVolume);
	
	void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
	void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
	void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);
	void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);
	void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);
	void setOnErrorListener(MediaPlayer.OnErrorListener listener);
	void setOnInfoListener(MediaPlayer.OnInfoListener listener);
	
	boolean isHardware();
	
	void seekToSyncFrame(int position);
	Bitmap captureFrame(int position);
	void setConfigFile(String filename);
	void setConfig(int index, int param);
	/**
	 * Fills value[0] for key index, as getConfigOne reads it back; a negative return is treated
	 * there as failure.
	 */
	int getConfig(int index, int[] value);
	
	int getCurrentBufferingPercent();
}
