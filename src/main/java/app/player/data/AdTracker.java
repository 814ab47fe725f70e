/*
 * Reports a played ad to an ad-event endpoint by building a GET query string and handing it to
 * DataFetcher. Callers fill the page, program, movie and ad-space fields through the setters, then
 * call sendAdEvent with the ad. Fields left unset go out as empty strings, or as -1 for ADSpace.
 */
package app.player.data;

import android.content.Context;
import android.net.Uri;

import com.nornezo.module.datafetch.DataFetcher;
import com.nornezo.module.log.LogManager;
import com.nornezo.tvplayersdk.model.VideoAdResponse;
import com.nornezo.tvplayersdk.module.UserCenterModule;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class AdTracker {
	private static final String TAG = AdTracker.class.getSimpleName();
	
	public static final int EVENT_TYPE_1 = 1;
	public static final int EVENT_TYPE_2 = 2;
	public static final int EVENT_TYPE_3 = 3;
	public static final int EVENT_TYPE_4 = 4;
	public static final int EVENT_TYPE_5 = 5;
	public static final int EVENT_TYPE_6 = 6;
	public static final int EVENT_TYPE_7 = 7;
	public static final int EVENT_TYPE_8 = 8;
	public static final int EVENT_TYPE_9 = 9;
	public static final int EVENT_TYPE_10 = 10;

	/**
	 * Stays -1 unless setAdSpace is called, and is sent as ADSpace.
	 */
	int adSpace = -1;
	String programName = "";
	String pagePath="";
	String movieName = "";

	public void setProgramName(String programName) {
		this.programName = programName;
	}
	
	private String getProgramName() {
		return programName;
	}
	
	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}
	
	private String getPagePath() {
		return pagePath;
	}
	
	public void setMovieName(String movieName) {
		this.movieName = movieName;
	}
	
	private String getMovieName() {
		return movieName;
	}

	public void setAdSpace(int value) {
		adSpace = value;
	}

	private int getAdSpace() {
		return adSpace;
	}

	private String baseUrl = "http://ad.example/adevent";
	/**
	 * The device id is read from the user-center store under "deviceId". The time is the current
	 * moment in the device's default time zone, formatted as year-month-day hour:minute:second.
	 * The ad's id is sent as ADMaterialID, and the app's package name is sent as AppName.
	 */
	public void sendAdEvent(VideoAdResponse.VideoAd ad,Context context) {
		String tvId = UserCenterModule.getInstance().getValue("deviceId");
		long nowTime = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String data = format.format(new Date(nowTime));

		// Values are URL-encoded; ADEventType is always 1 here.
		String http = baseUrl + "?DataMark=1&DeviceID=" + Uri.encode(tvId)
				+ "&IP=&&Time=" + Uri.encode(data)
				+ "&CustomerID=YOUR_CUSTOMER_ID&AppName="+Uri.encode(new DeviceInfo().getAppPackageName(context))+"&AppPackageName=com.example.tvplayer"
				+ "&ADEventType=" + EVENT_TYPE_1 + "&ADSID=YOUR_ADSID&ADMaterialID="
				+ Uri.encode(ad.id) + "&ADSpace=" + getAdSpace()
				+ "&ProgramName=" + Uri.encode(getProgramName()) + "&PagePath="
				+ Uri.encode(getPagePath()) + "&MovieName=" + Uri.encode(getMovieName());

		LogManager.info(TAG, "sendAdVideoData url=" + http);
		// Both extra arguments are null, and the returned result of the fetch is not kept.
		DataFetcher.getInstance().fetchObject(http, null, null);
	}
}
