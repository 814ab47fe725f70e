/*
 * User-center bridge for page scripts: it returns device and user data from UserCenterModule as
 * JSON-shaped strings and stores the user data the page sends back. It also closes the hosting
 * Activity and reacts to error codes the page reports. getUserInfo reads the same three keys that
 * setUserInfo writes, so a page can save a login and read it back later. Error code 1 starts an
 * asynchronous device re-authentication.
 */
package com.nornezo.usercenter;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.nornezo.module.log.LogManager;
import com.nornezo.tvplayersdk.module.UserCenterModule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WR_UserCenter {
	private static final String TAG = "WR_UserCenter";
	private Context mContext = null;

	public WR_UserCenter(Context context) {
		this.mContext = context;
	}
	
	/**
	 * 关闭当前页
	 */
	@JavascriptInterface
	public void closePage() {
		((Activity) mContext).finish();
	}

	/**
	 * 返回设备信息
	 * 
	 * @return 格式：{"tvId":"...", "deviceId":"...", "publicKey":"...", "encryptV":"...",
	 *         "mac":"...", "siteId":"240", "sdkVersion":"1.2.0"}
	 */
	@JavascriptInterface
	public String getDeviceInfo() {
		// Seven entries are always put, so the map is never empty and the trim below always
		// removes a comma. HashMap gives no fixed key order, so the page must look fields up by
		// name.
		Map<String, String> map = new HashMap<String, String>();
		map.put("tvId", UserCenterModule.getInstance().getValue("tvid"));
		map.put("deviceId", UserCenterModule.getInstance().getValue("deviceId"));
		map.put("publicKey", UserCenterModule.getInstance().getValue("publicKey"));
		map.put("encryptV", UserCenterModule.getInstance().getValue("encryptV"));
		map.put("mac", UserCenterModule.getInstance().getValue("mac"));
		
		map.put("siteId", "240");
		map.put("sdkVersion", "1.2.0");
		
		String result = "{";
		Object[] key_set = map.keySet().toArray();
		for (Object k : key_set) {
			// A null value appears as the quoted text null, because string concatenation turns
			// null into that word.
			result += "\"" + k + "\":\"" + map.get(k) + "\",";
		}
		// Drops the final comma: for example, {"a":"1","b":"2", becomes {"a":"1","b":"2"}.
		result = result.substring(0, result.length() - 1) + "}";
		
		LogManager.info(TAG, "getDeviceInfo end: " + result);
		return result;
	}


	/**
	 * 返回用户信息
	 * @return 格式：{"phone":"...", "token":"...", "userKey":"..."}
	 */
	@JavascriptInterface
	public String getUserInfo() {
		LogManager.info(TAG, "getUserInfo");
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", UserCenterModule.getInstance().getValue("phone"));
		map.put("token", UserCenterModule.getInstance().getValue("token"));
		map.put("userKey", UserCenterModule.getInstance().getValue("userKey"));
		
		// Built the same way as in getDeviceInfo; three entries always exist, so the trim below
		// always removes a comma.
		String result = "{";
		Object[] key_set = map.keySet().toArray();
		for (Object k : key_set) {
			result += "\"" + k + "\":\"" + map.get(k) + "\",";
		}
		result = result.substring(0, result.length() - 1) + "}";
		
		LogManager.info(TAG, "getUserInfo end");
		
		return result;
	}

	/**
	 * 保存用户信息
	 * 
	 * @param userInfo
	 *            格式：{"phone":"...", "token":"...", "userKey":"..."}
	 */
	@JavascriptInterface
	public void setUserInfo(String userInfo) {
		LogManager.info(TAG, "setUserInfo");
		String userToken = "";
		String userKey = "";
		String phone = "";
		try {
			JSONObject json = new JSONObject(userInfo);
			// All three keys are read before anything is saved, so if any is missing, getString
			// throws and nothing is stored; a non-JSON string fails the same way.
			phone = json.getString("phone");
			userToken = json.getString("token");
			userKey = json.getString("userKey");
			
			//保存到缓存中
			UserCenterModule.getInstance().saveValue("phone", phone);
			UserCenterModule.getInstance().saveValue("token", userToken);
			UserCenterModule.getInstance().saveValue("userKey", userKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		LogManager.info(TAG, "setUserInfo end");
	}


	/**
	 * 错误处理
	 */
	@JavascriptInterface
	public boolean OnError(int errCode, String errInfo) {
		LogManager.info(TAG, "OnError");
		
		// Only code 1 is handled and returns true; 2, 3 and every other code return false.
		switch (errCode) {
		case 1: { // 用户认证相关错误，重新认证设备
			try {
				// authDevice returns before its result arrives, and the listener only logs when
				// resultCode is 0, telling the page nothing. True is returned even when one of the
				// caught exceptions was thrown.
				UserCenterModule.getInstance().authDevice(new UserCenterModule.onOperationListener() {

					@Override
					public void onOperationResult(int resultCode, String resultStr) {
						if(resultCode == 0)
						{
							Log.i(TAG, "login success!!!!!");
						}
					}
				});
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			return true;
		}
		case 2:
		case 3:
		default:
			return false;
		}
	}

}
