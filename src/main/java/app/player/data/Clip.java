/*
 * Holds one rate variant of a program: its rate, tag, playback speed and a list of FileSegment
 * sources, with an index choosing the current source. The index moves only through setIndex,
 * setIndexIfValid and selectSource. getCurrentSource reads it and returns null when it lies past
 * the end of the list.
 */
package app.player.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Clip implements Serializable {
	private static final long serialVersionUID = -1181749620938514898L;
	private long rate;
	private String tag;
	/**
	 * Stays -1 until ProgramInfo.applySpeed sets a value through setSpeed.
	 */
	private double speed = -1;
	private ArrayList<FileSegment> sources = new ArrayList<FileSegment>();
	
	private int index = 0;
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getSpeed() {
		return speed;
	}

	/**
	 * The no-argument form seeds one empty segment so that index 0 has a source to return. The
	 * JSON form starts from an empty list.
	 */
	public Clip() {
		FileSegment seg = new FileSegment();
		sources.add(seg);
	}

	public Clip(JSONObject jo) {
		parseJson(jo);
	}

	public void parseJson(JSONObject jo) {
		rate = jo.optLong("rate");
		tag = jo.optString("tag");
		JSONArray ja = jo.optJSONArray("source");
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				sources.add(new FileSegment(ja.optJSONObject(i)));
			}
		}
	}
	
	public FileSegment getCurrentSource(){
		if (sources.size()<=index)return null;
		return sources.get(index);
	}
	
	public void setIndexIfValid(int index){
		if(index>=0&&sources.size()>index){
			this.index=index;
		}
	}
	/**
	 * 
	 * @param index if not positive, the current index is kept
	 * @return the selected source, or null if the index is out of range
	 */
	public FileSegment selectSource(int index){
		// Example with three sources and index 1 current: selectSource(2) moves to 2 and returns
		// it. selectSource(0) keeps 1. selectSource(5) returns null and leaves the index
		// unchanged.
		if (index<=0){
			index=this.index;
		}
		if(sources.size()<=index)return null;
		this.index=index;
		return sources.get(this.index);
	}

	public long getRate() {
		return rate;
	}

	public String getTag() {
		return tag;
	}

	public ArrayList<FileSegment> getSources() {
		return sources;
	}
}
