/*
 * Turns player callbacks into calls on two trackers, the shared PlayStatistics instance and the
 * GridsumTracker singleton, and sends one AdTracker event per finished ad. setProgram must run
 * before playback and ads, because both trackers and the ad handler read the program. The order of
 * Gridsum calls matters: a session opens in onStart and closes in endPlay, and state reports reach
 * only an open session.
 */
package app.player.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.nornezo.tvplayersdk.model.VideoAdResponse;
import com.nornezo.tvplayersdk.module.ADModule;
import com.nornezo.tvplayersdk.player.IMediaListener;

public class PlayerStatsListener implements IMediaListener {
	private PlayStatistics sessionTracker = null;
	private GridsumTracker gridsumTracker = null;
	private Context context;
	private final String logTag = "PlayerControlStatistics";
	ProgramInfo program;
	public PlayerStatsListener(Context context) {
		this.context = context;
		sessionTracker = PlayStatistics.getInstance();
		gridsumTracker = GridsumTracker.getInstance(context);
	}


	@Override
	public void onStart(MediaPlayer player) {
		Log.i(logTag, "onStart");
		sessionTracker.onPlay();
		// beginPlay must come first, because beginPreparing uses the session it opens.
		gridsumTracker.beginPlay(context,player);
		gridsumTracker.beginPreparing();
	}

	@Override
	public void onPreparing(MediaPlayer player) {
		Log.i(logTag, "onPreparing");
		sessionTracker.preparePlay(context);
	}

	@Override
	public void onPrepareComplete(MediaPlayer player) {
		Log.i(logTag, "onPrepareComplete");
		gridsumTracker.endPreparing(true,player);
	}

	@Override
	public void onProgress(int currentPosition, int duration, int bufferPercent) {

	}

	@Override
	public void onSeeking(MediaPlayer player) {
		Log.i(logTag, "onSeeking");
		gridsumTracker.reportState("seeking");
	}

	@Override
	public void onSeekComplete(MediaPlayer player) {
		Log.i(logTag, "onSeekComplete");
	}

	@Override
	public void onPause(MediaPlayer player) {
		Log.i(logTag, "onPause");
		sessionTracker.onPause();
	}

	@Override
	public void onResume(MediaPlayer player) {
		Log.i(logTag, "onResume");
		// Reports "playing" only if the player is actually playing after the resume.
		if (gridsumTracker != null && player.isPlaying()){
			gridsumTracker.reportState("playing");
		}
	}

	@Override
	public void onStop(MediaPlayer player) {
		Log.i(logTag, "onStop");
		if( player == null)
			return;

		sessionTracker.stopVideo();
		// "stopped" is sent before endPlay, because endPlay clears the session and a later state
		// report would be dropped.
		gridsumTracker.reportState("stopped");
		gridsumTracker.endPlay(true);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		Log.i(logTag, "onCompletion");
		sessionTracker.stopVideo();
		gridsumTracker.reportState("stopped");
		gridsumTracker.endPlay(true);
		
	}

	@Override
	public void onError(MediaPlayer player,int errorCode,int extra) {
		Log.i(logTag, "onError");
		sessionTracker.stopVideo();
		// An error closes the session with success false and sends no "stopped" state.
		gridsumTracker.endPlay(false);
	}

	@Override
	public void onWasuError(int errorType, String errorMessage) {

	}

	@Override
	public void onWasuPlayLimit(int permission, String permissionFailReason) {

	}

	@Override
	public void onInfo(MediaPlayer player,int info,int extra) {
		Log.i(logTag, "onInfo");
		// The end of buffering is reported as a return to "playing".
		if (info == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			gridsumTracker.reportState("playing");
		}
	}
	@Override
	public void onStatusChanged(MediaPlayer player,int currentStatus) {
		Log.i(logTag, "onStatusChanged currentStatus="+currentStatus);
		if (currentStatus == STATE_BUFFERING) {
			sessionTracker.onCache();
			gridsumTracker.reportState("buffering");
		} else if (currentStatus == STATE_PREPARING) {
			sessionTracker.preparePlay(context);
		} else if (currentStatus == STATE_PAUSED) {
			gridsumTracker.reportState("paused");
		} else if (currentStatus == STATE_PLAYBACK_COMPLETED) {
			// If onCompletion fires after this, its Gridsum calls find no session and are skipped.
			gridsumTracker.endPlay(true);
		}
	}
	/**
	 * Position in the ad list of ADModule's current video ad. setProgram resets it to 0.
	 */
	private int adIndex = 0;
	@Override
	public void onAdStatusChanged(int status,int percentage){
		Log.i(logTag,"onAdStatusChanged status="+status);
		if(status == AD_END) {
			AdTracker adTracker = new AdTracker();
			int adCount = ADModule.getInstance().getVideoAd().getAds().size();
			// Takes the ad at adIndex and then advances the index. With 3 ads, the events use 0, 1
			// and 2, and then 2 again for every further AD_END.
			VideoAdResponse.VideoAd ad = ADModule.getInstance().getVideoAd().getAds().get(adIndex++);
			// stay on the last ad once the list has been walked through
			adIndex = adIndex == adCount ? adCount-1 : adIndex;
			// Only the movie and program names are set, so ADSpace goes out as -1 and PagePath
			// goes out empty.
			adTracker.setMovieName(program.getResourceName());
			adTracker.setProgramName(program.getPpvPath());
			adTracker.sendAdEvent(ad,context);
		}
	}
	
	public void setProgram(ProgramInfo program){
		this.program=program;
		// A new program's ads start from its first one.
		adIndex = 0;
		
		sessionTracker.setProgram(program);
		gridsumTracker.setProgram(program);
	}

}
