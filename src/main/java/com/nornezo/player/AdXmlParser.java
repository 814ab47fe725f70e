/*
 * Reads an ad schedule XML file into a tree of AdInfoList, AdInfo slots and AdItem ads, then picks
 * out the ads that fit a given media duration. parse walks pull-parser events and holds the
 * current slot and ad in locals. An ad joins its slot when its Ad tag ends. A slot is inserted
 * into the list when its Info tag ends, at the position findInsertIndex gives, so the list stays
 * ordered by startTime. All times are stored in milliseconds. selectAdsAt reads the parsed tree
 * without changing it and builds a new list of slots that hold only the matching ads.
 */
package com.nornezo.player;

import com.nornezo.module.log.LogManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdXmlParser {
	
	private final String TAG = AdXmlParser.class.getSimpleName();
	/**
	 * Tag names are matched case-sensitively with equals, so moretime and lesstime must appear in
	 * lower case in the XML.
	 */
	private final String ROOT_TAG = "root";
	private final String INFO_LIST_TAG = "InfoList";
	private final String INFO_TAG = "Info";
	private final String START_TIME_TAG = "StartTime";
	private final String AD_LIST_TAG = "AdList";
	private final String AD_TAG = "Ad";
	private final String ID_TAG = "ID";
	private final String VER_TYPE_TAG = "VerTYPE";
	private final String VER_ID_TAG = "VerID";
	private final String VER_SRC_TAG = "VerSRC";
	private final String PLACE_ID_TAG = "PlaceID";
	private final String PV_URL_TAG = "PvURL";
	private final String TIME_URL_TAG = "TimeURL";
	private final String PLAY_TIME_TAG = "PlayTime";
	private final String MORE_TIME_TAG = "moretime";
	private final String LESS_TIME_TAG = "lesstime";
	
	/**
	 * Holds every slot of one parsed file; infos stays null until a root tag is read.
	 */
	class AdInfoList {
		List<AdInfo> infos = null;
	}
	
	/**
	 * One ad slot; startTime keeps -255 when the Info has no StartTime tag, and ads stays null
	 * without an AdList tag.
	 */
	class AdInfo {
		int startTime = -255;
		List<AdItem> ads = null;
	}
	
	/**
	 * One ad. playTime, moreTime and lessTime hold milliseconds after parsing; lessTime is -1 for
	 * an empty lesstime tag and stays 0 when the tag is absent.
	 */
	class AdItem {
		String src = "";
		String verId = "";
		int playTime = 0;
		int moreTime = 0;
		int lessTime = 0;
		String url = "";
		String pvUrl = "";
		boolean played = false;
	}
	
	public AdXmlParser() {
		
	}
	
	/**
	 * The nested classes are inner, not static, so each instance needs an enclosing AdXmlParser;
	 * these factories let callers create them through a parser.
	 */
	public AdInfoList newAdInfoList() {
		return new AdInfoList();
	}
	
	public AdInfo newAdInfo() {
		return new AdInfo();
	}
	
	public AdItem newAdItem() {
		return new AdItem();
	}
	
	/**
	 * Returns null when no root tag was seen. Any exception after the null-path check fails the
	 * parse as an XmlPullParserException.
	 */
	public AdInfoList parse(String xmlFilePath) throws XmlPullParserException, IOException {
		
		// Thrown before the try block, so a null path reaches the caller as
		// IllegalArgumentException rather than being wrapped.
		if (null == xmlFilePath) {
			throw new IllegalArgumentException("ADXMLParser::ParseADXml Parameters invalid, xmlFilePath: " + xmlFilePath);
		}
		
		// Current root, slot and ad; each is replaced when its start tag is seen, and the slot and
		// ad are cleared once attached to their parent.
		AdInfoList adInfoList = null;
    	AdInfo adInfo = null;
    	AdItem adItem = null;
        
        // Get FileInputStream by xmlFilePath
        try (FileInputStream ins = new FileInputStream(xmlFilePath)) {
			
			// Create PullParse and Set InputStream
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			if (ins != null && factory != null) {
				factory.setNamespaceAware(true);
				XmlPullParser pullParser = factory.newPullParser();
		        pullParser.setInput(ins, "utf-8");
		        int event = pullParser.getEventType();
		        
		        String tagName = "";
		        
		        while (event != XmlPullParser.END_DOCUMENT) {
		        	switch(event) {
		        	case XmlPullParser.START_DOCUMENT:
		        		LogManager.verbose(TAG, "Start document");
		        		break;
		        	case XmlPullParser.END_DOCUMENT:
		        		LogManager.verbose(TAG, "End document");
		        		break;
		        	case XmlPullParser.START_TAG:
		        		LogManager.verbose(TAG, "Start tag " + pullParser.getName());
		        		// Child tags such as StartTime or VerSRC are read only while their parent
		        		// object exists; otherwise their text passes through the loop as an
		        		// unhandled event.
		        		tagName = pullParser.getName();
		        		if(tagName.equals(ROOT_TAG)){
		        			adInfoList = new AdInfoList();
		        			adInfoList.infos = new ArrayList<AdInfo>();
		        		} else if(tagName.equals(INFO_TAG)){
		        			adInfo = new AdInfo();
		        		} else if(tagName.equals(START_TIME_TAG)) { 
		        			if(adInfo != null) {
		        				// nextText reads the element text and stops on its end tag, so the
		        				// switch never sees the END_TAG of a text element.
		        				String time = pullParser.nextText().trim();
		        				if(time.isEmpty()){
		        					adInfo.startTime = -1;
		        				}else{
			        				// StartTime is in seconds: "30" becomes 30000 ms. Zero and
			        				// negative values are kept as they are, and a non-number fails
			        				// the whole parse through the catch.
			        				adInfo.startTime = Integer.parseInt(time);
			        				if(adInfo.startTime > 0) {
			        					adInfo.startTime *= 1000;
			        				}
		        				}
		        			}
		        			
		        		} else if(tagName.equals(AD_LIST_TAG)) {
		        			if(adInfo != null) {
		        				adInfo.ads = new ArrayList<AdItem>();
		        			}
		        		} else if(tagName.equals(AD_TAG)) {
		        			adItem = new AdItem();
		        		} else if(tagName.equals(VER_SRC_TAG)) {
		        			if(adItem != null) {
		        				adItem.src = pullParser.nextText();
		        			}
		        		} else if(tagName.equals(PLAY_TIME_TAG)) {
		        			if(adItem != null) {
		        				String playTime =pullParser.nextText().trim();
		        				if(playTime.isEmpty()){
		        					adItem.playTime = 0;
		        				}else{
		        				// PlayTime is in fractional seconds: "12.5" becomes 12500 ms, and
		        				// the int cast truncates toward zero.
		        				adItem.playTime = (int) (Float.parseFloat(playTime) * 1000);
		        				}
		        			}
		        		} else if(tagName.equals(MORE_TIME_TAG)) {
		        			if(adItem != null) {
		        				String moreTime =pullParser.nextText().trim();
		        				if(moreTime.isEmpty()){
		        					adItem.moreTime = 0;
		        				}else{
		        				// moretime is in whole minutes: "10" becomes 10 * 60 * 1000 =
		        				// 600000 ms.
		        				adItem.moreTime = Integer.parseInt(moreTime) * 60 * 1000;
		        				}
		        			}
		        		} else if(tagName.equals(LESS_TIME_TAG)) {
		        			if(adItem != null) {
		        				String lessTime =pullParser.nextText().trim();
		        				if(lessTime.isEmpty()){
		        					// An empty lesstime gives -1, which selectAdsAt treats as
		        					// having no upper bound.
		        					adItem.lessTime = -1;
		        				}else{
		        				adItem.lessTime = Integer.parseInt(lessTime) * 60 * 1000;
		        				}
		        			}
		        		} else if(tagName.equals(TIME_URL_TAG)) {
		        			if(adItem != null) {
		        				adItem.url = pullParser.nextText();
		        			}
		        		} else if(tagName.equals(VER_ID_TAG)) {
		        			if(adItem != null) {
		        				adItem.verId = pullParser.nextText();
		        			}
		        		}
		        		break;
		        	case XmlPullParser.END_TAG:
		        		LogManager.verbose(TAG, "End tag " + pullParser.getName());
		        		tagName = pullParser.getName();
		        		// An Ad closed with no open slot or AdList is dropped, and adItem then
		        		// stays set until the next Ad tag replaces it.
		        		if(tagName.equals(AD_TAG)) {
		        			if(adItem != null && adInfo != null && adInfo.ads != null) {
		        				adInfo.ads.add(adItem);
		        				adItem = null;
		        			}
		        		} else if(tagName.equals(INFO_TAG)) {
		        			if(adInfoList.infos != null) {
		        				if(adInfo != null) {
		        					// findInsertIndex returns -1 only for null arguments, and in
		        					// that case the slot is dropped but still cleared.
		        					int insertIndex = findInsertIndex(adInfoList.infos, adInfo);
		        					if(insertIndex >= 0) {
		        						adInfoList.infos.add(insertIndex, adInfo);
		        					}
		        					adInfo = null;
		        				}
		        			}
		        		} else if(tagName.equals(ROOT_TAG)){
		        			
		        		}
		        		break;
		        	}
		        	event = pullParser.next();
		        }// while
			} else {
				return null;
			}

		} catch (Exception e) {
			// A missing file, bad XML or a bad value fails the whole parse.
			throw new XmlPullParserException("ADXMLParser::ParseADXml failed: " + e, null, e);
		}
        
        return adInfoList;
	}
	
	
	/**
	 * mediaDuration, in ms, is compared with the millisecond fields moreTime, lessTime and startTime.
	 * Returned slots reference the same AdItem objects as the input.
	 */
	public AdInfoList selectAdsAt(int mediaDuration, AdInfoList adInfoList) {
		
		// Null also comes back when no ad in any slot matches, because showList is only created on
		// the first match.
		if (mediaDuration <= 0 || null == adInfoList) {
			return null;
		}
		
		if(null == adInfoList.infos || adInfoList.infos.size() == 0) {
			return null;
		}
		
		AdInfoList showList = null;
		AdInfo showInfo = null;
		boolean bExist = false;
		
		for (int i = 0; i < adInfoList.infos.size(); i++) {
			
			// 使用同一startTime的广告Info放到同一槽中
			int startTime = adInfoList.infos.get(i).startTime;
			bExist = false;
			showInfo = null;
			
            // An Info without an AdList has no ads to offer.
            for (int j = 0; adInfoList.infos.get(i).ads != null && j < adInfoList.infos.get(i).ads.size(); j++) {
            	AdItem ad = adInfoList.infos.get(i).ads.get(j);
            	
				// Window bounds are inclusive: moreTime <= mediaDuration <= lessTime. A lessTime of 0
				// (tag absent) only matches when mediaDuration is 0, which was already rejected.
				if (ad.moreTime <= mediaDuration && ad.lessTime >= mediaDuration) 
				{
					// A slot is created on the first matching ad, so an Info with no match adds
					// nothing; bExist is true exactly when showInfo is non-null.
					if(null == showInfo) {
						bExist = true;
						showInfo = new AdInfo();
						showInfo.ads = new ArrayList<AdItem>();
					}
					showInfo.ads.add(ad);
				} 
				else if (ad.moreTime <= mediaDuration && ad.lessTime == -1) 
				{
					if(null == showInfo) {
						bExist = true;
						showInfo = new AdInfo();
						showInfo.ads = new ArrayList<AdItem>();
					}
					showInfo.ads.add(ad);
				}
			}
            
            if(bExist) {
            	if(null == showList) {
            		showList = new AdInfoList();
            		showList.infos = new ArrayList<AdInfo>();
            	}
            	
            	showInfo.startTime = startTime;
            	// Slots not yet due are marked -1 and pushed to the front. Two such slots with
            	// startTimes 60000 then 90000, at mediaDuration 30000, end up as 90000's slot first.
            	if(startTime >= mediaDuration) {
            		showInfo.startTime = -1;
            		showList.infos.add(0, showInfo);//StartTime大于播放时间ms则调到第一位播放
            	} else {
            		// Slots that are already due are appended and keep the ascending order from
            		// parse, including -255 for an Info without StartTime.
            		showList.infos.add(showInfo);
            	}
            }
            
            
		}// info
		return showList;
	}
	
	// 按startTime查找广告槽的插入位置
	private int findInsertIndex(List<AdInfo> adInfoList, AdInfo adInfo) {
		
        // Scans backward from the last slot for the first neighbour pair that brackets the new
        // startTime, so a time equal to existing ones goes after them. Example: startTimes [0,
        // 30000, 60000] and a new 45000; at nowIndex 2, 45000 < 60000 and 45000 > 30000, so the
        // method returns 2.
        int startIndex = -1, endIndex = -1, nowIndex = -1;
        if (null == adInfoList || adInfo == null) {
        	return -1;
        } else {
        	int size = adInfoList.size();
        	if(size == 0) {
        		return 0;
        	}
        	// With one slot, a time equal to or above its startTime goes after it.
        	if(1 == size) {
        		int tempTime = adInfoList.get(0).startTime;
        		if(adInfo.startTime >= tempTime) {
        			return size;
        		} else{
        			return 0;
        		}
        	} else {
        		startIndex = 1;
            	endIndex = size - 1;
            	nowIndex = endIndex;
            	int startTime = 0, endTime = 0;
            	
            	while(startIndex <= nowIndex) {
            		startTime = adInfoList.get(nowIndex).startTime;
                	endTime = adInfoList.get(nowIndex - 1).startTime;
                	if(adInfo.startTime >= startTime) {
                		return nowIndex + 1;
                	} else if (adInfo.startTime < startTime && adInfo.startTime > endTime){
                		return nowIndex;
                	} else if (startIndex == nowIndex) {
                		// Reached at nowIndex 1 when the new time is at most the first entry's; a
                		// time equal to the first entry's, but below the second's, is placed
                		// before it.
                		return 0;
                	} else {
                		nowIndex--;
                	}
            	}
        	}
        }
		return -1;
	}
}
