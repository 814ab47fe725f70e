/*
 * Favorites bridge registered for page scripts; as shown, getList always returns null and remove
 * always returns false without reading or changing anything.
 */
package com.nornezo.usercenter;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WR_Favorites {
	private static final String TAG = "WR_Favorites";
	private Context mContext = null;
	
	public WR_Favorites(Context context) {
		this.mContext = context;
	}
	
	
	/**
	 * function：获取收藏列表
	 */
	@JavascriptInterface
	public String getList(){
		return null;
	}
	
	/**
	 * Function 删除收藏项
	 * Example：Favorites.remove(albumId) 删除收藏
	 */
	@JavascriptInterface
	public boolean remove(String albumId){
		return false;
	}

}
