/*
 * Plays one video on an Android SurfaceView through a MediaPlayer engine subclass and reports each
 * playback event to weakly held observers. Callers set a clip window, a play type and a URL.
 * openVideo builds and prepares a player only once both a URI and a live surface exist, so
 * surfaceCreated often does the actual opening. Two fields steer everything: currentState is what
 * the player is doing now, and targetState is what callers asked for; the prepare, seek, buffering
 * and surface callbacks move currentState toward targetState. A Handler loop posts progress once a
 * second while the target is playing, and positions sent to observers are relative to the clip
 * start.
 */
package com.nornezo.tvplayersdk.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nornezo.error.WasuError;
import com.nornezo.module.log.LogManager;
import com.nornezo.player.WasuMediaPlayer;
import com.nornezo.player.onMessageListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoView extends SurfaceView implements IMediaControl {

	private static final String TAG = VideoView.class.getSimpleName();

	/** Surface Holder */
	private Context context = null;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; while it is null, openVideo has no
	 * display and returns without opening.
	 */
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Built in openVideo, always as the engine subclass that the ad getters cast back to; null
	 * again after releasePlayer.
	 */
	private MediaPlayer mediaPlayer = null;

	/** Video size */
	private int videoWidth;
	/**
	 * Overwritten by onMeasure with the measured view size, not the stream size; getVideoWidth and
	 * getVideoHeight ask the player instead.
	 */
	private int videoHeight;

	/** Buffer state */
	private int bufferPercent;

	/** Playback states(local playback states) */
	private static final int STATE_ERROR = -1;
	/**
	 * With a player present, values 2 through 6 count as playback states in isInPlaybackState;
	 * observers receive the chosen value in onStatusChanged.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_BUFFERING = 3;
	private static final int STATE_PLAYING = 4;
	private static final int STATE_PAUSED = 5;
	private static final int STATE_PLAYBACK_COMPLETED = 6;

	/**
	 * Platform music-service broadcast action; its "command" extra selects what the service does.
	 */
	private static final String ACTION_SERVICE_COMMAND = "com.android.music.musicservicecommand";

	/** PrePare */
	protected int seekWhenPrepared;

	/** Play Type */
	private PlayType playType = PlayType.VIDEO;
	/**
	 * Set by surfaceDestroyed when the view was playing, because releasePlayer(true) there clears
	 * targetState; surfaceCreated reads it to call start again and then resets it.
	 */
	private boolean resumeOnSurface = false;

	/** Current local playback state */
	private int currentState = STATE_IDLE;

	/** Target state */
	private int targetState = STATE_IDLE;

	/** Video info */
	private int position = 0;
	/**
	 * position keeps the absolute player position in ms from the last progress tick, clamped to at
	 * least clipStart; duration caches the length, capped to clipDuration by the progress loop,
	 * where zero or less means not yet known.
	 */
	private int duration = 0;
	/**
	 * Set by setVideoClips; clipStart is added to every seek and subtracted from reported
	 * positions, and a clipDuration of 0 means no cap.
	 */
	private int clipStart = 0;
	private int clipDuration = 0;
	private Uri videoUri;
	/**
	 * Drives the progress loop and the buffering check on the thread whose Looper was current when
	 * the view was built.
	 */
	private VideoHandler messageHandler = null;

	public VideoView(Context context) {
		super(context);
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs) {
		// Delegates with a defStyle of 0, so both XML constructors end in initVideoView.
		this(context, attrs, 0);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView();
	}

	private void initVideoView() {
		context = getContext();
		messageHandler = new VideoHandler(this);
		videoWidth = 0;
		videoHeight = 0;

		getHolder().setKeepScreenOn(true);
		getHolder().setSizeFromLayout();
		getHolder().addCallback(surfaceCallback);
		// setType is deprecated on newer platform versions, which set it automatically; it matters
		// only on older ones.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// setCurrentState also notifies observers, but the observer array is still empty at
		// construction, so nothing is sent.
		setCurrentState(STATE_IDLE);
		targetState = STATE_IDLE;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size the parent offers and ignores the stream's aspect ratio; an exact
		// 1920x1080 spec gives 1920x1080 whatever the video is.
		videoWidth = MeasureSpec.getSize(widthMeasureSpec);
		videoHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(videoWidth, videoHeight);
		LogManager.info(TAG, " onMeasure mVideoWidth: " + videoWidth + " mVideoHeight: " + videoHeight);
		// Sizes the surface buffer to the view, so frames are scaled to fill it.
		if (surfaceHolder != null)
			surfaceHolder.setFixedSize(videoWidth, videoHeight);
	}

	/**
	 * Seeks when a saved resume point exists or the clip starts after 0. Because seekTo adds
	 * clipStart, a saved 15000 with clipStart 30000 lands at 45000, and a saved 0 with clipStart
	 * 30000 lands at 30000.
	 */
	private void seekToPendingPosition() {
		if ((seekWhenPrepared != 0) || (clipStart != 0)) {
			LogManager.info(TAG, " initSeek mSeekWhenPrepared: " + seekWhenPrepared);
			seekTo(seekWhenPrepared);
		}
	}

	@Override
	public void setVideoClips(int start, int end) {
		// Times are in ms; start 30000 and end 90000 give a clipDuration of 60000. The values
		// apply from the next seek and progress tick, and stopPlayback resets both to 0.
		clipStart = start;
		clipDuration = (end - start);
	}

	@Override
	public void setPlayType(PlayType playType) {
		// In handleMessage, only non-VIDEO types stop themselves when the clip position reaches
		// the duration.
		this.playType = playType;
	}

	@Override
	public void setVideoPath(String path, UrlProperty urlProperty) throws IllegalArgumentException {
		if ((path != null) && (path.length() > 7))
			setVideoURI(Uri.parse(path));
		else {
			throw new IllegalArgumentException("url is wrong: " + path);
		}
	}

	/**
	 * Clears any saved resume point so the new video starts at clipStart, then opens it at once if
	 * a surface exists; otherwise surfaceCreated opens it.
	 */
	public void setVideoURI(Uri uri) {
		videoUri = uri;
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	@Override
	public int getVideoWidth() {
		// Reads the stream's own size from the player, unlike videoWidth, and gives 0 before any
		// player exists.
		return mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
	}

	@Override
	public int getVideoHeight() {
		return mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
	}

	/**
	 * Does nothing until both a URI and a surface are present; the next setVideoURI, resume or
	 * surfaceCreated tries again.
	 */
	private void openVideo() {
		LogManager.info(TAG, " openVideo mUri: " + videoUri + " mSurfaceHolder: " + surfaceHolder);
		if ((videoUri == null) || (surfaceHolder == null)) {
			return;
		}

		// Ask a running music service to pause before playback starts
		Intent i = new Intent(ACTION_SERVICE_COMMAND);
		i.putExtra("command", "pause");
		getContext().sendBroadcast(i);
		// Passing false keeps targetState, so a start requested earlier still runs in onPrepared
		// on the new player.
		releasePlayer(false);
		try {
			// Reset so the first progress ticks of the new video report a 0 buffer and read the
			// duration again.
			bufferPercent = 0;
			duration = 0;
			setCurrentState(STATE_PREPARING);
			WasuMediaPlayer player = new WasuMediaPlayer(WasuMediaPlayer.ENGINE_ARC);
			player.reset();
			player.setOnMessageListener(messageListener);
			mediaPlayer = player;

			// Listeners are attached before setDataSource and prepareAsync so no early callback is
			// missed; observers get onStart and onPreparing right after prepareAsync returns,
			// before preparation finishes.
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
			mediaPlayer.setOnInfoListener(infoListener);
			mediaPlayer.setDataSource(videoUri.toString());
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
			notifyStart(mediaPlayer);
			notifyPreparing(mediaPlayer);
		} catch (IOException ex) {
			LogManager.info(TAG, " setDataSource exception " + ex);
			setCurrentState(STATE_ERROR);
			targetState = STATE_IDLE;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException ex) {
			LogManager.info(TAG, " setDataSource exception " + ex);
			setCurrentState(STATE_ERROR);
			targetState = STATE_IDLE;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalStateException e) {
			// Here observers only receive a code built by WasuError.getErrorCode, and currentState
			// is left as PREPARING.
			notifyError(mediaPlayer, WasuError.getErrorCode(100, 9), 0);
		}
	}

	@Override
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public int getDuration() {
		if (isInPlaybackState()) {
			if (duration > 0) {
				return duration;
			}
			duration = mediaPlayer.getDuration();
			return duration;
		}
		duration = -1;
		return duration;
	}

	@Override
	public int getCurrentADDuration() {
		// Returns -1 with no player; otherwise whatever the engine player's getConfigOne reports,
		// as getConfigTwo does for the position below.
		if (mediaPlayer != null) {
			return ((WasuMediaPlayer) mediaPlayer).getConfigOne();
		}
		return -1;
	}

	@Override
	public int getCurrentADPosition() {
		if (mediaPlayer != null) {
			return ((WasuMediaPlayer) mediaPlayer).getConfigTwo();
		}
		return -1;
	}

	/**
	 * Does nothing without a player, so currentState is not reset in that case. The state change
	 * comes after the reference is dropped, so observers get IDLE with a null player. openVideo
	 * and suspend keep the requested state; stopPlayback, completion and surfaceDestroyed clear
	 * it.
	 */
	private void releasePlayer(boolean cleartargetstate) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			// A buffering check still pending has no player left to tell of.
			messageHandler.removeMessages(VideoHandler.MSG_BUFFER_CHECK);

			setCurrentState(STATE_IDLE);
			if (cleartargetstate)
				targetState = STATE_IDLE;
		}
	}

	@Override
	public void start() {
		LogManager.info(TAG, " start isInPlaybackState(): " + isInPlaybackState());
		if (isInPlaybackState()) {
			mediaPlayer.start();
			messageHandler.removeMessages(VideoHandler.MSG_PROGRESS);
			messageHandler.sendEmptyMessage(VideoHandler.MSG_PROGRESS);
			setCurrentState(STATE_PLAYING);
		}
		targetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
			messageHandler.removeMessages(VideoHandler.MSG_PROGRESS);
			setCurrentState(STATE_PAUSED);
			notifyPause(mediaPlayer);
		}
		targetState = STATE_PAUSED;
	}

	@Override
	public void resume(String newUrl) {
		LogManager.info(TAG, " resume isInPlaybackState(): " + isInPlaybackState());
		// With a player in a playback state playback restarts in place, and a preparing one plays
		// once prepared. Otherwise (no player, or one in error) the video is reopened,
		// optionally from a new URL, and a position saved by suspend or surfaceDestroyed is
		// applied after preparation.
		if (isInPlaybackState()) {
			mediaPlayer.start();
			messageHandler.removeMessages(VideoHandler.MSG_PROGRESS);
			messageHandler.sendEmptyMessage(VideoHandler.MSG_PROGRESS);
			setCurrentState(STATE_PLAYING);
			notifyResume(mediaPlayer);
			targetState = STATE_PLAYING;
		} else if (currentState == STATE_PREPARING) {
			// onPrepared starts the player once it is ready.
			targetState = STATE_PLAYING;
		} else {
			LogManager.info(TAG, " resume mSeekWhenPrepared: " + seekWhenPrepared);
			if (!TextUtils.isEmpty(newUrl))
				videoUri = Uri.parse(newUrl);
			openVideo();
		}
	}

	@Override
	public void seekTo(int msec) {
		LogManager
				.info(TAG, " seekTo isInPlaybackState(): " + isInPlaybackState() + " msec: " + (msec + clipStart) + " mCurrentState: " + currentState);
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec + clipStart);
			messageHandler.removeMessages(VideoHandler.MSG_PROGRESS);
			seekWhenPrepared = 0;

			notifySeeking(mediaPlayer);
		} else {
			seekWhenPrepared = msec;
		}
	}

	@Override
	public void stopPlayback() {
		notifyStop(mediaPlayer);
		LogManager.info(TAG, " stopPlayback()");
		position = 0;
		duration = 0;
		clipStart = 0;
		clipDuration = 0;
		releasePlayer(true);
	}

	@Override
	public void suspend() {
		seekWhenPrepared = (position - clipStart);
		releasePlayer(false);
	}

	@Override
	public boolean isPlaying() {
		if (mediaPlayer != null) {
			return isInPlaybackState() && mediaPlayer.isPlaying();
		} else {
			return false;
		}

	}

	@Override
	public boolean isPreparing() {
		return STATE_PREPARING == currentState;
	}

	/**
	 * what values that errorListener's switch matches by name.
	 */
	private static final int MEDIA_ERROR_UNKNOWN = 1;

	private static final int ERROR_WASU_MEDIA_PLAYER_SERVER_DIED = 100;

	/**
	 * True for PREPARED, BUFFERING, PLAYING, PAUSED and PLAYBACK_COMPLETED with a player present;
	 * it guards direct player calls such as getCurrentPosition and seekTo.
	 */
	private boolean isInPlaybackState() {
		return (mediaPlayer != null) && (currentState != STATE_ERROR) && (currentState != STATE_IDLE) && (currentState != STATE_PREPARING);
	}

	@SuppressWarnings("static-access")
	public void handleMessage(Message msg) {
		if ((VideoHandler.MSG_PROGRESS == msg.what) && (isInPlaybackState())) {
			// Clamped so clipPosition below is never negative.
			position = Math.max(clipStart, mediaPlayer.getCurrentPosition());
			if (duration <= 0) {
				// The player can report -1 when no length is available; max stores 0 instead, so
				// the next tick asks again.
				duration = Math.max(0, getDuration());
				if (clipDuration > 0) {
					// Caps the length at the clip: a player duration of 120000 with clipDuration
					// 60000 becomes 60000.
					duration = Math.min(duration, clipDuration);
				}
			}
			int clipPosition = position - clipStart;
			notifyProgress(clipPosition, duration, bufferPercent);

			// Non-VIDEO types end once the clip position reaches the length; both values must be
			// positive, so an unknown length of 0 never stops playback at the start.
			if ((PlayType.VIDEO != playType) && (clipPosition >= duration)) {
				if ((clipPosition > 0) && (duration > 0)) {
					stopPlayback();
					return;
				}
			}

			// Reschedules one second later only while the target is playing; pause and seekTo end
			// the loop by removing this message.
			if (targetState == STATE_PLAYING) {

				Message message = messageHandler.obtainMessage(VideoHandler.MSG_PROGRESS);
				messageHandler.sendMessageDelayed(message, 1000);
			}
		} else if (msg.what == VideoHandler.MSG_BUFFER_CHECK) {
			if (targetState == STATE_PLAYING) {
				setCurrentState(STATE_PLAYING);
			} else {
				setCurrentState(STATE_PAUSED);
			}
		}
	}

	/**
	 * Holds the view weakly so queued delayed messages do not keep a detached view alive; messages
	 * that arrive after the view is collected are logged and dropped.
	 */
	private static class VideoHandler extends Handler {
		public final static int MSG_PROGRESS = 1;
		public final static int MSG_BUFFER_CHECK = 2;
		private WeakReference<VideoView> viewRef;

		VideoHandler(VideoView videoView) {
			viewRef = new WeakReference<VideoView>(videoView);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			VideoView player = viewRef.get();
			if (player == null) {
				LogManager.info(TAG, " handleMessage() outVideoView WeakReference is null");
				return;
			}
			player.handleMessage(msg);
		}
	}

	/**
	 * Always reports 0, as getFramesPerSecond below does.
	 */
	public double getBitrate() {
		return 0.0D;
	}

	public double getFramesPerSecond() {
		return 0.0D;
	}

	/**
	 * Absolute position in seconds, so 45500 ms gives 45.5; 0 when not in a playback state or if
	 * the player throws.
	 */
	public double getPosition() {
		try {
			if ((mediaPlayer != null) && (isInPlaybackState())) {
				return mediaPlayer.getCurrentPosition() / 1000.0D;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0.0D;
	}

	/**
	 * Every state change passes through here so observers see it; after releasePlayer the player
	 * argument is null.
	 */
	private void setCurrentState(int state) {
		currentState = state;
		notifyStatusChanged(mediaPlayer, state);
	}

	// listener
	private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Restarts the progress loop that seekTo removed, once, as start may have already.
			messageHandler.removeMessages(VideoHandler.MSG_PROGRESS);
			messageHandler.sendEmptyMessage(VideoHandler.MSG_PROGRESS);
			// Leaves BUFFERING or PREPARED for the state the caller wants, and observers see that
			// state before onSeekComplete.
			if (targetState == STATE_PLAYING) {
				setCurrentState(STATE_PLAYING);
			} else {
				setCurrentState(STATE_PAUSED);
			}
			notifySeekComplete(mp);
		}
	};

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// PREPARED comes first because seekTo reaches the player only in a playback state; the
			// pending seek is issued before start, so playback begins at the resume point.
			setCurrentState(STATE_PREPARED);

			seekToPendingPosition();

			if (targetState == STATE_PLAYING) {
				setCurrentState(STATE_PLAYING);
				// Calls the view's start, not the player's, so the progress loop begins too.
				VideoView.this.start();
			} else {
				setCurrentState(STATE_PAUSED);
			}
			notifyPrepareComplete(mp);
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Releasing first reports IDLE, then PLAYBACK_COMPLETED follows, so observers see both
			// in that order; playing again needs a new openVideo.
			releasePlayer(true);
			setCurrentState(STATE_PLAYBACK_COMPLETED);
			targetState = STATE_IDLE;

			notifyCompletion(mp);
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			String errorInfo = String.valueOf(what);
			switch (what) {
			case MEDIA_ERROR_UNKNOWN:
				errorInfo = "MEDIA_ERROR_UNKNOWN";
				break;
			case ERROR_WASU_MEDIA_PLAYER_SERVER_DIED:
				errorInfo = "MEDIA_ERROR_SERVER_DIED";
				break;
			}

			// ERROR makes isInPlaybackState false, so a later resume reopens the video.
			setCurrentState(STATE_ERROR);
			targetState = STATE_IDLE;

			notifyError(mp, what, extra);
			// Returning true marks the error as handled, so the platform player does not also call
			// onCompletion.
			return true;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Only stored; each progress tick reports the latest percent.
			bufferPercent = percent;
		}
	};

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Attaches a surviving player to the new surface or opens the pending URI. If the view
			// was playing when its surface went away, start records PLAYING as the target, so the
			// new player starts in onPrepared.
			surfaceHolder = holder;
			if (mediaPlayer != null) {
				try {
					mediaPlayer.setDisplay(surfaceHolder);
				} catch (IllegalStateException e) {
					notifyError(mediaPlayer, WasuError.getErrorCode(100, 9), 0);
				}
			} else {
				openVideo();
			}
			if (resumeOnSurface) {
				start();
				resumeOnSurface = false;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			LogManager.info(TAG, "surfaceChanged w: " + width + " h: " + height + " CurrentState: " + currentState + " TargetState:" + targetState);
			// Acts only when the caller wants playback; start restarts a ready player and
			// otherwise just confirms the target.
			boolean isValidState = (targetState == STATE_PLAYING);
			if ((mediaPlayer != null) && (isValidState)) {
				// Only a seek still pending applies here; the clip start was applied when prepared.
				if (seekWhenPrepared != 0) {
					seekToPendingPosition();
				}
				start();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			LogManager.info(TAG, " surfaceDestroyed CurrentState: " + currentState + " TargetState:" + targetState);
			// Stops the progress loop, saves the clip-relative resume point from the last tick,
			// and releases the player with its target cleared; resumeOnSurface carries the intent
			// to play over to surfaceCreated.
			surfaceHolder = null;
			messageHandler.removeMessages(VideoHandler.MSG_PROGRESS);
			if (isInPlaybackState()) {
				seekWhenPrepared = (position - clipStart);
				LogManager.info(TAG, " surfaceDestroyed mSeekWhenPrepared: " + seekWhenPrepared);
			}
			if (currentState == STATE_PLAYING) {
				resumeOnSurface = true;
			}
			releasePlayer(true);
		}
	};

	private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// BUFFERING_START cancels a pending buffering check so the state stays BUFFERING, and
			// BUFFERING_END schedules that check 500 ms later instead of switching at once.
			// Returning false reports the info as not handled.
			String infoName = "";
			switch (what) {
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				infoName = "MEDIA_INFO_UNKNOWN";
				break;
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				infoName = "MEDIA_INFO_BAD_INTERLEAVING";
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				infoName = "MEDIA_INFO_NOT_SEEKABLE";
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				infoName = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				infoName = "MEDIA_INFO_METADATA_UPDATE";
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				infoName = "MEDIA_INFO_BUFFERING_START";

				messageHandler.removeMessages(VideoHandler.MSG_BUFFER_CHECK);
				setCurrentState(STATE_BUFFERING);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				infoName = "MEDIA_INFO_BUFFERING_END";

				Message message = messageHandler.obtainMessage(VideoHandler.MSG_BUFFER_CHECK);
				messageHandler.sendMessageDelayed(message, 500L);
			}

			notifyInfo(mp, what, extra);
			LogManager.info(TAG, " OnInfoListener.onInfo what: " + infoName + " extra: " + extra);
			return false;
		}
	};

	private onMessageListener messageListener = new onMessageListener() {
		@Override
		public boolean onMessage(MediaPlayer mp, int what, int extra, Object obj) {
			String whatName = "";
			// Maps the engine's advertisement messages to IMediaListener ad codes; any other
			// message is only logged.
			switch (what) {
			case onMessageListener.MESSAGE_INFO_ADVERTISEMENT_BEGIN:
				whatName = "MESSAGE_INFO_ADVERTISEMENT_BEGIN";
				notifyAdStatusChanged(IMediaListener.AD_START, extra, obj);
				break;
			case onMessageListener.MESSAGE_INFO_ADVERTISEMENT_END:
				whatName = "MESSAGE_INFO_ADVERTISEMENT_END";

				notifyAdStatusChanged(IMediaListener.AD_END, extra, obj);
				break;
			case onMessageListener.MESSAGE_INFO_AD_SINGLE_PLAY_START:
				whatName = "MESSAGE_INFO_AD_SINGLE_PLAY_START";
				notifyAdStatusChanged(IMediaListener.AD_SINGLE_START, extra, obj);
				break;
			case onMessageListener.MESSAGE_INFO_AD_SINGLE_PLAY_END:
				whatName = "MESSAGE_INFO_AD_SINGLE_PLAY_END";
				notifyAdStatusChanged(IMediaListener.AD_SINGLE_END, extra, obj);
				break;
			}
			LogManager.info(TAG, " OnMessageListener what:" + whatName);
			return false;
		}
	};

	/**
	 * Keyed by listener hashCode and holding weak references, so a listener must be kept alive
	 * elsewhere or it stops receiving events; addObserver ignores a second listener with the same
	 * hashCode.
	 */
	public SparseArray<WeakReference<IMediaListener>> observersArray = new SparseArray<WeakReference<IMediaListener>>();

	public void addObserver(IMediaListener listener) {
		if (observersArray.get(listener.hashCode()) == null) {
			observersArray.put(listener.hashCode(), new WeakReference<IMediaListener>(listener));
		}
	}

	public void removeObserver(IMediaListener mediaListener) {
		// Removes whichever entry has this hashCode.
		observersArray.remove(mediaListener.hashCode());
	}

	public void clearObservers() {
		observersArray.clear();
	}

	/**
	 * Like every notify method below, it walks the array by index and skips entries whose listener
	 * was collected; such entries stay until they are removed or cleared.
	 */
	private void notifyStart(MediaPlayer mp) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onStart(mp);
			}
		}
	}

	private void notifyPreparing(MediaPlayer mp) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onPreparing(mp);
			}
		}
	}

	private void notifyPrepareComplete(MediaPlayer mp) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onPrepareComplete(mp);
			}
		}
	}

	private void notifySeeking(MediaPlayer mp) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onSeeking(mp);
			}
		}
	}

	private void notifySeekComplete(MediaPlayer mp) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onSeekComplete(mp);
			}
		}
	}

	/**
	 * handleMessage passes the clip-relative position and the capped duration here; being
	 * protected, subclasses can call it too.
	 */
	protected void notifyProgress(int current, int duration, int bufferPercent) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onProgress(current, duration, bufferPercent);
			}
		}
	}

	private void notifyPause(MediaPlayer mp) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onPause(mp);
			}
		}
	}

	private void notifyResume(MediaPlayer mp) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onResume(mp);
			}
		}
	}

	private void notifyStop(MediaPlayer mp) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onStop(mp);
			}
		}
	}

	private void notifyCompletion(MediaPlayer mp) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onCompletion(mp);
			}
		}
	}

	/**
	 * Carries both player errors from errorListener and exceptions caught in openVideo and
	 * surfaceCreated.
	 */
	private void notifyError(MediaPlayer mp, int errorCode, int extra) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onError(mp, errorCode, extra);
			}
		}
	}

	private void notifyInfo(MediaPlayer mp, int what, int extra) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onInfo(mp, what, extra);
			}
		}
	}

	private void notifyStatusChanged(MediaPlayer mp, int status) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onStatusChanged(mp, status);
			}
		}
	}

	private void notifyAdStatusChanged(int what, int extra, Object obj) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				// Observers get the IMediaListener ad code and the engine's extra value.
				observer.get().onAdStatusChanged(what, extra);
			}
		}
	}

	/**
	 * Passes the number and message unchanged to each live observer.
	 */
	protected void notifyWasuError(int errorNumber, String message) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onWasuError(errorNumber, message);
			}
		}
	}

	protected void notifyWasuPlayLimit(int limitType, String message) {
		int size = observersArray.size();
		for (int i = 0; i < size; i++) {
			WeakReference<IMediaListener> observer = observersArray.valueAt(i);
			if (observer.get() != null) {
				observer.get().onWasuPlayLimit(limitType, message);
			}
		}
	}
}
