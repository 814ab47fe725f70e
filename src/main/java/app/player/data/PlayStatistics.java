/*
 * Wraps the statistics SDK's playback reporting around the StatTracker singleton, and each method
 * returns at once when DeviceInfo.adStatsEnabled is off. preparePlay builds a PlayV2 record and a
 * VideoView record from device info and from the program stored by setProgram, then registers both
 * through StatTracker.NewVideo. onPlay, onPause, onCache and stopVideo then forward playback state
 * changes with no payload. The program is set before preparePlay so that the program-derived
 * fields describe the item being played.
 */
package app.player.data;

import android.content.Context;
import android.util.Log;

import com.lorvirex.Entity;
import com.lorvirex.PlayV2;
import com.lorvirex.VideoView;
import com.lorvirex.util.OnHttpOverListener;
import com.lorvirex.util.StatTracker;

/**
 *
 *  play module统计sdk功能封装。
 */
public class PlayStatistics {
    String logTag="PlayStatistics";
    /**
     * Created by the first getInstance call under the class lock; it is public, so other code can
     * read or reassign it.
     */
    public static PlayStatistics instance=null;
    private PlayStatistics(){

    }

    public static PlayStatistics getInstance(){
        synchronized (PlayStatistics.class){
            if (instance==null){
                instance=new PlayStatistics();
            }
        }
        return instance;
    }

    /**
     * 提交准备播放的节目信息与设备信息。
     * @param context
     */
    public void preparePlay(Context context){
        if(!DeviceInfo.adStatsEnabled) return;

        // A single DeviceInfo instance feeds both records built below.
        DeviceInfo deviceInfo=new DeviceInfo();

        PlayV2 playV2=new PlayV2(context, new OnHttpOverListener() {
            @Override
            public void OnHttpOver(Entity entity, String url, int responseCode) {
                Log.d(logTag,"preparePlay http code is "+responseCode);
                Log.d(logTag,url);
            }
        });

        // ip and ua are sent empty. time and the counters further down start at "0" for the new
        // video.
        playV2.ip="";
        playV2.ua="";
        playV2.tvid=deviceInfo.getTvId(context);
        playV2.deviceId=deviceInfo.getDeviceId(context);
        playV2.userKey=deviceInfo.getUserKey(context);

        // Resource id, name, ppv path, node id and host are all read from the stored program, not
        // from the context.
        playV2.cid=deviceInfo.getProgramResourceId(program);
        playV2.cname = deviceInfo.getProgramResourceName(program);
        playV2.ppvPath = deviceInfo.getProgramPpvPath(program);
        playV2.nodeid = deviceInfo.getProgramNodeId(program);
        playV2.domain = deviceInfo.getCurrentHost(program);
        playV2.domainType = deviceInfo.getZeroValue();
        playV2.time = "0";

        // This record carries the play time, stutter count and cache time counters, each starting
        // at "0". Device and app fields are set here only on this record, not on the PlayV2.
        VideoView videoView=new VideoView(context,new OnHttpOverListener(){
            @Override
            public void OnHttpOver(Entity entity, String url, int responseCode) {
                Log.d(logTag,"VideoView http code is "+responseCode);
                Log.d(logTag,url);
            }
        });
        videoView.tvid = deviceInfo.getTvId(context);
        videoView.deviceId =  deviceInfo.getDeviceId(context);
        videoView.userKey = deviceInfo.getUserKey(context);
        videoView.playTime = "0";
        videoView.stutterCount = "0";
        videoView.cacheTime = "0";
        videoView.ppvPath =  deviceInfo.getProgramPpvPath(program);
        videoView.cid = deviceInfo.getProgramResourceId(program);
        videoView.cname =  deviceInfo.getProgramResourceName(program);
        videoView.domainType = deviceInfo.getZeroValue();
        videoView.time = "0";

        videoView.device = deviceInfo.getDeviceModel();
        videoView.chip = deviceInfo.getHardware();
        videoView.osName =  deviceInfo.getOsName();
        videoView.osVersion = deviceInfo.getSdkVersion();
        videoView.appName = deviceInfo.getAppPackageName(context);
        videoView.appVersion = deviceInfo.getAppVersion(context);
        videoView.manufacturer =  deviceInfo.getManufacturer();


        // Both records go to StatTracker together. The later play, pause, cache and end calls pass
        // no record of their own.
        StatTracker.getInstance().NewVideo(playV2,videoView);

    }


    public void onPlay(){
        if(!DeviceInfo.adStatsEnabled) return;
        StatTracker.getInstance().OnPlay();

    }

    public void onPause(){
        if(!DeviceInfo.adStatsEnabled) return;
        StatTracker.getInstance().OnPause();
    }

    public void onCache(){
        if(!DeviceInfo.adStatsEnabled) return;
        StatTracker.getInstance().OnCache();
    }

    /**
     * Calls StatTracker.endVideo, the closing counterpart of the NewVideo call made in
     * preparePlay.
     */
    public void stopVideo(){
        if(!DeviceInfo.adStatsEnabled) return;
        StatTracker.getInstance().endVideo();
    }

    /**
     * Read only by preparePlay. Each setProgram call replaces it, and this class never clears it.
     */
    private ProgramInfo program;
    public void setProgram(ProgramInfo program) {
        this.program = program;
    }
}
