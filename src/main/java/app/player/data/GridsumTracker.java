/*
 * Feeds one video session at a time to the Gridsum VideoTracker library. The shared instance keeps
 * the current VodPlay. beginPlay creates it from the program given to setProgram, and
 * beginPreparing and endPreparing bracket loading. reportState passes on state changes, and
 * endPlay closes the session and clears it so the next beginPlay opens a new one. Every reporting
 * method returns at once when DeviceInfo.statsEnabled is false.
 */
package app.player.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.gridsum.videotracker.VideoTracker;
import com.gridsum.videotracker.entity.VideoInfo;
import com.gridsum.videotracker.entity.VodMetaInfo;
import com.gridsum.videotracker.play.VodPlay;
import com.gridsum.videotracker.provider.IVodInfoProvider;

public class GridsumTracker {
	String logTag = "GridsumPlayStatistics";
	public static GridsumTracker instance = null;
	Context context;
	VideoTracker tracker;
	VodPlay vodPlay = null;
	
	private ProgramInfo program;
	
	/**
	 * Chip and device are set on the VideoTracker class before getInstance builds the tracker from
	 * the two profile ids.
	 */
	private GridsumTracker(Context context) {
		this.context = context;
		
		DeviceInfo deviceInfo = new DeviceInfo();
		VideoTracker.setChip(deviceInfo.getHardware());
		VideoTracker.setDevice(deviceInfo.getDeviceModel());
		tracker = VideoTracker.getInstance("YOUR_GVD_PROFILE_ID","YOUR_GSD_PROFILE_ID", context);
		
	}
	
	/**
	 * Only the first caller's context is kept; contexts passed in later calls are ignored.
	 */
	public static GridsumTracker getInstance(Context context) {
		synchronized (GridsumTracker.class) {
			if (instance == null) {
				instance = new GridsumTracker(context);
			}
		}
		return instance;
	}
	
	/**
	 * 开始播放
	 */
	public void beginPlay(Context context,final MediaPlayer player){
		if(!DeviceInfo.statsEnabled){
			return;
		}

		// An open session is reused, so a second start before endPlay creates no new session.
		if( vodPlay == null ) {
			Log.i("tracker", "gridsum newplay");
			vodPlay = tracker.newVodPlay(buildVideoInfo(),buildInfoProvider(player));
		}
	}
	
	/**
	 * Reads the program and its current clip and source, so setProgram must run before beginPlay.
	 * Unused slots are filled with empty strings, and Cdn gets the first path part of the source
	 * address.
	 */
	private VideoInfo buildVideoInfo() {
		DeviceInfo deviceInfo = new DeviceInfo();
		VideoInfo infos = new VideoInfo(deviceInfo.getProgramResourceId(program));
		infos.VideoID = deviceInfo.getProgramResourceId(program);   
		infos.VideoOriginalName = deviceInfo.getProgramResourceName(program);  
		infos.VideoName = deviceInfo.getProgramResourceName(program);  
		infos.VideoUrl = deviceInfo.getCurrentCdn(program);   
		infos.VideoTVChannel = ""; 
		infos.VideoWebChannel =  deviceInfo.getProgramPpvPath(program);  
		infos.VideoTag = "";   
		infos.VideoFocus = deviceInfo.getEmptyProgramValue(program);  
		infos.extendProperty1 = deviceInfo.getAppPackageName(context);
		infos.extendProperty2 = deviceInfo.getAppName(context);
		infos.extendProperty3 = deviceInfo.getOneValue();  
		infos.extendProperty4 = deviceInfo.getBlankValue();  
		infos.extendProperty5 = deviceInfo.getCurrentTag(program);  
		infos.extendProperty6 = deviceInfo.getTvId(context);  
		infos.Cdn = deviceInfo.getCurrentPathSegment(program);
		return infos;
	}
	
	private IVodInfoProvider buildInfoProvider(final MediaPlayer player) {
		IVodInfoProvider provider = new IVodInfoProvider() {
			@Override
			public double getFramesPerSecond() {
				return 0;
			}
			@Override
			public double getBitrate() {
				return new DeviceInfo().getCurrentRate(program);
			}
			@Override
			public double getPosition() {
				if(player!=null) {
					// Converts milliseconds to seconds, truncated to hundredths by the integer
					// division that runs first: 12345 ms gives 1234, then 12.34.
					return player.getCurrentPosition()/10*1.0/100;
				}
				return 0;
			}
		};
		return provider;
	}
	
	/**
	 * 播放前加载
	 */
	public void beginPreparing(){
		if(!DeviceInfo.statsEnabled){
			return;
		}
		Log.i("tracker", "gridsum beginPreparing,play="+vodPlay);
		// Expects beginPlay to have created vodPlay first; PlayerStatsListener.onStart calls the
		// two in that order.
		vodPlay.beginPerparing();
	}
	/**
	 * 加载完成
	 * @param success
	 */
	public void endPreparing(boolean success,MediaPlayer player){
		if(!DeviceInfo.statsEnabled){
			return;
		}
		Log.i("tracker", "gridsum endPreparing");
		vodPlay.endPerparing(success, buildMetaInfo(player));
	}
	
	private VodMetaInfo buildMetaInfo(MediaPlayer player) {
		VodMetaInfo metaInfo = new VodMetaInfo();
		// Integer division drops the fraction, so 125900 ms becomes 125 seconds.
		metaInfo.videoDuration = player.getDuration()/1000; //设置视频时长
		metaInfo.setBitrateKbps(new DeviceInfo().getCurrentRate(program)); //设置当前比特率 
		metaInfo.setIsBitrateChangeable(true); //设置比特率是否可变
		metaInfo.setFramesPerSecond(0); //设置帧率
		return metaInfo;
	}
	
	/**
	 * 播放状态改变
	 * @param state playing stopped paused buffering seeking
	 */
	public void reportState(String state){
		if(!DeviceInfo.statsEnabled){
			return;
		}
		Log.i("tracker", "onStatusChanged "+state);
		// Ignored when no session is open, for example after endPlay.
		if(vodPlay != null) vodPlay.onStateChanged(state);
	}
	
	/**
	 * 结束播放
	 * @param success
	 */
	public void endPlay(boolean success){
		if(!DeviceInfo.statsEnabled){
			return;
		}
		Log.i("tracker", "gridsum endPlay");
		if(vodPlay != null){
			vodPlay.endPlay(success);
			// Clearing the session makes repeated endPlay calls do nothing and lets the next
			// beginPlay start a fresh session.
			vodPlay=null;
		}
	}

	public void setProgram(ProgramInfo program) {
		this.program=program;
	}
}
