/*
 * History bridge registered for page scripts under the name WR_History. As shown, getList always
 * returns null, while clear and remove always return false, so callers see every call as empty or
 * unsuccessful.
 */
package com.nornezo.usercenter;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WR_History {
	private static final String TAG = "WR_History";
	private Context mContext = null;
	
	public WR_History(Context context) {
		this.mContext = context;
	}
	
	
	/**
	 * function：获取历史记录
	 * Example：var array = History.getList();
	 */
	@JavascriptInterface
	public String getList(){
		return null;
	}
	/**
	 * Function 清空历史记录
	 * Example：History.clear()
	 */
	@JavascriptInterface
	public boolean clear(){
		return false;
	}
	/**
	 * Function 删除指定的单条记录
	 * @param time 时间
	 */
	@JavascriptInterface
	public boolean remove(String time){
		return false;
	}
	
}
