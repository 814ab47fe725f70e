/*
 * Turns the ad boot JSON response into six ad request addresses and keeps them between runs.
 * DataFetcher calls createFromResponse, which reads the adUrls and adVideo objects and passes each
 * address through appendParams so it carries empty name=; placeholders. ADModule then calls
 * replaceParams to fill those placeholders with the request parameters. save and load write and
 * read the whole object through ObjectStore under one fixed file name, and each getter logs the
 * value it returns.
 */
package com.nornezo.tvplayersdk.model;

import android.content.Context;

import com.nornezo.crypto.ObjectStore;
import com.nornezo.module.datafetch.DataFetchException;
import com.nornezo.module.datafetch.ObjectBase;
import com.nornezo.module.log.LogManager;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AdBootData extends ObjectBase
{
    private final String TAG = AdBootData.class.getSimpleName();
    private String bootXml;
    private String bootFlashXml;
    private String recommendXml;
    private String playStopXml;
    private String broadcastControlAd1Xml;
    private String adVideo1Xml;
    
    @Override
    public void createFromResponse(String jsonStr) throws DataFetchException
    {
        try
        {
            LogManager.verbose("ADModule", "fetch ad finish: " + jsonStr);
            
            JSONObject responseObject = new JSONObject(jsonStr);
            // Both objects are required: org.json's getJSONObject throws JSONException for a
            // missing key, and the catch below turns that into DataFetchException code 3.
            JSONObject adUrlObj = responseObject.getJSONObject("adUrls");
            JSONObject adVideoObj = responseObject.getJSONObject("adVideo");
            // 解析广告地址
            if (adUrlObj != null)
            {
                // getString also throws for a missing key, so a response lacking any of these
                // names ends in code 3, though addresses set before the missing one stay on this
                // object.
                setBoot(appendParams(adUrlObj.getString("boot_xml")));
                setBootFlash(appendParams(adUrlObj.getString("boot_flash")));
                
                setRecommand(appendParams(adUrlObj.getString("recommend_xml")));
                setPlayStop(appendParams(adUrlObj.getString("play_stop_xml")));
                setBroadcastControlAd1(appendParams(adUrlObj.getString("broadcast_control_ad1_xml")));
            }
            
            // 解析视频插片广告地址
            if (adVideoObj != null)
            {
                setAdVideo1(appendParams(adVideoObj.getString("ad_video1_xml")));
            }
        }
        catch (JSONException e)
        {
            throw new DataFetchException(3, null);
        }
    }
    
    /**
     * 将HTTP请求中要填入的参数值替换为实际的值
     * 
     * @param params 参数名，值对
     */
    public void replaceParams(Map<String, String> params){
        if (params == null){
            return;
        }
        
        Set<String> keys = params.keySet();
        for (String key : keys){
            // The pattern matches the name, an equals sign, any run of word characters or colons,
            // and the closing semicolon, so it finds both an empty placeholder and one already
            // filled. Example: key userid with value 42 turns userid=; into userid=42; and
            // replaceFirst changes only the first match in each address.
            String pattern = key + "=(\\w|:)*;";
            String replace = key + "=" + params.get(key) + ";";
            if(bootXml!=null){
                bootXml = bootXml.replaceFirst(pattern, replace);
            }
            if(bootFlashXml!=null){
                bootFlashXml = bootFlashXml.replaceFirst(pattern, replace);
            }
            if(recommendXml!=null){
                recommendXml = recommendXml.replaceFirst(pattern, replace);
            }
            if(playStopXml!=null){
                playStopXml = playStopXml.replaceFirst(pattern, replace);
            }
            if(broadcastControlAd1Xml!=null){
                broadcastControlAd1Xml = broadcastControlAd1Xml.replaceFirst(pattern, replace);
            }
            if(adVideo1Xml!=null){
                adVideo1Xml = adVideo1Xml.replaceFirst(pattern, replace);
            }
            
            // These logs run once per key, after that key's replacement; the video address is not
            // logged here.
            LogManager.verbose("ADModule", "ad boot: " + bootXml);
            LogManager.verbose("ADModule", "ad boot_flash: " + bootFlashXml);
            LogManager.verbose("ADModule", "ad recommand: " + recommendXml);
            LogManager.verbose("ADModule", "ad play_stop: " + playStopXml);
            LogManager.verbose("ADModule", "ad broadcast_control_ad1: " + broadcastControlAd1Xml);
        }
    }
    
    public void save(Context context){
        ObjectStore.save(context, "adv.dat", this);
    }
    
    public static AdBootData load(Context context){
        AdBootData data = null;
        // Any exception from the read or from the cast is printed and null is returned, so callers
        // must handle null.
        try{
            data = (AdBootData)ObjectStore.load(context, "adv.dat");
        }catch (Exception e){
            e.printStackTrace();
        }
        return data;
    }
    
    public String appendParams(String url){
        // Each step puts its placeholder in front of every /? in the address, so later
        // placeholders land nearer the /?. Example: h/ad/?t=1 becomes
        // h/aduserid=;columnid=;programid=;featureid=;PPV=;stateTV=;rate=;/?t=1, and an address
        // without /? comes back unchanged.
        String temp = url;
        temp = temp.replace("/?", "userid=;/?");    // 用户id
        temp = temp.replace("/?", "columnid=;/?");  //栏目id
        temp = temp.replace("/?", "programid=;/?");  //节目id
        temp = temp.replace("/?", "featureid=;/?");  // 集id
        temp = temp.replace("/?", "PPV=;/?");   // 付费点播标识
        temp = temp.replace("/?", "stateTV=;/?");
        temp = temp.replace("/?", "rate=;/?");   
        return temp;
    }
    
    // ************************** 广告地址 getter/setter ****************************************
    public String getBoot(){
        // Every getter logs its value at info level on each read.
        LogManager.info(TAG, "boot=" + bootXml);
        return bootXml;
    }
    
    public void setBoot(String boot){
        this.bootXml = boot;
    }
    
    public String getBootFlash(){
        LogManager.info(TAG, "boot_flash=" + bootFlashXml);
        return bootFlashXml;
    }
    
    public void setBootFlash(String bootFlash){
        this.bootFlashXml = bootFlash;
    }
    
    public String getRecommand(){
        LogManager.info(TAG, "getRecommand recommand=" + recommendXml);
        return recommendXml;
    }
    
    public void setRecommand(String recommand){
        this.recommendXml = recommand;
    }
    
    public String getPlayStop(){
        LogManager.info(TAG, "play_stop=" + playStopXml);
        return playStopXml;
    }
    
    public void setPlayStop(String playStop){
        this.playStopXml = playStop;
    }
    
    public String getBroadcastControlAd1(){
        LogManager.info(TAG, "broadcast_control_ad1=" + broadcastControlAd1Xml);
        return broadcastControlAd1Xml;
    }
    
    public void setBroadcastControlAd1(String broadcastControlAd1){
        this.broadcastControlAd1Xml = broadcastControlAd1;
    }
    
    public String getAdVideo1(){
        LogManager.info(TAG, "ad_video1=" + adVideo1Xml);
        return adVideo1Xml;
    }
    
    public void setAdVideo1(String adVideo1){
        this.adVideo1Xml = adVideo1;
    }

}
