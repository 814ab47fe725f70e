/*
 * Describes one program and its playable variants, filled from a JSON response by
 * createFromResponse. It owns a list of Clip objects sorted by rate, plus a current-clip index.
 * getClip and getPlayUrl move that index, getCurrentClip reads it, and getPlayUrl goes from clip
 * to source to a decrypted play address. The UrlProperty constructor seeds one empty clip, so a
 * current clip and source exist before any response is parsed.
 */
package app.player.data;

import com.nornezo.module.datafetch.DataFetchException;
import com.nornezo.module.datafetch.ObjectBase;
import com.nornezo.tvplayersdk.player.UrlProperty;

import crypto.RsaDecryptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInfo extends ObjectBase {

	private static final long serialVersionUID2 = -9017393007083105656L;

	public static final int QUALITY_UNKNOWN = -1;
	public static final int QUALITY_SD = 0;
	public static final int QUALITY_HD = 1;
	public static final int QUALITY_FULL_HD = 3;
	
	public static final String FORMAT_3D = "3D";
	public static final String FORMAT_4K = "4K";
	public static final String FORMAT_DOLBY="DOLBY";
	private String resourceId;
	private String resourceName;
	private String videoType;
	private int isFree;
	private String module;

	private String engName;

	private String picUrl;
	private String description;
	private String director;
	private String region;
	private String actor;
	private String language;
	private String ppvPath;
	private String pubTime;
	private String year;
	private String viewPoint;
	private int clickNum;
	private int showType;
	private String nodeId;
	private String cpCode;
	private int rateType;
	private double speed;

	/**
	 * Orders clips by ascending rate, so index 0 holds the lowest rate.
	 */
	class ClipRateComparator implements Comparator {

		public int compareByRate(Clip o1, Clip o2) {
			return Long.compare(o1.getRate(), o2.getRate());
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareByRate((Clip) arg0, (Clip) arg1);
		}

	}

	private ArrayList<Clip> clips = new ArrayList<Clip>();
	private int currentClipIndex = 0;

	public ProgramInfo(UrlProperty up) {
		this.resourceId = up.getResourceId();
		this.resourceName = up.getResourceName();
		this.nodeId = up.getNodeId();
		Clip clip = new Clip();
		clips.add(clip);
	}

	/**
	 * A false "success" flag throws code 3 with the server's message. A missing "data", "program"
	 * or "tag" key, or malformed JSON, throws code 3 with no message. Optional program fields
	 * default to empty strings or 0.
	 */
	@Override
	public void createFromResponse(String data) throws DataFetchException {
		try {
			JSONObject response = new JSONObject(data);
			if (!response.getBoolean("success")) {
				throw new DataFetchException(3,
						response.getString("message"));
			}
			JSONObject dataObject = response.getJSONObject("data");
			JSONObject program = dataObject.getJSONObject("program");
			resourceId = program.optString("id");
			resourceName = program.optString("name");
			videoType = program.optString("videoType");
			isFree = program.optInt("isFree");
			module = program.optString("module");
			engName = program.optString("engname");
			picUrl = program.optString("picUrl");
			description = program.optString("description");
			director = program.optString("director");
			region = program.optString("region");
			this.actor = program.optString("actor");
			language = program.optString("language");
			ppvPath = program.optString("ppvPath", "");
			pubTime = program.optString("pubtime");
			year = program.optString("year");
			viewPoint = program.optString("viewPoint");
			clickNum = program.optInt("clickNum");
			showType = program.optInt("showType");
			nodeId = program.optString("nodeId");
			cpCode = program.optString("cpCode");
			rateType = program.optInt("rateType");
			JSONArray ja = dataObject.getJSONArray("tag");
			for (int i = 0; i < ja.length(); i++) {
				// Parsed clips are appended after any clip already in the list, such as the one
				// seeded by the constructor.
				clips.add(new Clip(ja.optJSONObject(i)));
			}
			if (clips.size() > 0) {
				// Collections.sort is stable, so the seeded clip, whose rate is 0, stays ahead of
				// any parsed clip with a rate of 0 or more.
				Collections.sort(clips, new ClipRateComparator());
			}
		} catch (JSONException e) {
			throw new DataFetchException(3, null);
		}
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public int getDefaultClipIndex() {
		return 0;
	}

	public void setIsFree(int isFree) {
		this.isFree = isFree;
	}

	public String getEngName() {
		return engName;
	}

	public String getPosterUrl(String baseUrl) {
		// Absolute http or https addresses are returned unchanged. Anything else is appended to
		// baseUrl, so "img/a.jpg" becomes baseUrl followed by "img/a.jpg".
		if (picUrl != null && (picUrl.startsWith("http://") || picUrl.startsWith("https://"))) {
			return picUrl;
		}
		return baseUrl + picUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getDirector() {
		return director;
	}

	public String getRegion() {
		return region;
	}

	public String getActor() {
		return actor;
	}

	public String getLanguage() {
		return language;
	}

	public String getPpvPath() {
		return ppvPath;
	}

	public String getPubTime() {
		return pubTime;
	}

	public String getYear() {
		return year;
	}

	public String getViewPoint() {
		return viewPoint;
	}

	public int getClickNum() {
		return clickNum;
	}

	public int getShowType() {
		return showType;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getCpCode() {
		return cpCode;
	}

	public int getRateType() {
		return rateType;
	}

	public Clip getCurrentClip() {
		if (clips.size() <= currentClipIndex) {
			return null;
		} else {
			return clips.get(currentClipIndex);
		}
	}

	/**
	 * Besides returning the clip, a valid index also becomes the current clip.
	 */
	public Clip getClip(int index) {
		if (clips.size() <= index) {
			return null;
		} else {
			currentClipIndex = index;
			return clips.get(index);
		}
	}

	public void selectClip(int index) {
		if (clips.size() >= index) {
			currentClipIndex = index;
		}
	}

	/**
	 * 
	 * @param clipIndex
	 *            if not positive, the current clip is used
	 * @param sourceIndex
	 *            source index within the clip; if not positive, the current
	 *            source is used
	 */
	public String getPlayUrl(int clipIndex, int sourceIndex, int begin, boolean is3D) {
		// Example: with clip 2 current, getPlayUrl(0, 1, 30, false) uses clip 2, selects its
		// source 1, and asks that source for an ad URL starting at second 30.
		if (clipIndex <= 0) {
			clipIndex = currentClipIndex;
		}
		Clip clip = getClip(clipIndex);
		if (clip == null || clip.selectSource(sourceIndex) == null) {
			return null;
		} else {
			String playUrl = clip.selectSource(sourceIndex).getAdUrl(begin, is3D);
			// The address from getAdUrl is decrypted again, with module as the key id. Only a
			// result that splits on '|' into exactly two parts is accepted, and its second part is
			// returned; otherwise the result is null.
			playUrl = RsaDecryptor.decrypt(module, playUrl);
			if (playUrl != null) {
				String[] split = playUrl.split("\\|");
				if (2 == split.length) {
					playUrl = split[1];
				} else {
					playUrl = null;
				}
			}
			return playUrl;
		}
	}

	public ArrayList<Clip> getClips() {
		return clips;
	}

	public int getCurrentClipIndex() {
		return currentClipIndex;
	}

	/**
	 * 
	 * @param rate
	 *            if <=0, all clip's speed will be set
	 */
	public void applySpeed(long rate, double speed) {
		// applySpeed(800, 1.5) sets 1.5 only on clips whose rate is exactly 800. The program-level
		// speed is stored in every case.
		if (clips == null)
			return;
		this.speed = speed;
		for (Clip clip : clips) {
			if (rate > 0) {
				if (clip.getRate() == rate) {
					clip.setSpeed(speed);
				}
			} else {
				clip.setSpeed(speed);
			}
		}
	}

	public double getSpeed() {
		return speed;
	}

	public String getVideoType() {
		return videoType;
	}

	/**
	 * Targets the first source of the first clip, which after sorting is the lowest-rate clip.
	 */
	public void setFirstSourceCdn(String cdn) {
		this.clips.get(0).getSources().get(0).setCdn(cdn);
	}
}
