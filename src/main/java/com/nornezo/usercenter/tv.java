/*
 * Bridge exposed under the name tv with a single method, openDetail, which opens a link as an
 * ACTION_VIEW intent at most once per second.
 */
package com.nornezo.usercenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class tv {
	private static final String TAG = "tv";
	private Context mContext = null;
	private long preTimeMills;
			
	public  tv(Context context){
		this.mContext = context;
	}
	@JavascriptInterface
	public void openDetail(String linkUrl){
		try{
			long curTimeMills = System.currentTimeMillis();
			// Same one-second guard as WR.openDetail, but with its own timestamp; unlike WR, a
			// failing start prints its stack trace.
			if(preTimeMills == 0 || curTimeMills - preTimeMills > 1000)
			{
				preTimeMills = curTimeMills;
				Intent intent = new Intent(Intent.ACTION_VIEW);
	    		intent.setData(Uri.parse(linkUrl));
	    		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
				mContext.startActivity(intent);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
}
