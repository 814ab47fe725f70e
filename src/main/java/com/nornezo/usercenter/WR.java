/*
 * Exposes navigation helpers to page scripts. They open a link as a view intent with a one-second
 * repeat guard, start two fixed custom actions, and start another app from a JSON description with
 * extras. Every method catches all exceptions, so nothing is thrown back into the page. Only
 * startApk logs the failure; the others drop it silently.
 */
package com.nornezo.usercenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.nornezo.module.log.LogManager;

import java.util.Iterator;

import org.json.JSONObject;

public class WR {
	private static final String TAG = "WR";
	
	private Context mContext = null;
	/**
	 * Time of the last accepted openDetail call, in milliseconds; 0 means there has been none yet,
	 * which lets the first call through.
	 */
	private long preTimeMills;
	
	public WR(Context context) {
		this.mContext = context;
	}
	
	
	/**
	 * 根据详情页面链接进行跳转。
	 * @param linkUrl
	 */
	@JavascriptInterface
	public void openDetail(String linkUrl) {
		try {
			long curTimeMills = System.currentTimeMillis();
			// Debounce: an accepted call at 5000 ms blocks one at 5800 ms, while one at 6100 ms
			// passes and becomes the new reference. The time is stored before startActivity, so a
			// call that then fails still blocks repeats for a second.
			if(preTimeMills == 0 || curTimeMills - preTimeMills > 1000)
			{
				preTimeMills = curTimeMills;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(linkUrl));
				// SINGLE_TOP keeps a repeated link from stacking a second copy of an activity that
				// is already on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				mContext.startActivity(intent);
			}
		} catch (Exception exception) { }
	}
	
	/**
	 * 打开收藏页面
	 */
	@JavascriptInterface
	public void openCollection() {
		// Starts a fixed custom action with no extras; if nothing handles it, the exception is
		// dropped silently.
		try {
			Intent intent = new Intent("com.wasutv.action.opencollection");
			mContext.startActivity(intent);
		} catch (Exception exception) { }
	}
	
	/**
	 * 打开历史记录页面
	 */
	@JavascriptInterface
	public void openHistory() {
		try {
			Intent intent = new Intent("com.wasutv.action.openhistory");
			mContext.startActivity(intent);
		} catch (Exception exception) { }
	}
	
	/**
	 * 启动指定的应用
	 * @param param json字符串：{"actionName":"xxx", "packageName":"xxx", "params":"xxx", ...}
	 * 		actionName 与 packageName 字段必须存在。
	 * 		如果actionName没有值，则按packageName启动。
	 * 		可包含其它字段作为 Intent 参数。
	 */
	@JavascriptInterface
	public void startApk(String param) {
		// Both keys are read with getString, which throws when a key is absent, so a JSON without
		// actionName or packageName ends in the catch and starts nothing.
		try {
			JSONObject json = new JSONObject(param);
			String actionName = json.getString("actionName");
			String packageName = json.getString("packageName");
			
			Intent intent = null;

			// A non-empty actionName wins. An empty one falls back to the package's launch intent,
			// and with both empty a bare ACTION_VIEW intent is used.
			if (actionName != null && !"".equals(actionName)) {
				intent = new Intent(actionName);

			} else {
				if (packageName != null && !"".equals(packageName)) {
					intent = mContext.getPackageManager()
							.getLaunchIntentForPackage(packageName);
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
				}
			}
			
			//添加Intent参数
			Iterator<?> it = json.keys();
			// Every other key becomes a string extra. For example,
			// {"actionName":"","packageName":"p","id":7} launches p with extra id = "7", since
			// getString converts the number.
			while (it.hasNext()) {
				String key = (String) it.next();
				if ("actionName".equals(key) || "packageName".equals(key)) {
					continue;
				}
				intent.putExtra(key, json.getString(key));
			}

			mContext.startActivity(intent);
		} catch (Exception ex) {
			LogManager.error(TAG, ex.getMessage());
		}
	}
}
