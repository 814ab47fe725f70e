/*
 * Gathers the values that the trackers report. These come from the user-center store, Build
 * fields, the app's package data, and fields of a ProgramInfo with its current clip and source.
 * Each getter reads its value afresh. The static statsEnabled flag is read by GridsumTracker
 * before every report.
 */
package app.player.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nornezo.tvplayersdk.module.UserCenterModule;

public class DeviceInfo {
	public static boolean adStatsEnabled=true;
	public static boolean statsEnabled=true;

	public String getTvId(Context context) {
		return UserCenterModule.getInstance().getValue("tvid");
	}

	public String getDeviceId(Context context) {
		return UserCenterModule.getInstance().getValue("deviceId");
	}

	public String getUserKey(Context context) {
		return UserCenterModule.getInstance().getValue("userKey");
	}

	public String getBlankValue() {
		return "";
	}

	public String getZeroValue() {
		return "0";
	}

	public String getDeviceModel() {
		return Build.DEVICE;
	}

	public String getHardware() {
		return Build.HARDWARE;
	}

	public String getOsName() {
		return "android";
	}

	public String getSdkVersion() {
		// Returns the API level as a decimal string, so level 28 gives "28".
		return Build.VERSION.SDK_INT + "";
	}

	public String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	public String getAppVersion(Context context) {
		String versionName = "";
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		// If the package is not found, the trace is printed and versionName stays the empty
		// string.
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public String getManufacturer() {
			return Build.MANUFACTURER;
	}

	public String getProgramResourceId(ProgramInfo program) {
		return program.getResourceId();
	}

	public String getProgramResourceName(ProgramInfo program) {
		return program.getResourceName();
	}

	public String getProgramPpvPath(ProgramInfo program) {
		return program.getPpvPath();
	}

	public String getProgramNodeId(ProgramInfo program) {
		return program.getNodeId();
	}

	public String getCurrentCdn(ProgramInfo program) {
		return program.getCurrentClip().getCurrentSource().getCdn();
	}
	
	public String getCurrentHost(ProgramInfo program) {
		String url = program.getCurrentClip().getCurrentSource().getUrl();
		try {
			url = url.substring(url.indexOf("//")+2,url.length());
			url = url.substring(0,url.indexOf("/"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public String getCurrentPathSegment(ProgramInfo program) {
		String url = program.getCurrentClip().getCurrentSource().getUrl();
		try {
			url = url.substring(url.indexOf("//")+2,url.length());
			url = url.substring(url.indexOf("/")+1,url.length());
			url = url.substring(0,url.indexOf("/"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	public String getEmptyProgramValue(ProgramInfo program) {
		return "";
	}

	/**
	 * Returns 0 when there is no program or no current clip; otherwise the long rate is cast to
	 * int.
	 */
	public int getCurrentRate(ProgramInfo program) {
		if (program != null && program.getCurrentClip() != null) {
			return (int) program.getCurrentClip().getRate();
		}
		return 0;
	}

	public String getAppName(Context context) {
		return getAppPackageName(context);
	}

	public String getOneValue() {
		return "1";
	}

	public String getCurrentTag(ProgramInfo program) {
		return program.getCurrentClip().getTag();
	}
}
