package com.nornezo.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParserException;

import com.nornezo.module.log.LogManager;
import com.nornezo.player.AdXmlParser.AdInfoList;
import com.nornezo.player.AdXmlParser.AdItem;

/**
 * 多源media播放器
 */
@SuppressLint("HandlerLeak")
public class AdMediaPlayer extends MediaPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        IPlayerInterface {
    private static final String TAG = AdMediaPlayer.class.getSimpleName();
    private static final int MSG_NOOP = 0; // 空消息
    /**
     * Posted to progressHandler every 50 ms while a clip plays (100 ms while buffering) to sample
     * the position and drive the switch to an ad break.
     */
    private static final int MSG_PROGRESS = 256; // 每隔一段时间查询播放时间的消息
    /**
     * Sent by the duration-probe thread once mediaDuration is set; its handler builds the ad
     * schedule and opens the first clip.
     */
    private static final int MSG_DURATION = 4097; // 媒体时长获取完成

    /**
     * Marks a multi-source URL; the text after it, up to the next key or the end of the string, is
     * the URL-encoded media URL.
     */
    private static final String PREFIX_MULTISOURCE = "multisource://mediaurl="; // 多源url的头
    /**
     * Keys may appear in any order: parseMultiSourceUrl sorts their positions, and each value runs
     * up to the next key.
     */
    private static final String ADV_PATH_KEY = ";advpath="; // 广告xml文件信息在多源url中的key
    /**
     * This value and the resume time are parsed as integers after trimming and used as
     * milliseconds.
     */
    private static final String DURATION_KEY = ";mediaduration="; // 媒体时长信息在多源url中的key
    private static final String RESUME_TIME_KEY = ";mediaresumetime="; // 续播时间信息在多源url中的key

    /**
     * The player that actually decodes. restartPlayer and setMultiDataSource release it and create
     * a new instance on every clip switch, so a reference to it held across a switch points to a
     * released player.
     */
    private MediaPlayer mediaPlayer = null; // 保存的实际播放器对象（在其基础上做了封装）
    private AdXmlParser adXmlParser = null; // 解析广告xml文件的对象
    private Surface surface; // 保存设置设置给此播放器的surface
    /**
     * The ad break that is scheduled or playing; a duration of 0 means no break. The object is
     * reused: resetAdInfoSet empties it and updateAdInfoSet fills it again.
     */
    private AdInfoSet adInfoSet = null; // 当前正在播放的广告片组或空，初始化为空
    private SurfaceHolder surfaceHolder; // 存放设置给此播放器的SurfaceHolder
    private EventHandler eventHandler; // 消息队列用于派发回调事件
    /**
     * Every group read from the ad XML; parseMultiSourceUrl clears it for each new multi-source
     * URL.
     */
    private AdInfoList parsedAdList = null; // 从广告xml文件中解析出的所有片段信息，初始化为空
    /**
     * The groups that buildAdSchedule picks for mediaDuration; updateAdInfoSet searches only
     * these.
     */
    private AdInfoList scheduledAdList = null; // 当前需要播放的广告片段信息，初始化为空

    private String mediaUrl; // 保存媒体视频或音频url
    private String advPath; // 保存广告xml文件url
    /**
     * The URL handed to the next inner player: either mediaUrl or the URL of the first ad of a
     * pre-roll break.
     */
    private String nextPlayUrl; // 保存下一段待播放url
    /**
     * Set from the URL, then overwritten by the probe thread in fetchDuration; buildAdSchedule
     * chooses ad groups by it.
     */
    private int mediaDuration = 0; // 媒体时长,用于多源调用
    /**
     * Media position to seek to once the media is prepared; it comes from the URL or, when
     * playback returns from a break, from currentPosition.
     */
    private int resumeTime = 0; // 媒体续播时间,用于多源调用
    private boolean multiSource = false; // 是不是多源播放模式
    /**
     * Last sampled media position. The poll does not update it while an ad plays, so it keeps the
     * media time at which the break began.
     */
    private int currentPosition = 0; // 当前播放时间，多源的话
    /**
     * Set when resumeTime > 0, so that start() or onPrepared seeks before starting; onSeekComplete
     * clears it when that seek ends.
     */
    private boolean needSeekBeforeStart = false; // 启动前是否有定位
    private SourceType sourceType = SourceType.SOURCE_TYPE_NULL; // 当前播放源类型
    /**
     * Set by restartPlayer so that onPrepared starts a media clip itself instead of reporting it
     * to the client as prepared.
     */
    private boolean restarting = false; // 播放切换时重置状态
    /**
     * Set when the media clip ends; if no ad is left to play after that, completion is passed to
     * the client.
     */
    private boolean mediaCompleted = false; // 媒体播放已结束
    /**
     * While set, onCompletion only reports completion and opens no next clip.
     */
    private boolean stopped = false; // 播放被停止
    private boolean seeking = false; // 正在定位中
    /**
     * Toggled by the buffering-start and buffering-end info events; while true, the progress poll
     * only reschedules itself.
     */
    private boolean buffering = false; // 正在缓冲
    /**
     * WAIT_FORCHANGE means an upcoming break was found and the poll waits for its start; CHANGED
     * means the switch to that break was made.
     */
    private ChangeFlag changeFlag = ChangeFlag.CHANGE_FLAG_NULL; // 切换广告片状态
    /**
     * Position inside the current clip: for the media it equals currentPosition, for an ad it is
     * that ad's own position.
     */
    private int clipPlayingTime = 0; // 当前片段已播放的时长，单位为ms
    private int bufferingPercent = 0; // 缓冲百分比

    /**
     * Held only around the write in setSourceType; the places that read sourceType take no lock.
     */
    Lock lock = new ReentrantLock(); // 锁
    /**
     * This class's own copy of the inner player's life-cycle state; stop() reads it to choose
     * reset over stop after an error.
     */
    PlayerState playerState = PlayerState.PLAYER_STATE_NULL; // 当前播放器状态
    /**
     * Saved by the setDataSource overloads that take headers; when both headers and context are
     * set, each later clip is opened with setDataSource(context, uri, headers).
     */
    Map<String, String> headers = null; // 用于保存http头信息
    Context context = null; // 保存应用的Context

    // 播放器消息回调接口
    public onMessageListener messageListener = null;

    enum ChangeFlag {
        CHANGE_FLAG_NULL, // 空
        CHANGE_FLAG_WAIT_FORCHANGE, // 等待切换
        CHANGE_FLAG_CHANGED, // 已切换
    }

    /**
     * Follows the states of the platform MediaPlayer life cycle; the value is set here on each
     * transition rather than queried from the inner player.
     */
    enum PlayerState {
        PLAYER_STATE_NULL, PLAYER_STATE_IDLE, PLAYER_STATE_INITIALIZED, PLAYER_STATE_PREPARING, PLAYER_STATE_PREPARED, PLAYER_STATE_STARTED, PLAYER_STATE_PAUSED, PLAYER_STATE_STOPPED, PLAYER_STATE_PLAYCOMPLETED, PLAYER_STATE_END, PLAYER_STATE_ERROR
    }

    /**
     * The kind of clip the inner player holds. NULL means no source is set yet, and
     * updateAdInfoSet then looks only for a break at the given time, as a pre-roll.
     */
    enum SourceType {
        SOURCE_TYPE_NULL, SOURCE_TYPE_MEDIA, SOURCE_TYPE_ADV
    }

