/*
 * Converts an ad description XML file into a second XML layout, and builds the multisource URL
 * that points a player at the media and at that ad file. buildXML runs three steps in order:
 * buildSrc pulls the source file into SrcObject and SrcAd records, getDstObject filters and
 * rewrites them into DstObject, DstInfo and DstAd records, and buildDst writes those to the
 * destination file. The user id and optional BuildRequestSource given to buildXML are kept in
 * fields that getDstObject reads, so an instance holds the settings of its latest buildXML call.
 */
package com.arcsoft.cacheserver;

import android.util.Log;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ADXMLBuilder {
	private final String LOG_TAG = "ADXMLBuilder";
	
	/**
	 * Replaced on each buildXML call. When it is non-null and initialized, getDstObject takes ad
	 * source URLs and durations from it.
	 */
	private BuildRequestSource mRequestSourceBuilder = null;
	/**
	 * Written into the userid= part of each ad's time URL.
	 */
	private String mUserId = "";

	/**
	 * Builds a multisource URL from the media URL and the ad xml path.
	 * @return null if mediaURL is empty
	 */
	public String buildURL(String mediaURL, String xmlPath, int duration, int seektime) {
		if(mediaURL == null || mediaURL.isEmpty()) return null;
		// URL-encoding the media URL turns its own ';' and '=' into %3B and %3D, so they cannot be
		// read as multisource separators. The ad path is appended as given.
		String url = "multisource://mediaurl=" + URLEncoder.encode(mediaURL) + ";advpath=" + xmlPath;
		if(duration != 0) {
			url += ";mediaduration=" + duration;
		}
		if(seektime != 0) {
			url += ";mediaresumetime=" + seektime;
		}
		return url;
	}
	
	public ADXMLBuilder() {
		
	}
	
	/**
	 * Throws IllegalArgumentException for a null path. Throws IOException when the source holds no
	 * complete root element or the conversion yields nothing. The destination file is opened only
	 * after the source has been parsed and converted.
	 */
	public void buildXML(String userId, String srcFile, String dstFile, int offset, boolean includePic, BuildRequestSource builder) throws XmlPullParserException, IOException {
		if (srcFile == null || dstFile == null) {
			throw new IllegalArgumentException("Parameters invalid, srcPath: " + srcFile + ", dstPath: " + dstFile);
		}
		
		// Stored before parsing because getDstObject reads these fields instead of taking them as
		// parameters.
		mRequestSourceBuilder = builder;
		mUserId = userId;
		
		/* build the struct with src format first */				
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(srcFile);
			SrcObject srcObj = buildSrc(inputStream, "utf-8");
	        if(srcObj == null) {
	        	throw new IOException("Source file parse error, Please check the format of source file!");
	        }
	        
	        /* get dest object from src */
	        DstObject dstObj = getDstObject(srcObj, offset, includePic);
	        if(dstObj == null) {
	        	throw new IOException("Get dest format from source file error!");
	        }
	        
	        /* dst xml generate */
	        outputStream = new FileOutputStream(dstFile);
	        buildDst(outputStream, dstObj, "utf-8");
			
		} finally {
			if(inputStream != null) {
				inputStream.close();
			}
			
			if(outputStream != null) {
				outputStream.close();
			}
		}

	}
	
	
	
	
	/**
	 * Makes one DstInfo for each kept ad, and each DstInfo holds a single DstAd. When the source
	 * has no ad list, the result has a null list, and buildDst writes that as a bare root.
	 */
	private DstObject getDstObject(SrcObject srcObj, int offset, boolean includePicture) {
		if(srcObj == null) {
			return null;
		}
		
		DstObject dstObject = new DstObject();
		
		if(srcObj.listAd == null) return dstObject;
		
		dstObject.listInfo = new ArrayList<DstInfo>();
		for(SrcAd ad : srcObj.listAd) {
			// Ads starting at "0" are dropped unless includePicture is set. Any ad whose source
			// contains ".jpg" is always dropped.
			if(ad.startTime.equalsIgnoreCase("0") && !includePicture) continue;
			if(ad.verSrc.contains(".jpg")) continue;
			DstInfo dstInfo = new DstInfo();
			dstInfo.listAd = new ArrayList<DstAd>();
			
			// "-1" and "0" are kept as they are. Other start times are seconds shifted by an
			// offset given in milliseconds: "30" with offset 5500 gives 30 + 5500/1000 = "35". A
			// non-numeric start time throws NumberFormatException out of buildXML.
			if(ad.startTime.equalsIgnoreCase("-1") || ad.startTime.equalsIgnoreCase("0")) {
				dstInfo.startTime = ad.startTime;
			}
			else {
				dstInfo.startTime = String.valueOf(Integer.parseInt(ad.startTime) + offset / 1000);
			}
			
			DstAd dstAd = new DstAd();
			dstAd.playTime = ad.playTime;
			
			// The request-source builder gets the play time in milliseconds ("15" becomes 15000),
			// or 0 when the text is not an integer.
			if(null != mRequestSourceBuilder && mRequestSourceBuilder.isInited()) {
				int playTime = 0;
				try {
					playTime = Integer.parseInt(ad.playTime) * 1000;
				} catch(Exception e) {}
				dstAd.verSrc = mRequestSourceBuilder.buildRequestSource(ad.verId, ad.verSrc, playTime);
				
				// A positive duration in milliseconds replaces the play time as fractional
				// seconds, so 15500 becomes "15.5". Zero or a negative value keeps the source play
				// time.
				int duration = mRequestSourceBuilder.getMediaDuration(ad.verId);
				if(duration > 0) {
					dstAd.playTime = String.valueOf(duration / 1000.0);
				}
				
				Log.v(LOG_TAG, "Get duration from server, int: " + duration + ", string: " + String.valueOf(duration / 1000.0));
			}
			else {
				dstAd.verSrc = ad.verSrc;
			}
			
			dstAd.moreTime = ad.moreTime;
			dstAd.lessTime = ad.lessTime;
			dstAd.verId = ad.verId;
			
			// timeurl
			String originalURL = ad.timeUrl;
			String timeurl = null;
			if(originalURL != null) {
				String[] tempParts = originalURL.split(";");
		        List<String> propertyList = new ArrayList<String>();
				// When "userid=" appears only inside a part, as in "uid=1;myuserid=2", no part
				// starts with it, so the list is kept unchanged.
				if(originalURL.contains("userid=")) {
					for(int i = 0; i < tempParts.length; i++) {					
						if(tempParts[i].startsWith("userid=")) {
							// replace with new userId
							tempParts[i] = "userid=" + mUserId;
						}
					}
					propertyList = new ArrayList<String>(Arrays.asList(tempParts));
				}
				else {
					// split drops trailing empty parts, so a value made only of separators, such
					// as ";;", yields no parts and an empty time URL.
					if(tempParts.length > 0) {
						propertyList = new ArrayList<String>(Arrays.asList(tempParts));
						propertyList.add(propertyList.size() - 1, "userid=" + mUserId);
						propertyList.toString();
					}
				}
				
				timeurl = "";
				for(int i = 0; i < propertyList.size(); i++) {
					String temp = propertyList.get(i);
					timeurl += temp;
					if(i < propertyList.size() - 1) {
						timeurl += ";";
					}
				}
			}
			dstAd.timeUrl = timeurl;
			
			dstAd.pvUrl = ad.pvUrl;
			
			dstInfo.listAd.add(dstAd);
			dstObject.listInfo.add(dstInfo);
		}
		
		return dstObject;
	}
	
	/**
	 * Returns a SrcObject only after a closing root tag follows an opening one; otherwise it
	 * returns null. Ad fields are read only between an Ad start tag and end tag inside a root, and
	 * an ad joins the list when its end tag arrives. Unknown tags are skipped.
	 */
	private SrcObject buildSrc(InputStream stream, String encode) throws XmlPullParserException, IOException {
		SrcObject obj = null;
		SrcObject srcObject = null;
        List<SrcAd> listAd = null;
        SrcAd src_ad = null;
		
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(stream, encode);
        
        int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String tName = null;
			switch(eventType) {
			case XmlPullParser.START_DOCUMENT:
				Log.v(LOG_TAG, "Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				Log.v(LOG_TAG, "End document");
				break;
			case XmlPullParser.START_TAG:
				tName = xpp.getName();
				Log.v(LOG_TAG, "Start tag " + xpp.getName());
				
				if(tName.equals(TAG_ROOT)) {
					srcObject = new SrcObject();
					listAd = new ArrayList<SrcAd>();
				} else if(tName.equals(TAG_AD) && listAd != null) {
					src_ad = new SrcAd();
				} else if(tName.equals(TAG_STARTTIME) && src_ad != null) {
					// nextText leaves the parser on this element's end tag. The next() at the
					// bottom of the loop then steps past it, so the switch never sees end tags of
					// child elements.
					src_ad.startTime = xpp.nextText();
				} else if(tName.equals(TAG_ID) && src_ad != null) {
					src_ad.id = xpp.nextText();
				} else if(tName.equals(TAG_VERTYPE) && src_ad != null) {
					src_ad.verType = xpp.nextText();
				} else if(tName.equals(TAG_VERID) && src_ad != null) {
					src_ad.verId = xpp.nextText();
				} else if(tName.equals(TAG_VERSRC) && src_ad != null) {
					src_ad.verSrc = xpp.nextText();
				} else if(tName.equals(TAG_PLACEID) && src_ad != null) {
					src_ad.placeId = xpp.nextText();
				} else if(tName.equals(TAG_PVURL) && src_ad != null) {
					src_ad.pvUrl = xpp.nextText();
				} else if(tName.equals(TAG_TIMEURL) && src_ad != null) {
					src_ad.timeUrl = xpp.nextText();
				} else if(tName.equals(TAG_PLAYTIME) && src_ad != null) {
					src_ad.playTime = xpp.nextText();
				} else if(tName.equals(TAG_MORETIME) && src_ad != null) {
					src_ad.moreTime = xpp.nextText();
				} else if(tName.equals(TAG_LESSTIME) && src_ad != null) {
					src_ad.lessTime = xpp.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				Log.v(LOG_TAG, "End tag " + xpp.getName());
				tName = xpp.getName();
				if(tName.equals(TAG_ROOT)) {
					if(srcObject != null) {
						// copy all ads properties into it
						srcObject.listAd = listAd;
						obj = srcObject;
						srcObject = null;
					}
				} else if(tName.equals(TAG_AD) && listAd != null && src_ad != null) {
					listAd.add(src_ad);
					src_ad = null;
				}
				break;
			}
			eventType = xpp.next();	
		}
		
		return obj;
	}

	/**
	 * Writes root > InfoList > Info, where each Info has a StartTime and an AdList of Ads. Each Ad
	 * gets seven fields in a fixed order. The ID, VerTYPE and PlaceID values read from the source
	 * are not written.
	 */
	private void buildDst(OutputStream stream, DstObject dstObj, String encode) throws IOException {
		XmlSerializer xs = Xml.newSerializer();
		
		xs.setOutput(stream, encode);
		// Asks the serializer to indent its output.
		xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		xs.startDocument(encode, true);
		if(dstObj != null) {
			xs.startTag(null, TAG_ROOT);
			if(dstObj.listInfo != null) {
				xs.startTag(null, TAG_INFOLIST);
				for(DstInfo info : dstObj.listInfo) {
					xs.startTag(null, TAG_INFO);
					xs.startTag(null, TAG_STARTTIME);
					xs.text(info.startTime);
					xs.endTag(null, TAG_STARTTIME);
					if(info.listAd != null) {
						xs.startTag(null, TAG_ADLIST);
						for(DstAd ad : info.listAd) {
							xs.startTag(null, TAG_AD);
							
							xs.startTag(null, TAG_VERSRC);
							xs.text(ad.verSrc);
							xs.endTag(null, TAG_VERSRC);
							
							xs.startTag(null, TAG_VERID);
							xs.text(ad.verId);
							xs.endTag(null, TAG_VERID);
							
							xs.startTag(null, TAG_PLAYTIME);
							xs.text(ad.playTime);
							xs.endTag(null, TAG_PLAYTIME);
							
							xs.startTag(null, TAG_MORETIME);
							xs.text(ad.moreTime);
							xs.endTag(null, TAG_MORETIME);
							
							xs.startTag(null, TAG_LESSTIME);
							xs.text(ad.lessTime);
							xs.endTag(null, TAG_LESSTIME);
							
							xs.startTag(null, TAG_TIMEURL);
							xs.text(ad.timeUrl);
							xs.endTag(null, TAG_TIMEURL);
							
							xs.startTag(null, TAG_PVURL);
							xs.text(ad.pvUrl);
							xs.endTag(null, TAG_PVURL);
							
							xs.endTag(null, TAG_AD);
						}
						xs.endTag(null, TAG_ADLIST);
					}
					xs.endTag(null, TAG_INFO);
				}
				
				xs.endTag(null, TAG_INFOLIST);
			}
			xs.endTag(null, TAG_ROOT);
		}
		xs.endDocument();
		xs.flush();
	}
	

    
    
    
	/**
	 * Names are matched case-sensitively with equals. The same constants serve both the source
	 * format and the destination format.
	 */
	private final String TAG_ROOT = "root";
	private final String TAG_INFOLIST = "InfoList";
	private final String TAG_INFO = "Info";
	private final String TAG_STARTTIME = "StartTime";
	private final String TAG_ADLIST = "AdList";
	private final String TAG_AD = "Ad";
	private final String TAG_ID = "ID";
	private final String TAG_VERTYPE = "VerTYPE";
	private final String TAG_VERID = "VerID";
	private final String TAG_VERSRC = "VerSRC";
	private final String TAG_PLACEID = "PlaceID";
	private final String TAG_PVURL = "PvURL";
	private final String TAG_TIMEURL = "TimeURL";
	private final String TAG_PLAYTIME = "PlayTime";
	private final String TAG_MORETIME = "moretime";
	private final String TAG_LESSTIME = "lesstime";
	
    class SrcObject {
    	List<SrcAd> listAd;
    }
    
    class SrcAd {
		String startTime = "";
		String id = "";
		String verType = "";
		String verId = "";
		String verSrc = "";
		String placeId = "";
		String pvUrl = "";
		String timeUrl = "";
		String playTime = "";
		String moreTime = "";
		String lessTime = "";    	
    }
    
    
    
    
    class DstObject {
    	List<DstInfo> listInfo;
    }
    
    class DstInfo {
    	String startTime = "";
    	List<DstAd> listAd;
    }
    
    class DstAd {
		String verSrc = "";
		String verId = "";
		String playTime = "";
		String moreTime = "";
		String lessTime = "";
		String timeUrl = "";
		String pvUrl = "";
    }
    
}
