/*
 * Terminal bridge for page scripts: it reads the TV id from UserCenterModule and reports the app
 * version and platform API level as strings. It also lets the page step back or close the hosting
 * screen. goBack hands its work to the WebView's own thread, while goToHome and closePage finish
 * the Activity the bridge was built with.
 */
package com.nornezo.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.nornezo.tvplayersdk.module.UserCenterModule;

public class WR_Term {
	private static final String TAG = "WR_Term";
	private Context mContext = null;
	private WebView mWebView = null;
	
	private boolean shouldExit = false; //是否退出
	
	public WR_Term(Context context, WebView webView) {
		this.mContext = context;
		mWebView = webView;
	}
	
	
	/**
	 * 描    述：获取TVID
	 * Example:  var id = getTVID();
	 */
	@JavascriptInterface
	public String getTVID() {
		// Returns whatever UserCenterModule holds under the key tvid; WasuUserCenter initialises
		// that module before registering this bridge.
		return UserCenterModule.getInstance().getValue("tvid");
	}
	
	/**
	 * 描    述：获取应用版本名
	 * Example:  var ver = getSoftAppVer();
	 * @return 返回 版本号(string)
	 */
	@JavascriptInterface
	public String getSoftAppVer(){
		String versionName = null;
	    try {
	        // On NameNotFoundException the method returns null, whereas a package with no version
	        // name yields the text null, because String.valueOf turns a null object into that
	        // word.
	        PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	        versionName = String.valueOf(packageInfo.versionName);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    return versionName;
	}
	
	/**
	 * 描    述：获取SDK版本号
	 * Example:  var ver = getSDKVersion();
	 */
	@JavascriptInterface
	public String getSDKVersion() {
		// API level as a decimal string; for example, level 19 becomes "19".
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	/**
	 * 描    述：二维码扫描结果回调
	 * @param success -是否成功
	 */
	@JavascriptInterface
	public void onQRResult(boolean success) {
	}
	
	/**
	 * 描    述：支付宝支付结果回调
	 */
	@JavascriptInterface
	public void callback_alipay(boolean success) {
		
	}
    @JavascriptInterface
    public void goBack() {
    	// The page calls this on the bridge thread; the WebView is used on its own thread only.
    	mWebView.post(new Runnable() {
    		public void run() {
    			// When registered by WasuUserCenter, mWebView is that view, so this runs its
    			// goBack override and steps through its own history stack.
    			mWebView.goBack();
    		}
    	});
    }
	
	/**
	 * 描    述：返回管家主界面
	 * 参    数:  无
	 * Example:  WR_Term.goToHome();
	 */
	@JavascriptInterface
	public void goToHome(){
		// Only an Activity context can be finished; any other context makes the call do nothing.
		if (mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			if (isOpenedByAction()) {
				activity.finish();
			}
		}
	}
	
	/**
	 * 描    述：关闭当前页
	 * Example:  WR_Term.closePage();
	 */
	@JavascriptInterface
	public void closePage(){
		((Activity) mContext).finish();
	}
	
	/**
	 * 描    述：判断是否通过 action 打开的
	 * @return true:通过 Intent action打开; 否则false.
	 */
	@JavascriptInterface
	public boolean isOpenedByAction() {
		// Fixed to true, so goToHome finishes any Activity context, just as closePage does.
		return true;
	}
}