    // 广告片组信息
    class AdInfoSet {
        /**
         * A value of -1 is kept as given by the schedule; such groups are gathered only after the
         * media time passes the start of the last group.
         */
        int startTime; // 片段开始时间
        int duration; // 片段时长
        /**
         * The sum of playTime over the ads already finished in this break; getAdjustedPosition
         * adds it to the position of the current ad.
         */
        int offset; // 已播放的片段时长，随着片段播放而递增
        /**
         * nextAdUrl advances this index when it hands out an ad, so the ad that is playing sits at
         * playIndex - 1.
         */
        int playIndex; // 下一个要播放的位置
        List<AdItem> ads; // 片段包含的所有广告

        public AdInfoSet() {
            startTime = 0;
            duration = 0;
            offset = 0;
            playIndex = 0;
            ads = null;
        }
    }

    /**
     * Creates the inner player at once, so most methods work before a source is set; listeners are
     * attached only when a source is loaded.
     */
    public AdMediaPlayer() {
        super();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            playerState = PlayerState.PLAYER_STATE_IDLE;
        }

        // Handler() with no Looper argument binds to the Looper of the constructing thread. The
        // same holds for progressHandler, so that thread must have a Looper.
        eventHandler = new EventHandler(this);
    }

    /**
     * Advertisement begin and end events reach this listener through eventHandler, but the start
     * and end events of single ads are called directly on the current thread from nextAdUrl and
     * advanceAdOffset.
     */
    @Override
    public boolean setOnMessageListener(onMessageListener listener) {
        messageListener = listener;
        return true;
    }

    /**
     * Must run for every new inner player. The wrapper takes all seven callbacks itself; the
     * client's listeners are kept in fields and called from EventHandler.
     */
    protected void attachListeners() {
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    /**
     * Handles two kinds of seek. A seek from seekTo (seeking set) is reported to the client and
     * restarts the poll for the media. The resume seek issued by start() or onPrepared is not
     * reported: it clears its request, starts the player and restarts the poll.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        this.playerState = PlayerState.PLAYER_STATE_STARTED;

        if (this.seeking) {
            LogManager.debug(TAG, "onSeekComplete send message");
            eventHandler.sendEmptyMessageDelayed(MSG_SEEK_COMPLETE, 0);
            this.seeking = false;

            if (this.sourceType == SourceType.SOURCE_TYPE_MEDIA) {
                this.progressHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 50);
            }
            return;
        }

        // Clearing needSeekBeforeStart and resumeTime keeps a later start() or onPrepared from
        // seeking to the resume point again.
        if (this.sourceType == SourceType.SOURCE_TYPE_MEDIA && this.needSeekBeforeStart) {
            this.needSeekBeforeStart = false;
            this.resumeTime = 0;
            LogManager.debug(TAG, "onSeekComplete");
            startPlayer();
            this.progressHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 50);

        }
    }

    /**
     * Returns true, so the inner player does not also call its completion callback; EventHandler
     * decides whether completion follows, based on the client's error listener.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Message message = Message.obtain();
        message.what = MSG_ERROR;
        message.arg1 = what;
        message.arg2 = extra;
        LogManager.debug(TAG, "onError send message arg1 = " + message.arg1 + ", arg2 = " + message.arg2);
        playerState = PlayerState.PLAYER_STATE_ERROR;
        eventHandler.sendMessageDelayed(message, 0);

        return true;
    }

    /**
     * Every info event is relayed to the client; the buffering start and end events also toggle
     * the flag that pauses the progress poll.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Message message = Message.obtain();
        message.what = MSG_INFO;
        message.arg1 = what;
        message.arg2 = extra;
        LogManager.debug(TAG, "onInfo send message arg1 = " + message.arg1 + ", arg2 = " + message.arg2);

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                buffering = true;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                buffering = false;
                break;
            default:
                break;
        }

        eventHandler.sendMessageDelayed(message, 0);

        return true;
    }

    /**
     * Relayed unchanged; the size is that of whichever clip is loaded, media or ad.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Message msg = new Message();
        msg.what = MSG_VIDEO_SIZE;
        msg.arg1 = width;
        msg.arg2 = height;

        LogManager.debug(TAG, "onVideoSizeChanged send message");
        eventHandler.sendMessageDelayed(msg, 0);
    }

    /**
     * Picks the next clip when the inner player finishes. After the media it plays any ad left in
     * the current break, or else reports completion. After an ad it plays the next ad of the
     * break, or returns to the media once the break runs out.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        boolean hadNextUrl = false;
        playerState = PlayerState.PLAYER_STATE_PLAYCOMPLETED;
        progressHandler.removeMessages(MSG_PROGRESS);
        LogManager.debug(TAG, "onCompletion mCurrentSourceType = " + sourceType);
        if (sourceType == SourceType.SOURCE_TYPE_MEDIA) {
            mediaCompleted = true;
        } else {
            // Marks the ad that just ended (at playIndex - 1) as played and adds its playTime to
            // the break offset.
            advanceAdOffset();
        }

        // A stopped player only reports completion and opens nothing more.
        if (stopped) {
            LogManager.debug(TAG, "onCompletion send message");
            eventHandler.sendEmptyMessageDelayed(MSG_COMPLETION, 0);

        } else {
            // nextAdUrl advances playIndex and fires the single-ad start event, so it is called
            // once for each clip switch.
            String nextUrl = nextAdUrl();
            if (null != nextUrl && !nextUrl.isEmpty()) {
                hadNextUrl = true;

                // Only a switch away from the media raises ADVERTISEMENT_BEGIN; going from one ad
                // to the next sends no such event.
                if (this.sourceType == SourceType.SOURCE_TYPE_MEDIA) {
                    // 媒体切换到广告事件
                    Message message = new Message();
                    message.what = MSG_MESSAGE;
                    message.arg1 = onMessageListener.MESSAGE_INFO_ADVERTISEMENT_BEGIN;
                    eventHandler.sendMessageDelayed(message, 0);
                    setSourceType(SourceType.SOURCE_TYPE_ADV);
                }

            } else {
                // No ad is left and the media has ended, so playback is over.
                if (mediaCompleted) {
                    LogManager.debug(TAG, "onCompletion send message");
                    eventHandler.sendEmptyMessageDelayed(MSG_COMPLETION, 0);
                    progressHandler.removeMessages(MSG_PROGRESS);
                } else {
                    LogManager.debug(TAG, "onCompletion change source from adv-->media");
                    nextUrl = mediaUrl;
                    hadNextUrl = true;

                    // 发送广告away事件
                    Message message = new Message();
                    message.what = MSG_MESSAGE;
                    message.arg1 = onMessageListener.MESSAGE_INFO_ADVERTISEMENT_END;
                    eventHandler.sendMessageDelayed(message, 0);
                    setSourceType(SourceType.SOURCE_TYPE_MEDIA);
                    // currentPosition froze when the break began. For example, if the break fired
                    // at a sample of 30020 ms, resumeTime becomes 30020 and onPrepared seeks there
                    // before starting.
                    resumeTime = currentPosition;
                    if (resumeTime > 0) {
                        needSeekBeforeStart = true;
                    }
                }
            }

            // A failure to open the next clip is reported to the client as an error.
            if (hadNextUrl && null != nextUrl && !nextUrl.isEmpty()) {
                // restartPlayer sets restarting, so when the new clip is prepared, a media clip is
                // started by onPrepared, while an ad clip is reported to the client as prepared.
                try {
                    restartPlayer(nextUrl);
                } catch (IllegalArgumentException e) {
                    LogManager.error(TAG, "RestartPlayer failed: " + e.getMessage());
                    e.printStackTrace();
                    onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
                } catch (IllegalStateException e) {
                    LogManager.error(TAG, "RestartPlayer failed: " + e.getMessage());
                    e.printStackTrace();
                    onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
                } catch (IOException e) {
                    LogManager.error(TAG, "RestartPlayer failed: " + e.getMessage());
                    e.printStackTrace();
                    onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        }
    }

    /**
     * Cached so getCurrentBufferingPercent can answer without asking the inner player;
     * EventHandler clears it when buffering ends.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Message message = new Message();
        message.what = MSG_BUFFERING;
        message.arg1 = percent;
        LogManager.debug(TAG, "onBufferingUpdate send message bufPersent = " + message.arg1);
        bufferingPercent = message.arg1;
        eventHandler.sendMessageDelayed(message, 0);

    }

    /**
     * Reports prepared to the client for the first clip and for every ad. A media clip reopened by
     * restartPlayer is started here, with a seek first when a resume position is pending.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!this.restarting || this.sourceType != SourceType.SOURCE_TYPE_MEDIA) {
            LogManager.debug(TAG, "onPrepared send message");
            eventHandler.sendEmptyMessageDelayed(MSG_PREPARED, 0);
            playerState = PlayerState.PLAYER_STATE_PREPARED;
        } else {
            if (needSeekBeforeStart) {
                // The seek and the start are both issued now; onSeekComplete later calls start
                // again and begins the poll.
                mediaPlayer.seekTo(resumeTime);
                playerState = PlayerState.PLAYER_STATE_PAUSED;
                startPlayer();
            } else {
                // 切换无seek，切换下个片源
                restarting = false;
                startPlayer();
                playerState = PlayerState.PLAYER_STATE_STARTED;
                progressHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 50);
            }
        }
    }

    /**
     * Message codes for EventHandler only; progressHandler has its own queue and codes, so a value
     * may appear in both sets.
     */
    private static final int MSG_NONE = 0;
    private static final int MSG_PREPARED = 1;
    private static final int MSG_COMPLETION = 2;
    private static final int MSG_BUFFERING = 3;
    private static final int MSG_SEEK_COMPLETE = 4;
    private static final int MSG_VIDEO_SIZE = 5;
    private static final int MSG_ERROR = 100;
    private static final int MSG_INFO = 200;
    private static final int MSG_MESSAGE = 1000;

    // 消息分发
    private class EventHandler extends Handler {
        private AdMediaPlayer player;

        public EventHandler(AdMediaPlayer mp) {
            super();
            player = mp;
        }

        /**
         * Defers each callback to a later turn of the constructing thread's Looper, so clients get
         * every event on that thread and see this wrapper as the player, not the inner one.
         */
        @Override
        public void handleMessage(Message msg) {
            if (player == null) {
                LogManager.warning(TAG, "handleMessage player = null");
                return;
            }

            LogManager.verbose(TAG, "handleMessage msg=" + msg.what);

            switch (msg.what) {
                case MSG_NONE:
                    break;

                case MSG_ERROR: {
                    LogManager.error(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    // If there is no error listener, or it returns false, completion follows, as
                    // with the platform player.
                    boolean error_handled = false;
                    if (errorListener != null) {
                        error_handled = errorListener.onError(player, msg.arg1, msg.arg2);
                    }
                    if (completionListener != null && !error_handled) {
                        completionListener.onCompletion(player);
                    }
                }
                return;

                case MSG_INFO: {
                    LogManager.info(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    if (infoListener != null) {
                        infoListener.onInfo(player, msg.arg1, msg.arg2);
                    }
                    // Buffering has ended, so the cached percent is cleared after the client has
                    // seen the event.
                    if (msg.arg1 == MEDIA_INFO_BUFFERING_END) {
                        bufferingPercent = 0;
                    }
                }
                return;

                case MSG_MESSAGE: {
                    if (messageListener != null) {
                        // Every MSG_MESSAGE built in this class leaves arg2 at 0 and passes no
                        // object.
                        messageListener.onMessage(player, msg.arg1, msg.arg2, null);
                    }
                }
                return;

                case MSG_PREPARED: {
                    if (preparedListener != null)
                        preparedListener.onPrepared(player);
                }
                return;

                case MSG_COMPLETION: {
                    if (completionListener != null)
                        completionListener.onCompletion(player);
                }
                return;

                case MSG_BUFFERING: {
                    if (bufferingListener != null) {
                        bufferingListener.onBufferingUpdate(player, msg.arg1);
                    }
                }
                return;

                case MSG_SEEK_COMPLETE: {
                    if (seekCompleteListener != null) {
                        seekCompleteListener.onSeekComplete(player);
                    }
                }
                return;

                case MSG_VIDEO_SIZE: {
                    if (videoSizeListener != null) {
                        videoSizeListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
                    }
                }
                return;

                default:
                    LogManager.error(TAG, "Unknown message type " + msg.what);
                    return;
            }
        }
    }

    /**
     * Sets the {@link MediaPlayer.OnPreparedListener} to use when the media source is ready for playback.
     *
     * @param listener the listener to use
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // The setters only store the listener; the inner player keeps this wrapper as its
        // listener, and EventHandler forwards each event to the stored one.
        preparedListener = listener;
    }

    /**
     * Sets the {@link MediaPlayer.OnCompletionListener} to use when playback of the media source completes
     * completes.
     *
     * @param listener the listener to use
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        // Also called after an error that the error listener does not handle.
        completionListener = listener;
    }

    /**
     * Sets the {@link MediaPlayer.OnBufferingUpdateListener} to use when the buffering message changes.
     *
     * @param listener the listener to use
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    /**
     * Sets the {@link MediaPlayer.OnSeekCompleteListener} to use when a seek operation of the media source completes.
     *
     * @param listener the listener to use
     */
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    /**
     * Sets the {@link MediaPlayer.OnVideoSizeChangedListener} to use when the size of the video is first known or
     * updated.
     *
     * @param videoSizeListener the listener to use
     */
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener videoSizeListener) {
        this.videoSizeListener = videoSizeListener;
    }

    /**
     * Sets the {@link MediaPlayer.OnErrorListener} to use when an error occurs during playback.
     *
     * @param errorListener the listener to use
     */
    @Override
    public void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Sets the {@link MediaPlayer.OnInfoListener} to use for Notable informational events such as buffering.
     *
     * @param infoListener the listener to use
     */
    @Override
    public void setOnInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * The client's listeners; release() sets each of them to null.
     */
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;

    /**
     * @see IPlayerInterface#isHardware()
     */
    @Override
    public boolean isHardware() {
        // Always true for this wrapper.
        return true;
    }

    /**
     * @see IPlayerInterface#setDisplay(SurfaceHolder)
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        // The holder and its surface are both kept, so restartPlayer and setMultiDataSource can
        // attach them to each new inner player; the holder takes priority there.
        this.surfaceHolder = sh;
        if (sh != null) {
            this.surface = sh.getSurface();
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(sh);
            }
        } else {
            this.surface = null;
        }
    }

    /**
     * @see IPlayerInterface#setSurface(Surface)
     */
    @Override
    public void setSurface(Surface surface) {
        // A null surface is stored but not passed on, so the current inner player keeps its old
        // output.
        this.surface = surface;
        if (null != this.surface && null != mediaPlayer) {
            mediaPlayer.setSurface(this.surface);
        }
    }

    /**
     * @see IPlayerInterface#setDataSource(Context, Uri)
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        // Delegates with null headers, which leads in turn to setDataSource(String).
        if (context == null || mediaPlayer == null) {
            throw new IllegalArgumentException();
        }
        LogManager.debug(TAG, "setDataSource(context,uri) in");
        setDataSource(context, uri, null);
    }

    /**
     * @see IPlayerInterface#setDataSource(String)
     */
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        // A plain URL is loaded into the inner player directly. A multi-source URL that has ads is
        // only parsed, and the first clip is opened later by prepareAsync and the probe thread. A
        // null path throws NullPointerException here.
        if (path.isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            LogManager.debug(TAG, "AndMediaPlayer setDataSource(path) in");
            playerState = PlayerState.PLAYER_STATE_IDLE;
        }

        // Parsing first may turn multiSource off when the ad XML yields no groups; the media then
        // takes the plain path below.
        parseMultiSourceUrl(path);
        stopped = false;
        if (resumeTime > 0) {
            needSeekBeforeStart = true;
        }

        if (mediaPlayer != null) {
            // Reset returns the inner player to idle, so setDataSource is allowed even after
            // earlier playback.
            mediaPlayer.reset();
        }

        if (!multiSource) {
            nextPlayUrl = mediaUrl;
            setSourceType(SourceType.SOURCE_TYPE_MEDIA);
            LogManager.debug(TAG, "setDataSource mNextPlayUrl = " + nextPlayUrl);
            attachListeners();
            mediaPlayer.setDataSource(nextPlayUrl);
        }
    }

    /**
     * @see IPlayerInterface#setDataSource(FileDescriptor)
     */
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        // A file descriptor skips URL parsing, so no ads are played for it.
        if (mediaPlayer == null) {
            throw new IllegalStateException();
        }
        setSourceType(SourceType.SOURCE_TYPE_MEDIA);
        attachListeners();
        mediaPlayer.setDataSource(fd);
    }

    /**
     * @see IPlayerInterface#setDataSource(FileDescriptor, long, long)
     */
    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException,
            IllegalStateException {
        if (mediaPlayer == null) {
            throw new IllegalStateException();
        }
        setSourceType(SourceType.SOURCE_TYPE_MEDIA);
        attachListeners();
        mediaPlayer.setDataSource(fd, offset, length);
    }

    /**
     * @see IPlayerInterface#prepare()
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {
        // Goes straight to the inner player and skips multi-source setup; a multi-source URL with
        // ads is opened only through prepareAsync.
        if (mediaPlayer == null) {
            throw new IllegalStateException();
        }
        mediaPlayer.prepare();
    }

    /**
     * @see IPlayerInterface#prepareAsync()
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        // In multi-source mode the client's prepared callback comes only after the probe thread
        // ends and setMultiDataSource opens the first clip.
        if (mediaPlayer == null) {
            throw new IllegalStateException();
        }
        if (multiSource) {
            fetchDurationAsync();
        } else {
            mediaPlayer.prepareAsync();
        }
    }

    /**
     * @see IPlayerInterface#start()
     */
    @Override
    public void start() throws IllegalStateException {
        // When a resume seek is pending, it is issued before start, and the poll then begins from
        // onSeekComplete rather than here.
        if (mediaPlayer == null) {
            throw new IllegalStateException();
        }

        LogManager.debug(TAG, "start(): mbNeedSeekBeforeStart = " + needSeekBeforeStart);
        if (this.sourceType == SourceType.SOURCE_TYPE_MEDIA && needSeekBeforeStart) {
            mediaPlayer.seekTo(resumeTime);
            this.playerState = PlayerState.PLAYER_STATE_PAUSED;
            LogManager.debug(TAG, "start(): immidiate start after call seekTo");
            startPlayer();
        } else {
            startPlayer();
            this.progressHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 50);
            this.playerState = PlayerState.PLAYER_STATE_STARTED;
        }
    }

    /**
     * @see IPlayerInterface#stop()
     */
    @Override
    public void stop() throws IllegalStateException {
        // Ends with clearPlaybackState, which drops the URLs and ad state, so the player needs a
        // new setDataSource before it can play again.
        if (mediaPlayer == null) {
            throw new IllegalStateException();
        }
        stopped = true;
        buffering = false;
        progressHandler.removeMessages(MSG_PROGRESS);
        changeFlag = ChangeFlag.CHANGE_FLAG_NULL;

        // A player in error is reset to idle, where stop is not allowed.
        if (playerState == PlayerState.PLAYER_STATE_ERROR) {
            mediaPlayer.reset();
        } else {
            mediaPlayer.stop();
        }
        playerState = PlayerState.PLAYER_STATE_STOPPED;
        LogManager.debug(TAG, "stop 00000001");
        clearPlaybackState();
    }

    /**
     * @see IPlayerInterface#pause()
     */
    @Override
    public void pause() throws IllegalStateException {
        // Removing the poll freezes currentPosition and ad switching until start() posts it again.
        if (mediaPlayer == null) {
            throw new IllegalStateException();
        }
        mediaPlayer.pause();
        progressHandler.removeMessages(MSG_PROGRESS);
    }

    /**
     * @see IPlayerInterface#setWakeMode(Context, int)
     */
    @Override
    public void setWakeMode(Context context, int mode) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setWakeMode(context, mode);
    }

    /**
     * @see IPlayerInterface#setScreenOnWhilePlaying(boolean)
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    /**
     * @see IPlayerInterface#getVideoWidth()
     */
    @Override
    public int getVideoWidth() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoWidth();
    }

    /**
     * @see IPlayerInterface#getVideoHeight()
     */
    @Override
    public int getVideoHeight() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoHeight();
    }

    /**
     * @see IPlayerInterface#isPlaying()
     */
    @Override
    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    /**
     * @see IPlayerInterface#seekTo(int)
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        // Only media seeks move the position; they also drop the current break so the next poll
        // looks for a break after msec.
        if (mediaPlayer == null) {
            return;
        }

        // Seeks apply only to the media. One during an ad is ignored and completes at once.
        if (this.sourceType == SourceType.SOURCE_TYPE_MEDIA) {
            // seeking sends the next onSeekComplete on to the client.
            seeking = true;
            progressHandler.removeMessages(MSG_PROGRESS);

            // Set at once, so getCurrentPosition reports the target before the seek finishes.
            currentPosition = msec;

            // Example: with a break due at 60000 ms and a seek from 10000 to 70000, the emptied
            // break lets the poll call updateAdInfoSet(70000), so the next break comes from groups
            // after 70000 and the 60000 break is not played.
            resetAdInfoSet();
            changeFlag = ChangeFlag.CHANGE_FLAG_NULL;
            LogManager.debug(TAG,"seekTo seek position = " + msec);
            mediaPlayer.seekTo(msec);
            playerState = PlayerState.PLAYER_STATE_PAUSED;
        } else {
            eventHandler.sendEmptyMessageDelayed(MSG_SEEK_COMPLETE, 0);
        }
    }


    /**
     * @see IPlayerInterface#seekToSyncFrame(int)
     */
    @Override
    public void seekToSyncFrame(int msec) {
        seekTo(msec);
    }

    /**
     * @see IPlayerInterface#getCurrentPosition()
     */
    @Override
    public int getCurrentPosition() {
        // Returns the last sampled media position, not the inner player's, so during an ad it
        // stays at the time the break began.
        if (mediaPlayer == null) {
            return 0;
        }
        return currentPosition;
    }

    /**
     * @see IPlayerInterface#getDuration()
     */
    @Override
    public int getDuration() {
        // In multi-source mode the media length from the URL or the probe is returned, since the
        // inner player may hold an ad.
        if (mediaPlayer == null) {
            return 0;
        }
        if (multiSource) {
            return mediaDuration;
        }
        return mediaPlayer.getDuration();
    }

    /**
     * @see IPlayerInterface#release()
     */
    @Override
    public void release() {
        // Releases both the inner player and the base player, drops all pending handler messages
        // and clears the listeners; with mediaPlayer null, most methods afterwards return early or
        // throw IllegalStateException.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.release();

        progressHandler.removeCallbacksAndMessages(null);
        eventHandler.removeCallbacksAndMessages(null);
        // 置空状态
        clearPlaybackState();

        preparedListener = null;
        bufferingListener = null;
        completionListener = null;
        seekCompleteListener = null;
        errorListener = null;
        infoListener = null;
        videoSizeListener = null;
        playerState = PlayerState.PLAYER_STATE_END;
        mediaPlayer = null;
    }

    /**
     * @see IPlayerInterface#reset()
     */
    @Override
    public void reset() {
        // Drops only the eventHandler queue; the progress poll and the parsed ad state are left as
        // they are.
        LogManager.debug(TAG, "reset");
        mediaPlayer.reset();

        eventHandler.removeCallbacksAndMessages(null);
        // A reset player is not buffering, or the poll would hold back the next duration message.
        buffering = false;
        playerState = PlayerState.PLAYER_STATE_IDLE;
    }

    /**
     * @see IPlayerInterface#setAudioStreamType(int)
     */
    @Override
    public void setAudioStreamType(int streamtype) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setAudioStreamType(streamtype);
    }

    /**
     * @see IPlayerInterface#setLooping(boolean)
     */
    @Override
    public void setLooping(boolean looping) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setLooping(looping);
    }

    /**
     * @see IPlayerInterface#isLooping()
     */
    @Override
    public boolean isLooping() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isLooping();
    }

    /**
     * @see IPlayerInterface#setVolume(float, float)
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * @see IPlayerInterface#setDataSource(Context, Uri, Map)
     */
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        // Without headers this falls back to setDataSource(String). With headers it repeats the
        // steps of that method but opens the media through the context and headers, which later
        // clip switches reuse.
        if (mediaPlayer == null) {
            throw new IllegalStateException();
        }
        // Stored even when headers is null, but new clips use the context path only when headers
        // is also set.
        this.context = context;
        this.headers = headers;

        final String sourceUrl = uri.toString();
        if (headers == null) {
            setDataSource(sourceUrl);
        } else {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                LogManager.debug(TAG, "setDataSource(context,uri,headers) in");
                playerState = PlayerState.PLAYER_STATE_IDLE;
            }
            if (mediaPlayer == null) {
                return;
            }
            this.headers = headers;
            parseMultiSourceUrl(sourceUrl);
            stopped = false;
            if (resumeTime > 0) {
                needSeekBeforeStart = true;
            }
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            if (!multiSource) {
                nextPlayUrl = mediaUrl;
                this.setSourceType(SourceType.SOURCE_TYPE_MEDIA);

                Uri nextUri = Uri.parse(nextPlayUrl);
                LogManager.debug(TAG, "setDataSource mNextPlayUrl = " + nextPlayUrl);
                mediaPlayer.setDataSource(this.context, nextUri, this.headers);
                attachListeners();
            }
        }
    }

    /**
     * @see IPlayerInterface#setDataSource(String, Map)
     */
    @Override
    public void setDataSource(String path, Map<String, String> headers) throws IOException, IllegalArgumentException,
            IllegalStateException {
        // An empty path throws IllegalStateException here, while setDataSource(String) throws
        // IllegalArgumentException for one.
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException();
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            LogManager.debug(TAG, "setDataSource in");
            playerState = PlayerState.PLAYER_STATE_IDLE;
        }
        if (headers == null) {
            setDataSource(path);
        } else {
            this.headers = headers;
            parseMultiSourceUrl(path);
            stopped = false;
            if (resumeTime > 0) {
                needSeekBeforeStart = true;
            }
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            if (!multiSource) {
                nextPlayUrl = mediaUrl;
                this.setSourceType(SourceType.SOURCE_TYPE_MEDIA);

                LogManager.debug(TAG, "setDataSource mNextPlayUrl = " + nextPlayUrl);
                mediaPlayer.setDataSource(nextPlayUrl, this.headers);
                attachListeners();
            }
        }
    }

    /**
     * @see IPlayerInterface#setConfigFile(String)
     */
    @Override
    public void setConfigFile(String configPath) {
    }

    /**
     * Does nothing; advPath is set only from the advpath key of a multi-source URL.
     */
    public void setAdPath(String path) {
    }

    /**
     * @see IPlayerInterface#setConfig(int, int)
     */
    @Override
    public void setConfig(int cfgId, int value) {
    }

    /**
     * @see IPlayerInterface#getConfig(int, int[])
     */
    @Override
    public int getConfig(int cfgId, int[] valueList) {
        // valueList needs at least one element; the answer goes into valueList[0], and the method
        // returns 0 for every key.
        LogManager.debug(TAG, "getConfig in cfgId = " + cfgId);
        switch (cfgId) {
            // The first key gives the length in ms of the current break, or 0 when none is set.
            case WasuMediaPlayer.CONFIG_KEY_ONE: // 当前广告片组时长
                LogManager.debug(TAG, "getConfig in mNextADInfoSet = " + adInfoSet);
                if (adInfoSet == null) {
                    valueList[0] = 0;
                } else {
                    valueList[0] = adInfoSet.duration;
                }
                break;
            // The second key gives the time inside the whole break: with ads of 15000 and 10000 ms
            // and the second one at 4000 ms, offset 15000 plus 4000 gives 19000; it is 0 when no
            // break is set.
            case WasuMediaPlayer.CONFIG_KEY_TWO: // 当前播放时间
                valueList[0] = getAdjustedPosition(clipPlayingTime);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * @see IPlayerInterface#captureFrame(int)
     */
    @Override
    public Bitmap captureFrame(int format) {
        // bitmapSize is 4 bytes per pixel for RGBA_8888 and 2 for RGB_565, so 1280x720 gives
        // 3686400 or 1843200 bytes; with no video, width or height is 0 and createBitmap throws
        // IllegalArgumentException.
        Bitmap.Config bmpConfig = Bitmap.Config.RGB_565;
        int bitmapSize = 0;
        int width = getVideoWidth();
        int height = getVideoHeight();
        final int pixelNum = width * height;
        switch (format) {
            case PixelFormat.RGBA_8888:
                bmpConfig = Bitmap.Config.ARGB_8888;
                bitmapSize = pixelNum << 2;
                break;
            case PixelFormat.RGB_565:
                bmpConfig = Bitmap.Config.RGB_565;
                bitmapSize = pixelNum << 1;
                break;
            default:
                LogManager.error(TAG, "Unsupported pixel format");
                return null;
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, bmpConfig);
        byte pixels[] = new byte[bitmapSize];
        ByteBuffer bbf = ByteBuffer.wrap(pixels);
        bmp.copyPixelsFromBuffer(bbf);

        return bmp;
    }

    /**
     * @see IPlayerInterface#getCurrentBufferingPercent()
     */
    @Override
    public int getCurrentBufferingPercent() {
        if (mediaPlayer == null) {
            return 0;
        }
        return bufferingPercent;
    }

    // 解析多源url
    protected void parseMultiSourceUrl(String strMediaAdvUrl) {
        String strSourceUrl = null;
        if (strMediaAdvUrl == null || strMediaAdvUrl.isEmpty()) {
            return;
        }
        int totalLength = strMediaAdvUrl.length();
        if (strMediaAdvUrl.contains(PREFIX_MULTISOURCE)) {
            multiSource = true;
            // A URL without an ad path has no ads, whatever an earlier source had.
            advPath = null;
            parsedAdList = null;
        } else {
            multiSource = false;
            // A plain URL sets only mediaUrl; mediaDuration and resumeTime keep whatever they held
            // before.
            mediaUrl = strMediaAdvUrl;
            return;
        }
        int prefixPos = -1;
        int advPathPos = -1;
        int durationPos = -1;
        int resumeTimePos = -1;
        String strMediaDur = null;
        String strMediaResuTime = null;
        // Positions of the keys that were found; once sorted, each value ends where the next key
        // begins, whatever the order of the keys in the URL.
        List<Integer> list = new ArrayList<Integer>();
        prefixPos = strMediaAdvUrl.indexOf(PREFIX_MULTISOURCE);
        if (strMediaAdvUrl.contains(ADV_PATH_KEY)) {
            advPathPos = strMediaAdvUrl.indexOf(ADV_PATH_KEY);
        }
        if (strMediaAdvUrl.contains(DURATION_KEY)) {
            durationPos = strMediaAdvUrl.indexOf(DURATION_KEY);
        }
        if (strMediaAdvUrl.contains(RESUME_TIME_KEY)) {
            resumeTimePos = strMediaAdvUrl.indexOf(RESUME_TIME_KEY);
        }
        if (-1 != prefixPos) {
            list.add(prefixPos);
        }
        if (-1 != advPathPos) {
            list.add(advPathPos);
        }
        if (-1 != durationPos) {
            list.add(durationPos);
        }
        if (-1 != resumeTimePos) {
            list.add(resumeTimePos);
        }
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            int posSrc = list.get(i);
            int keyType = -1;
            // Each sorted position is matched back to its key; no two keys can start at the same
            // character, since their texts differ.
            if ((-1 != prefixPos) && (posSrc == prefixPos)) {
                keyType = 0;
            } else if ((-1 != advPathPos) && (posSrc == advPathPos)) {
                keyType = 1;
            } else if ((-1 != durationPos) && (posSrc == durationPos)) {
                keyType = 2;
            } else if ((-1 != resumeTimePos) && (posSrc == resumeTimePos)) {
                keyType = 3;
            }
            // The value of the last key runs to the end of the string.
            int iEndPos = totalLength;
            if (i != list.size() - 1) {
                iEndPos = list.get(i + 1);
            }
            switch (keyType) {
                // "multisource://mediaurl="
                case 0:
                    strSourceUrl = strMediaAdvUrl.substring(posSrc + PREFIX_MULTISOURCE.length(), iEndPos);
                    // Only the media URL is URL-decoded; the ad path is used as written.
                    mediaUrl = URLDecoder.decode(strSourceUrl);
                    LogManager.debug(TAG, "ParseUrl mStrMediaUrl = " + mediaUrl);
                    break;
                case 1:
                    advPath = strMediaAdvUrl.substring(posSrc + ADV_PATH_KEY.length(), iEndPos);
                    LogManager.debug(TAG, "ParseUrl mStrAdvFilePath = " + advPath);
                    break;
                case 2:
                    strMediaDur = strMediaAdvUrl.substring(posSrc + DURATION_KEY.length(), iEndPos);
                    // A non-numeric value throws NumberFormatException out of this method, leaving
                    // the fields parsed before it set.
                    mediaDuration = Integer.parseInt(strMediaDur.trim());
                    LogManager.debug(TAG, "ParseUrl strMediaDur = " + strMediaDur);
                    break;
                case 3:
                    strMediaResuTime = strMediaAdvUrl.substring(posSrc + RESUME_TIME_KEY.length(), iEndPos);
                    resumeTime = Integer.parseInt(strMediaResuTime.trim());
                    LogManager.debug(TAG, "ParseUrl strMediaResuTime = " + strMediaResuTime);
                    break;
                default:
                    break;
            }
        }

        // A parse failure is only logged and leaves parsedAdList null, so the check below turns
        // multi-source mode off.
        parseAdXml();

        // With no ad groups the URL plays as a plain one: multiSource goes false and setDataSource
        // loads the media directly.
        if (parsedAdList == null || parsedAdList.infos == null || parsedAdList.infos.size() == 0) {
            multiSource = false;
        }

        // The resume time also becomes the reported position before playback starts.
        if (resumeTime > 0) {
            currentPosition = resumeTime;
        }
    }

    /**
     * Parses advPath into parsedAdList with an AdXmlParser created on first use; a null or empty
     * path leaves parsedAdList as it is.
     */
    protected void parseAdXml() {
        if (advPath == null || advPath.isEmpty()) {
            return;
        }

        LogManager.debug(TAG, "ParseAdvUrls advPath = " + advPath);
        if (adXmlParser == null) {
            adXmlParser = new AdXmlParser();
        }

        try {
            parsedAdList = adXmlParser.parse(advPath);
        } catch (XmlPullParserException e) {
            LogManager.error(TAG, "m_ADXmlParser.ParseADXml failed 01, " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            LogManager.error(TAG, "m_ADXmlParser.ParseADXml failed 02, " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Probes the media length off the calling thread, then posts MSG_DURATION so that
     * setMultiDataSource runs on progressHandler's thread.
     */
    private void fetchDurationAsync() {
        Thread t = new Thread() {
            @Override
            public void run() {
                LogManager.debug(TAG, "GetDurationThread() in");
                fetchDuration();
                LogManager.debug(TAG, "GetDurationThread() out");
                progressHandler.sendEmptyMessage(MSG_DURATION);
            }
        };
        t.start();
    }

    private void fetchDuration() {
        mediaDuration = getMediaDuration(mediaUrl);
    }

    // 获取播放源的时长
    private int getMediaDuration(String path) {
        // Opens the path on the current inner player synchronously only to read its length, then
        // resets it. It returns 0 for an empty path, when no player exists or when the probe
        // fails.
        if (path.isEmpty()) {
            return 0;
        }

        int iDuration = 0;
        // Its own reference, since release() may clear the field while the probe runs.
        MediaPlayer probe = mediaPlayer;
        if (probe == null) {
            return 0;
        }
        try {
            probe.setDataSource(path);
            probe.prepare();
            iDuration = probe.getDuration();
            probe.reset();
        } catch (IllegalStateException e) {
            LogManager.debug(TAG, "GetMediaDuration IllegalStateException : " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            LogManager.debug(TAG, "GetMediaDuration IOException : " + e.getMessage());
            e.printStackTrace();
        }

        return iDuration;
    }

    // 选择需要播放的广告片组
    private void buildAdSchedule(int mediaDuration) {
        // Leaves scheduledAdList unchanged when the duration is 0 or less, there are no parsed
        // groups or there is no parser; otherwise the parser picks the groups for this media
        // length.
        if (mediaDuration <= 0) {
            return;
        }
        if (parsedAdList == null || parsedAdList.infos == null || parsedAdList.infos.size() == 0) {
            return;
        }

        if (adXmlParser == null) {
            return;
        }
        scheduledAdList = adXmlParser.selectAdsAt(mediaDuration, parsedAdList);
    }

    /**
     * Runs on the constructing thread's Looper and has two jobs: the 50 ms position poll that
     * drives mid-roll ad switches, and the MSG_DURATION hand-off from the probe thread.
     */
    protected Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // While buffering, any message, MSG_DURATION included, is dropped and replaced by a
            // MSG_PROGRESS 100 ms later.
            if (buffering) {
                progressHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 100);
                return;
            }
            if (mediaPlayer == null) {
                return;
            }

            switch (msg.what) {
                case MSG_PROGRESS:
                    // Removing queued copies keeps a single chain of polls even when several
                    // callers posted MSG_PROGRESS.
                    progressHandler.removeMessages(MSG_PROGRESS);
                    if (sourceType == SourceType.SOURCE_TYPE_MEDIA) {
                        currentPosition = mediaPlayer.getCurrentPosition();

                        clipPlayingTime = currentPosition;
                        if (multiSource) {
                            // By Java precedence the test reads (a break is set and not yet
                            // reached) OR (waiting for a break). The inner test switches only
                            // while waiting and with the position in [startTime, startTime +
                            // duration): for a break at 60000 lasting 30000, a sample of 60040
                            // switches, while 90000 does not.
                            if (adInfoSet != null && adInfoSet.duration != 0 && adInfoSet.startTime >= currentPosition || changeFlag == ChangeFlag.CHANGE_FLAG_WAIT_FORCHANGE) {
                                if (adInfoSet.startTime <= currentPosition && adInfoSet.startTime != -1 && adInfoSet.duration + adInfoSet.startTime > currentPosition && changeFlag == ChangeFlag.CHANGE_FLAG_WAIT_FORCHANGE) {
                                    setSourceType(SourceType.SOURCE_TYPE_ADV);
                                    // 媒体切换到广告事件
                                    Message message = new Message();
                                    message.what = MSG_MESSAGE;
                                    message.arg1 = onMessageListener.MESSAGE_INFO_ADVERTISEMENT_BEGIN;
                                    eventHandler.sendMessageDelayed(message, 0);
                                    // With CHANGED, the polls after the break returns to the media
                                    // fall through to the search for the next break.
                                    changeFlag = ChangeFlag.CHANGE_FLAG_CHANGED;
                                    try {
                                        // nextAdUrl returns the first ad of the break and fires
                                        // its start event.
                                        restartPlayer(nextAdUrl());
                                    } catch (IllegalArgumentException e) {
                                        LogManager.error(TAG, "ReStartPlayer to play adv failed: " + e.getMessage());
                                        e.printStackTrace();
                                        onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
                                    } catch (IllegalStateException e) {
                                        LogManager.error(TAG, "ReStartPlayer to play adv failed: " + e.getMessage());
                                        e.printStackTrace();
                                        onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
                                    } catch (IOException e) {
                                        LogManager.error(TAG, "ReStartPlayer to play adv failed: " + e.getMessage());
                                        e.printStackTrace();
                                        onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
                                    }
                                }
                            } else if (adInfoSet == null || adInfoSet.startTime != -1) {
                                // No break is pending, so the search runs from the current
                                // position. The else-if above skips it while the set break starts
                                // at -1, so such a break stays set.
                                updateAdInfoSet(currentPosition);
                                // Only a break that is still ahead arms the switch; a break
                                // gathered with start -1 does not, because no position is below
                                // -1.
                                if (adInfoSet != null && adInfoSet.startTime > currentPosition) {
                                    changeFlag = ChangeFlag.CHANGE_FLAG_WAIT_FORCHANGE;
                                }
                            }
                        }
                    } else {
                        // During an ad only the clip position is sampled; currentPosition and the
                        // choice of break wait until the media returns.
                        clipPlayingTime = mediaPlayer.getCurrentPosition();
                        LogManager.debug(TAG, "SOURCE_TYPE_ADV 00001 mClipPlayingTime = " + clipPlayingTime);
                    }
                    progressHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 50);
                    break;
                case MSG_DURATION:
                    progressHandler.removeMessages(MSG_DURATION);
                    setMultiDataSource();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Refills adInfoSet from scheduledAdList for the given media time. The scan takes the last
     * group as the latest and stops at the first group past a match, so it relies on groups being
     * ordered by start time; groups that share a start merge into one break.
     */
    private void updateAdInfoSet(int iCurMediaTime) {
        if (scheduledAdList == null || scheduledAdList.infos == null || scheduledAdList.infos.size() == 0) {
            return;
        }
        if (adInfoSet == null) {
            adInfoSet = new AdInfoSet();
        }

        // The set is emptied first, so when no group qualifies it keeps duration 0, which the rest
        // of the class reads as no break.
        resetAdInfoSet();
        boolean isFind = false;
        int startTime = 0;
        int duration = 0;
        // 重新寻找adInfoSet
        LogManager.debug(TAG, "GetNextADInfoSet iCurMediaTime = " + iCurMediaTime);
        // Past the start of the last group, only a run of -1 groups at the head of the list is
        // taken, and each of their ads counts whether played or not.
        if (scheduledAdList.infos.get(scheduledAdList.infos.size() - 1).startTime < iCurMediaTime) {
            if (sourceType != SourceType.SOURCE_TYPE_NULL) {
                if (scheduledAdList.infos.get(0).startTime == -1) {
                    for (int i = 0; i < scheduledAdList.infos.size(); i++) {
                        if (scheduledAdList.infos.get(i).startTime == -1) {
                            if (!isFind) {
                                isFind = true;
                                startTime = -1;
                            }
                            for (int j = 0; j < scheduledAdList.infos.get(i).ads.size(); j++) {
                                AdItem adItem = scheduledAdList.infos.get(i).ads.get(j);
                                if (adInfoSet.ads == null) {
                                    adInfoSet.ads = new ArrayList<AdItem>();
                                }
                                duration += adItem.playTime;
                                adInfoSet.ads.add(adItem);
                            }
                        } else {
                            if (isFind) {
                                break;
                            }
                        }
                    }
                    if (duration > 0) {
                        adInfoSet.startTime = startTime;
                        adInfoSet.duration = duration;
                    }
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        // Before any source is set, only groups starting exactly at iCurMediaTime qualify;
        // setMultiDataSource calls this with 0 to find a pre-roll.
        if (sourceType == SourceType.SOURCE_TYPE_NULL) {
            for (int i = 0; i < scheduledAdList.infos.size(); i++) {
                int iStartTime = scheduledAdList.infos.get(i).startTime;
                // Example: groups at 0, 0 and 300000 with iCurMediaTime 0 merge the unplayed ads
                // of both 0 groups into one break starting at 0, and the scan stops at 300000.
                if (iStartTime == iCurMediaTime) {
                    for (int j = 0; j < scheduledAdList.infos.get(i).ads.size(); j++) {
                        AdItem adItem = scheduledAdList.infos.get(i).ads.get(j);
                        // Ads that advanceAdOffset marked as played are skipped, so a finished ad
                        // is not shown again.
                        if (!adItem.played) {
                            if (adInfoSet.ads == null) {
                                adInfoSet.ads = new ArrayList<AdItem>();
                            }
                            duration += adItem.playTime;
                            adInfoSet.ads.add(adItem);
                        }
                    }
                    if (!isFind && adInfoSet.ads != null && adInfoSet.ads.size() > 0) {
                        isFind = true;
                        startTime = iStartTime;
                    }
                } else {
                    if (isFind) {
                        break;
                    }
                }
            }
        } else if (sourceType == SourceType.SOURCE_TYPE_MEDIA) {
            // Example: groups at 60000, 60000 and 120000 with a time of 30000 merge both 60000
            // groups into a break at 60000. A group whose ads have all been played sets no match,
            // so the scan moves on to the next later group.
            for (int i = 0; i < scheduledAdList.infos.size(); i++) {
                int iStartTime = scheduledAdList.infos.get(i).startTime;
                LogManager.debug(TAG, "GetNextADInfoSet SOURCE_TYPE_MEDIA iStartTime = " + iStartTime);
                // Only the next group (or groups with that same start) makes the coming break.
                if (iStartTime > iCurMediaTime && (!isFind || iStartTime == startTime)) {
                    for (int j = 0; j < scheduledAdList.infos.get(i).ads.size(); j++) {
                        AdItem adItem = scheduledAdList.infos.get(i).ads.get(j);
                        if (!adItem.played) {
                            if (adInfoSet.ads == null) {
                                adInfoSet.ads = new ArrayList<AdItem>();
                            }
                            duration += adItem.playTime;
                            adInfoSet.ads.add(adItem);
                        }
                    }
                    if (!isFind && adInfoSet.ads != null && adInfoSet.ads.size() > 0) {
                        isFind = true;
                        startTime = iStartTime;
                    }
                } else {
                    if (isFind) {
                        break;
                    }
                }
            }
        }

        // A break made only of played or zero-length ads keeps duration 0 and counts as none.
        if (duration > 0) {
            adInfoSet.startTime = startTime;
            adInfoSet.duration = duration;
        }
    }

    /**
     * Writes under the lock; the poll, onCompletion and onPrepared read sourceType without it.
     */
    private void setSourceType(SourceType type) {
        LogManager.debug(TAG, "SetSourceType curSoureType = " + type);
        lock.lock();
        sourceType = type;
        lock.unlock();
    }

    /**
     * Returns the ad at playIndex and advances the index, or null when no break is set or every ad
     * in it was handed out; the single-ad start event fires synchronously before the URL is
     * returned.
     */
    private String nextAdUrl() {
        if (null == adInfoSet || adInfoSet.duration == 0) {
            return null;
        }
        if (adInfoSet.ads.size() <= adInfoSet.playIndex) {
            return null;
        }
        AdItem adItem = adInfoSet.ads.get(adInfoSet.playIndex);
        String strUrl = adItem.src;
        // 广告开始事件
        if (null != messageListener) {
            messageListener.onMessage(this, onMessageListener.MESSAGE_INFO_AD_SINGLE_PLAY_START, adItem.playTime, adItem.verId);
        }
        adInfoSet.playIndex++;

        return strUrl;
    }

    /**
     * Runs when an ad clip completes and reads the ad at playIndex - 1, so nextAdUrl must have
     * handed that ad out first. After ads of 15000 and 10000 ms both complete, offset is 25000.
     */
    private void advanceAdOffset() {
        if (null == adInfoSet || adInfoSet.duration == 0) {
            return;
        }

        int curPlayIndex = adInfoSet.playIndex - 1;
        int iDuration = adInfoSet.ads.get(curPlayIndex).playTime;
        String verId = adInfoSet.ads.get(curPlayIndex).verId;
        adInfoSet.ads.get(curPlayIndex).played = true;

        adInfoSet.offset += iDuration;
        // Cleared so that break time from getConfig equals the offset until the next ad reports
        // progress.
        clipPlayingTime = 0;
        // 广告stop事件
        if (null != messageListener) {
            messageListener.onMessage(this, onMessageListener.MESSAGE_INFO_AD_SINGLE_PLAY_END, iDuration, verId);
        }
        LogManager.debug(TAG, "UpdateADoffSet iDuration = " + iDuration + ", iCurrentOffSet = " + adInfoSet.offset);
    }

    /**
     * Adds the total of finished ads to a clip position; returns 0 when no break is set.
     */
    private int getAdjustedPosition(int position) {
        if (null == adInfoSet || adInfoSet.duration == 0) {
            return 0;
        }
        return position + adInfoSet.offset;
    }

    /**
     * Swaps in a new inner player for path: it releases the old one, opens the source through the
     * saved context and headers when both are set, attaches the listeners and prepares
     * asynchronously; onPrepared carries on from there.
     */
    private void restartPlayer(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        if (path == null || path.isEmpty() || mediaPlayer == null) {
            // A null or empty path does nothing, and the current inner player stays in place.
            return;
        }
        clipPlayingTime = 0;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        playerState = PlayerState.PLAYER_STATE_IDLE;
        if (this.headers != null && this.context != null) {
            Uri uri = Uri.parse(path);
            mediaPlayer.setDataSource(context, uri, headers);
        } else {
            mediaPlayer.setDataSource(path);
        }
        playerState = PlayerState.PLAYER_STATE_INITIALIZED;
        attachListeners();
        stopped = false;
        // Tells onPrepared that this preparation comes from a clip switch.
        restarting = true;

        mediaPlayer.prepareAsync();
        playerState = PlayerState.PLAYER_STATE_PREPARING;
        LogManager.debug(TAG, "ReStartPlayer call prepareAsync");
        // The output is attached after prepareAsync is called; the holder wins over a bare surface
        // when both were given.
        if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        } else if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * Empties the break in place and keeps the object for updateAdInfoSet to refill; the played
     * marks survive, since they live on the AdItem objects.
     */
    private void resetAdInfoSet() {
        if (null == adInfoSet) {
            return;
        }
        adInfoSet.offset = 0;
        adInfoSet.playIndex = 0;
        adInfoSet.startTime = 0;
        adInfoSet.duration = 0;
        adInfoSet.ads = null;
    }

    /**
     * Runs on progressHandler after the duration probe. It chooses the first clip, a pre-roll ad
     * when a break at time 0 exists and the media otherwise, and opens it in a new inner player.
     * restarting is not set, so onPrepared reports this clip to the client; any failure goes
     * through onError.
     */
    private void setMultiDataSource() {
        if (multiSource) {
            buildAdSchedule(mediaDuration);
            if (scheduledAdList != null && scheduledAdList.infos != null && scheduledAdList.infos.size() != 0) {
                updateAdInfoSet(0);
                // No pre-roll at time 0, so playback begins with the media.
                if (adInfoSet == null || adInfoSet.duration == 0) {
                    nextPlayUrl = mediaUrl;
                    setSourceType(SourceType.SOURCE_TYPE_MEDIA);
                } else {
                    nextPlayUrl = nextAdUrl();
                    if (nextPlayUrl == null || nextPlayUrl.isEmpty()) {
                        nextPlayUrl = mediaUrl;
                        setSourceType(SourceType.SOURCE_TYPE_MEDIA);
                    } else {
                        // 广告开始事件
                        Message message = new Message();
                        message.what = MSG_MESSAGE;
                        message.arg1 = onMessageListener.MESSAGE_INFO_ADVERTISEMENT_BEGIN;
                        eventHandler.sendMessageDelayed(message, 0);
                        setSourceType(SourceType.SOURCE_TYPE_ADV);
                    }
                }
            } else {
                nextPlayUrl = mediaUrl;
                setSourceType(SourceType.SOURCE_TYPE_MEDIA);
            }
        }

        LogManager.debug(TAG, "SetMultiDataSource mNextPlayUrl = " + nextPlayUrl);
        try {
            clipPlayingTime = 0;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            playerState = PlayerState.PLAYER_STATE_IDLE;
            // 根据headers信息区分原调用
            if (this.headers != null && this.context != null) {
                Uri uri = Uri.parse(nextPlayUrl);
                mediaPlayer.setDataSource(context, uri, headers);
            } else {
                mediaPlayer.setDataSource(nextPlayUrl);
            }
            playerState = PlayerState.PLAYER_STATE_INITIALIZED;
            attachListeners();
            stopped = false;
            mediaPlayer.prepareAsync();
            playerState = PlayerState.PLAYER_STATE_PREPARING;
            LogManager.debug(TAG, "SetMultiDataSource call prepareAsync");
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            } else if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
        } catch (SecurityException e) {
            e.printStackTrace();
            onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
        } catch (IOException e) {
            e.printStackTrace();
            onError(mediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Returns every source and ad field to its initial value; the context, headers, listeners and
     * inner player are kept.
     */
    private void clearPlaybackState() {
        // 清空前清理所有变量
        parsedAdList = null;// 所有片组
        adInfoSet = null;// 正在播放的广告片组
        scheduledAdList = null;// 需要播放的广告
        adXmlParser = null;
        mediaUrl = null;
        advPath = null;
        nextPlayUrl = null;
        mediaDuration = 0;
        resumeTime = 0;
        multiSource = false;
        currentPosition = 0;
        needSeekBeforeStart = false;
        sourceType = SourceType.SOURCE_TYPE_NULL;
        restarting = false;
        mediaCompleted = false;
        stopped = false;
        seeking = false;
        buffering = false;
        changeFlag = ChangeFlag.CHANGE_FLAG_NULL;
        clipPlayingTime = 0;
        bufferingPercent = 0;
        playerState = PlayerState.PLAYER_STATE_NULL;
    }

    /**
     * Starts the inner player if there is one; the callers set the state and post the poll.
     */
    private void startPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.start();
    }

}
