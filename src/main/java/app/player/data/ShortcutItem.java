/*
 * Holds one shortcut parsed from JSON: a name, a view point, and a data URL and picture URL that
 * may be relative. Missing keys become empty strings. Both URL getters return absolute http or
 * https values unchanged and otherwise prefix the given base, so an empty path yields the base
 * alone.
 */
package app.player.data;

import java.io.Serializable;

import org.json.JSONObject;

public class ShortcutItem implements Serializable {
	private static final long serialVersionUID = 5454449627069444362L;

	private String jsonUrl;
	private String name;
	private String picUrl;
	private String viewPoint;

	public ShortcutItem(JSONObject jo) {
		jsonUrl = jo.optString("jsonurl", "");
		name = jo.optString("name", "");
		picUrl = jo.optString("picUrl", "");
		viewPoint = jo.optString("viewPoint", "");
	}

	public String getJsonUrl(String baseUrl) {
		if (jsonUrl.startsWith("http://") || jsonUrl.startsWith("https://")) {
			return jsonUrl;
		} else {
			return baseUrl + jsonUrl;
		}
	}

	public String getName() {
		return name;
	}

	public String getPicUrl(String baseUrl) {
		if (picUrl.startsWith("http://") || picUrl.startsWith("https://")) {
			return picUrl;
		} else {
			return baseUrl + picUrl;
		}
	}

	public String getViewPoint() {
		return viewPoint;
	}
}
