/*
 * Process-wide singleton that loads ad data in two chained requests and turns a play address into
 * one that carries the video ad. fetchAdBoot asks DataFetcher for the boot data at the configured
 * boot address, fills its placeholders with the request parameters, then fetches the video ad XML
 * from the boot data's adVideo1 address. One fetching flag guards both stages, and getAdData and
 * getVideoAd restart a missing stage from a shared retry budget. buildPlayUrl hands the raw video
 * ad XML to AdUrlBuilder.
 */
package com.nornezo.tvplayersdk.module;

import android.content.Context;

import com.nornezo.module.IModule;
import com.nornezo.module.datafetch.DataFetchListener;
import com.nornezo.module.datafetch.DataFetcher;
import com.nornezo.module.datafetch.ObjectBase;
import com.nornezo.module.log.LogManager;
import com.nornezo.tvplayersdk.config.AppConfig;
import com.nornezo.tvplayersdk.model.AdBootData;
import com.nornezo.tvplayersdk.model.VideoAdResponse;
import com.nornezo.tvplayersdk.player.cache.AdUrlBuilder;
import com.nornezo.tvplayersdk.player.cache.CacheServerManager;

import java.util.Map;

public class ADModule extends IModule
{
    private static final String TAG = ADModule.class.getSimpleName();
    private static ADModule instance;
    
    private AdBootData adData;
    private VideoAdResponse videoAd;
    /**
     * Shared by both stages: a call made while either request is out is turned away.
     */
    private boolean fetching = false;
    private String pageUrl;
    private Map<String, String> params;
    private String userId = "";
    /**
     * Shared budget for the lazy refetches in getAdData and getVideoAd; unInit sets it back to 10.
     */
    private int retryCount = 10;
    private boolean adEnabled = true;
    
    public static ADModule getInstance()
    {
        synchronized (ADModule.class)
        {
            if (instance == null)
            {
                instance = new ADModule();
            }
            return instance;
        }
    }
    
    /*
     * 初始化模块，传入启动参数。
     */
    public void initModule(Context context, String userId)
    {
        // While inited, a later user id is ignored and the first one stays in use.
        if (isInited())
        {
            return;
        }
        
        // 初始化
        this.userId = userId;
        setContext(context);
        
        setInited(true);
    }
    
    @Override
    public void unInit()
    {
        super.unInit();
        retryCount  = 10;
    }
    
    public void setAdEnabled(boolean enable){
        adEnabled = enable;
    }
    
    public AdBootData getAdData()
    {
        // The decrement runs whenever adData is null, even when pageUrl is null or a fetch is
        // running, so each such call spends one try. Example: from 10, the first ten such calls
        // may fetch, and from the eleventh on the count is negative and nothing is fetched.
        if(adData==null && (--retryCount)>=0 && pageUrl!=null){
            fetchAdBoot(pageUrl, params, null);
        }
        return adData;
    }
    
    public VideoAdResponse getVideoAd(){
        // Refetches only once boot data exists, from its adVideo1 address, with no listener to
        // report to.
        if(videoAd==null && adData!=null && (--retryCount)>=0){
            fetchVideoAd(adData.getAdVideo1(), null);
        }
        return videoAd;
    }
    
    public boolean isAdHidden(){
        boolean result = false;
        
        if(videoAd!=null && videoAd.getAds()!=null && videoAd.getAds().size()!=0){
            // Returns true when the first record's StartTime text is 0; a record with no StartTime
            // leaves startTime null, and this call then throws NullPointerException.
            if(videoAd.getAds().get(0).startTime.equals("0")){
                result = true;
            }
        }
        
        return result;
    }
    
    public String buildPlayUrl(String url, boolean needTransCode, int adSeek){
        if(videoAd==null){
            return url;
        }
        
        AdUrlBuilder builder = new AdUrlBuilder(getContext());
        builder.saveAdXml(videoAd.getRawXml());
        builder.setAdParams(url, adSeek);
        
        // With ads turned off through setAdEnabled, null is passed in place of the cache server.
        return builder.buildAdUrl(userId, needTransCode, adEnabled?CacheServerManager.getInstance(getContext()).getServer():null);
    }
    
    /**
     * 拉取广告地址 
     */
    public void fetchAdBoot(String pageUrl, Map<String, String> params, final onAdFetchListener listener)
    {
        // A call made while a fetch is running returns at once, and its listener is never called.
        if (fetching)
        {
            return;
        }
        fetching = true;
        // Kept so getAdData can repeat this call. The request itself goes to
        // AppConfig.AD_BOOT_URL, not pageUrl, but a null pageUrl stops those repeats.
        this.pageUrl = pageUrl;
        this.params = params;
        
        LogManager.verbose(TAG, "fetch ad, param: " + params + "adyrl: " + AppConfig.AD_BOOT_URL);
        
        // 先拉去所有地址，然后再拉取指定地址的广告
        DataFetcher.getInstance().fetchObject(AppConfig.AD_BOOT_URL, params, null, AdBootData.class, -1, new DataFetchListener.ObjectListener()
        {
            @Override
            public void onObjectGet(int errCode, String errMsg, ObjectBase obj)
            {
                // Cleared before fetchVideoAd runs, because its own check of this flag would
                // otherwise turn the video request away.
                fetching = false;
                if (errCode != 0)
                {
                    LogManager.error(TAG, "fetch ad data error:" + errMsg);
                    if (listener != null)
                    {
                        listener.onAdFetchResult(errCode, errMsg);
                    }
                    return;
                }
                
                adData = (AdBootData)obj;
                // Fills the placeholders that appendParams put into each address, using the same
                // parameters sent in the boot request.
                adData.replaceParams(ADModule.this.params);
                
                // 拉去视频插片广告
                fetchVideoAd(adData.getAdVideo1(), listener);
            }
        });
    }
    
    private void fetchVideoAd(String requestUrl, final onAdFetchListener listener)
    {
        // Addresses of seven characters or fewer, and calls made while a fetch is running, are
        // reported to the listener as code 3 with no request sent.
        if(requestUrl==null || requestUrl.length()<=7 || fetching){
            // The caller of fetchAdBoot still hears that there is no video ad.
            if (listener != null){
                listener.onAdFetchResult(3, "no video ad address");
            }
            return;
        }
        
        fetching = true;
        LogManager.verbose(TAG, "fetch video ad: " + requestUrl);
        
        DataFetcher.getInstance().fetchObject(requestUrl, null, null, VideoAdResponse.class, -1, new DataFetchListener.ObjectListener()
        {
            @Override
            public void onObjectGet(int errCode, String errMsg, ObjectBase obj)
            {
                fetching = false;
                if (errCode == 0){
                    
                    // videoAd changes only on success; after an error it keeps its earlier value.
                    videoAd = (VideoAdResponse)obj;
                    if (listener != null){
                        listener.onAdFetchResult(0, null);
                    }
                } else {
                    if (listener != null){
                        listener.onAdFetchResult(errCode, errMsg);
                    }
                }
                
            }
        });
    }
 
    // ********************** Listeners **************************
    public interface onAdFetchListener
    {
        void onAdFetchResult(int errCode, String errMsg);
    }
}
