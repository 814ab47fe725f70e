/*
 * Represents one playable source of a clip, parsed from JSON. Its cdn string becomes an address
 * only through RsaDecryptor. getUrl yields the bare address, while getAdUrl passes that address to
 * ADModule to build a play URL for a start second and a 3D flag.
 */
package app.player.data;

import com.nornezo.tvplayersdk.module.ADModule;

import java.io.Serializable;

import org.json.JSONObject;

import crypto.RsaDecryptor;

public class FileSegment implements Serializable{
	private static final long serialVersionUID = 4534010583636177879L;
	private String fileName;
	private String cdn;
	private int sizeBytes;
	private long lengthMs;
	private long tagId;
	private String ppvId;
	private String fileId;
	private int startTime;
	private int endTime;
	
	public FileSegment(){
		
	}
	public FileSegment(JSONObject jo){
		this.fileName=jo.optString("fileName");
		this.cdn=jo.optString("cdn");
		// sizeBytes and lengthMs both read the "length" key, one as an int and one as a long.
		// Missing keys give 0 or an empty string.
		this.sizeBytes=jo.optInt("length");
		this.lengthMs=jo.optLong("length");
		this.tagId=jo.optLong("tagId");
		this.ppvId=jo.optString("ppvId");
		this.fileId=jo.optString("fileId");
		this.startTime=jo.optInt("startTime");
		this.endTime=jo.optInt("endTime");
	}
	public void setCdn(String cdn){this.cdn=cdn;}
	public String getFileName() {
		return fileName;
	}

	public String getCdn() {
		return cdn;
	}
	public String getUrl(){
		// decrypts the cdn value with key id "1" and keeps the part after '|'
		try {
			return RsaDecryptor.decrypt("1",cdn).split("\\|")[1];
		} catch (Exception e) {
			// Any exception, including a decrypted text with no '|' separator, yields the empty
			// string instead of propagating.
			return "";
		}
	}
	
	public String getAdUrl(int second,boolean is3D){
		String url=null;
		try {
			url = RsaDecryptor.decrypt("1",cdn).split("\\|")[1];
			return ADModule.getInstance().buildPlayUrl(url,is3D,second);
		} catch (Exception e) {
			// On failure this method returns null rather than the empty string, so callers must
			// check for null.
			return null;
		}
	}

	public int getSizeBytes() {
		return sizeBytes;
	}

	public long getLengthMs() {
		return lengthMs;
	}

	public long getTagId() {
		return tagId;
	}

	public String getPpvId() {
		return ppvId;
	}

	public String getFileId() {
		return fileId;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getEndTime() {
		return endTime;
	}
	
}
