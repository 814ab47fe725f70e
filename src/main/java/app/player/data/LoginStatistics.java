/*
 * Wraps the statistics SDK's login reporting around the StatTracker singleton, and each public
 * method returns at once when DeviceInfo.adStatsEnabled is off. The four login-result methods each
 * build a LoginV2 record whose listener only logs the HTTP code and URL. They stamp it with device
 * and app fields through fillParams under a result code, then pass it to StatTracker.OnLogin.
 * deviceStart and completeLogin call StatTracker's device-start and start-over hooks directly,
 * with no record.
 */
package app.player.data;

import android.content.Context;
import android.util.Log;

import com.lorvirex.Entity;
import com.lorvirex.LoginV2;
import com.lorvirex.util.OnHttpOverListener;
import com.lorvirex.util.StatTracker;

/**
 *
 *  登录统计sdk功能封装。
 */
public class LoginStatistics {
    String logTag="LoginStatistics";
    /**
     * Created by the first getInstance call; it is public, so other code can read or reassign it.
     */
    public static LoginStatistics instance=null;
    private LoginStatistics(){

    }

    public static LoginStatistics getInstance(){
        // Locking on the class object lets concurrent first calls create just one instance; every
        // call takes the lock, even after creation.
        synchronized (LoginStatistics.class){
            if (instance==null){
                instance=new LoginStatistics();
            }
        }
        return instance;
    }


    public void deviceStart(){
        if(!DeviceInfo.adStatsEnabled) return;
        Log.d(logTag,"enter deviceStart");
        StatTracker.getInstance().OnDevStart();
    }

    /**
     * 登录类型 (loginResult)
     *    typeCode	typeName
     *    0	Activate
     *    1	Load
     *    2	LoadFail
     *    3	ActivateFail
     */
    public void activate(Context context){
        if(!DeviceInfo.adStatsEnabled) return;
        Log.d(logTag,"enter activate");
        // Nothing is returned to the caller; the response code and URL only reach the log.
        LoginV2 loginV2 = new LoginV2(context,
                new OnHttpOverListener(){
                    @Override
                    public void OnHttpOver(Entity entity,String url,int responseCode){
                        Log.d(logTag,"Activate http code is "+responseCode);
                        Log.d(logTag,url);
                    }
                }
        );
        // "0" is the Activate code. The record is fully filled before OnLogin receives it.
        fillParams(loginV2,"0",context);

        StatTracker.getInstance().OnLogin(loginV2);
    }

    public void load(Context context){
        if(!DeviceInfo.adStatsEnabled) return;
        Log.d(logTag,"enter load");
        LoginV2 loginV2 = new LoginV2(context,
                new OnHttpOverListener(){
                    @Override
                    public void OnHttpOver(Entity entity,String url,int responseCode){
                        Log.d(logTag,"Load http code is "+responseCode);
                        Log.d(logTag,url);
                    }
                }
        );
        // "1" marks a Load.
        fillParams(loginV2,"1",context);
        StatTracker.getInstance().OnLogin(loginV2);
    }

    /**
     * Reports code "2" (LoadFail) the same way as load, but writes no entry line to the log.
     */
    public void loadFail(Context context){
        if(!DeviceInfo.adStatsEnabled) return;
        LoginV2 loginV2 = new LoginV2(context,
                new OnHttpOverListener(){
                    @Override
                    public void OnHttpOver(Entity entity,String url,int responseCode){
                        Log.d(logTag,"LoadFail http code is "+responseCode);
                        Log.d(logTag,url);
                    }
                }
        );
        fillParams(loginV2,"2",context);
        StatTracker.getInstance().OnLogin(loginV2);
    }

    public void activateFailed(Context context){
        if(!DeviceInfo.adStatsEnabled) return;
        LoginV2 loginV2 = new LoginV2(context,
                new OnHttpOverListener(){
                    @Override
                    public void OnHttpOver(Entity entity,String url,int responseCode){
                        Log.d(logTag,"ActivateFailed http code is "+responseCode);
                        Log.d(logTag,url);
                    }
                }
        );
        // "3" marks ActivateFail.
        fillParams(loginV2,"3",context);
        StatTracker.getInstance().OnLogin(loginV2);
    }

    /**
     * Unlike the four result methods, this sends no LoginV2 record.
     */
    public void completeLogin(){
        if(!DeviceInfo.adStatsEnabled) return;
        Log.d(logTag,"enter completeLogin");
        StatTracker.getInstance().OnStartOver();
    }

    /**
     * A new DeviceInfo is created on each call, so device and app values are read again for every
     * report. ip and ua go out empty, and time and initTime go out as "0". domain and domainType
     * come from DeviceInfo's blank and zero helpers, not from request data.
     */
    private void fillParams(LoginV2 loginV2,String type,Context context){
        DeviceInfo deviceInfo=new DeviceInfo();
        loginV2.ip="";
        loginV2.ua="";
        loginV2.tvid=deviceInfo.getTvId(context);
        loginV2.deviceId=deviceInfo.getDeviceId(context);
        loginV2.userKey=deviceInfo.getUserKey(context);
        loginV2.domain=deviceInfo.getBlankValue();
        loginV2.domainType=deviceInfo.getZeroValue();
        loginV2.time="0";


        loginV2.device = deviceInfo.getDeviceModel();
        loginV2.chip = deviceInfo.getHardware();
        loginV2.osName =  deviceInfo.getOsName();
        loginV2.osVersion = deviceInfo.getSdkVersion();
        loginV2.appName = deviceInfo.getAppPackageName(context);
        loginV2.appVersion = deviceInfo.getAppVersion(context);
        loginV2.manufacturer =  deviceInfo.getManufacturer();

        // The caller's code is the only field that differs between the four login events.
        loginV2.loginResult=type;
        loginV2.initTime="0";
    }
}
