/*
 * Parses a video ad XML response into a list of VideoAd records and keeps the raw text beside it.
 * createFromResponse walks the document with a pull parser, opening a record at each Ad start tag,
 * filling fields from the text under the child tags it knows, and appending the record at the Ad
 * end tag. ADModule passes getRawXml to AdUrlBuilder and reads the first record's startTime, while
 * buildQueryString turns the first record into a URL-encoded ad= parameter.
 */
package com.nornezo.tvplayersdk.model;

import com.nornezo.module.datafetch.DataFetchException;
import com.nornezo.module.datafetch.ObjectBase;
import com.nornezo.module.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 视频广告的XML响应
 */
public class VideoAdResponse extends ObjectBase
{
    private static final long serialVersionUID = -2830844629838780117L;
    
    private ArrayList<VideoAd> ads = new ArrayList<VideoAd>();
    private String rawXml = "";
    
    public ArrayList<VideoAd> getAds(){
        return ads;
    }
    
    public String getRawXml()
    {
        return rawXml;
    }
    
    @Override
    public void createFromResponse(String xmlStr) throws DataFetchException
    {
        // The raw text is kept before parsing, so getRawXml returns it even when parsing fails.
        rawXml = xmlStr;
        
        try
        {
            LogManager.verbose("ADModule", "fetch video ad finish: " + xmlStr);
            
            // getBytes uses the platform default charset while the parser is told to read UTF-8;
            // on Android the default is UTF-8, so the two agree there.
            InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes());
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            
            // ad is non-null only between an Ad start tag and its end tag. tagName holds the name
            // of the latest start or end tag, so text right after a closing tag is matched against
            // that closing name.
            VideoAd ad = null;
            String tagName = null;
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT)
            {
                switch (type)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if ("Ad".equals(tagName))
                        {
                            if(ad==null){
                                ad = new VideoAd();
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String value = cleanXmlText(parser.getText());
                        // When tagName names a field but no Ad is open, ad is null here, so the
                        // access throws and the whole parse fails with code 1.
                        if ("StartTime".equals(tagName))
                        {
                            // Each field keeps its first value; tagName still names the field
                            // after its end tag, so the whitespace between tags, emptied by
                            // cleanXmlText, would otherwise overwrite the value with an empty
                            // string.
                            ad.startTime = ad.startTime==null ? value : ad.startTime;
                        }
                        else if ("ID".equals(tagName))
                        {
                            ad.id = ad.id==null ? value : ad.id;
                        }
                        else if ("VerTYPE".equals(tagName))
                        {
                            ad.verType = ad.verType==null ? value : ad.verType;
                        }
                        else if ("VerID".equals(tagName))
                        {
                            ad.verId = ad.verId==null ? value : ad.verId;
                        }
                        else if ("VerSRC".equals(tagName))
                        {
                            ad.verSrc = ad.verSrc==null ? value : ad.verSrc;
                        }
                        else if ("PlaceID".equals(tagName))
                        {
                            ad.placeId = ad.placeId==null ? value : ad.placeId;
                        }
                        else if ("PvURL".equals(tagName))
                        {
                            ad.pvUrl = ad.pvUrl==null ? value : ad.pvUrl;
                        }
                        else if ("PlayTime".equals(tagName))
                        {
                            ad.playTime = ad.playTime==null ? value : ad.playTime;
                        }
                        else if ("TimeURL".equals(tagName))
                        {
                            ad.timeUrl = ad.timeUrl==null ? value : ad.timeUrl;
                        }
                        else if ("moretime".equals(tagName))
                        {
                            ad.moreTime = ad.moreTime==null ? value : ad.moreTime;
                        }
                        else if ("lesstime".equals(tagName))
                        {
                            ad.lessTime = ad.lessTime==null ? value : ad.lessTime;
                        }
                    break;
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if ("Ad".equals(tagName) && ad!=null)
                        {
                            // The record is added and ad is cleared, so later text cannot touch it
                            // and the next Ad start tag creates a fresh record.
                            ads.add(ad);
                            ad = null;
                        }
                    break;
                    case XmlPullParser.END_DOCUMENT:
                    break;
                }
                
                type = parser.next();
            }
        }
        catch (Exception e)
        {
            // Parser errors and the null-ad case end here, and records added before the failure
            // stay in ads.
            throw new DataFetchException(1, e.toString());
        }
    }
    
    public String cleanXmlText(String input)
    {
        String text = "";
        if (input != null)
        {
            // \s* also matches the empty string, but replacing an empty match with nothing changes
            // nothing, so the effect is to remove every whitespace character, inside values too: a
            // b becomes ab. A null input gives an empty string.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(input);
            text = m.replaceAll("");
        }
        return text;
    }
    
    public String buildQueryString() {
        // Only the first record is used. Example: verSrc v.mp4 and startTime 5 give
        // v.mp4&StartTime=5, encoded and returned as ad=v.mp4%26StartTime%3D5. With no records the
        // result is ad= alone, and a null field is written as the text null.
        StringBuilder builder = new StringBuilder();
        boolean urlAppended = true;
        // 仅支持1个广告
        if(ads.size()>0){
            VideoAd ad = ads.get(0);
            if(!urlAppended){
                builder.append("&ad=");
            }
            builder.append(ad.verSrc);
            builder.append("&StartTime=");
            builder.append(ad.startTime);
            
            LogManager.debug(VideoAdResponse.class.getSimpleName(), "PlayTime:"+ad.playTime+", StartTime:"+ad.startTime+", VerSRC:"+ad.verSrc);
        }
        String encodedAdStr = null;
        try
        {
            encodedAdStr = URLEncoder.encode(builder.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8, so this branch does not run in practice; if it
            // did, the unencoded text would be returned without the ad= prefix.
            e.printStackTrace();
        }
        
        if(encodedAdStr!=null){
            builder.delete(0, builder.length());
            builder.append("ad=");    // 仅支持一个广告
            builder.append(encodedAdStr);
        }
        
        return builder.toString();
    }
    
    public static class VideoAd
    {
        public static final String TYPE_PIC = "pic";
        public static final String TYPE_VIDEO = "video";
        
        public String startTime = null;
        public String id = null;
        public String verType = null;
        public String verId = null;
        public String verSrc = null;
        public String placeId = null;
        public String pvUrl = null;
        public String playTime = null;
        public String timeUrl = null;
        public String moreTime = null;
        public String lessTime = null;
    }
}
