/*
 * Builds a GET request URL from a host, an endpoint path and every public field of the concrete
 * subclass. It sends that URL on a background AsyncTask and reports the HTTP status to an optional
 * listener. Subclasses declare their parameters as public String fields and fill them before
 * calling invoke, which returns the URL at once without waiting for the request.
 */
package com.lorvirex;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvirex.util.Conf;
import com.lorvirex.util.OnHttpOverListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public abstract class Entity{
	
	/*
	 * 动态域参数列表
	 */
	public String source;
	public String SDKv = Conf.version;
	
	private String interName;
	private String host;
	
	private OnHttpOverListener listener;
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	/**
	 * The context is only checked for null and is not kept; host starts as the production URL and
	 * source as "1".
	 */
	protected Entity(String interName, Context ctx, OnHttpOverListener listener){
		if(ctx == null)
			throw new IllegalArgumentException();
		this.source = "1";
		this.interName = interName;
		this.listener = listener;
		
		this.setHost(Conf.productHost);
	}
	
	public final String getInterName(){
		return interName;
	}
	public String invoke(){
		
		StringBuilder srcUrl = new StringBuilder();
		srcUrl.append(this.getHost());
		// The path is appended with no separator, so the host must end with a slash for the URL to
		// be well formed.
		srcUrl.append(interName);
		srcUrl.append("?");
		try{
			// every public String field becomes a query parameter
			Field[] fields = getClass().getFields();
			for(Field f : fields){
				// Each public field, inherited ones included, must hold a String; a null value
				// still adds its name with an empty value, e.g. "x=&".
				String val = (String) f.get(this);
				srcUrl.append(f.getName()).append("=");
				if(val != null){
					srcUrl.append(URLEncoder.encode(val, "UTF-8"));
				}
				srcUrl.append("&");
			}
		} catch(IllegalAccessException | IllegalArgumentException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			// Drops the final "&", so "...?source=1&" becomes "...?source=1".
			final String urlStrEncoded = srcUrl.toString().substring(0, srcUrl.length() - 1);
			final URL url = new URL(urlStrEncoded);
			new AsyncTask<Integer, Integer, Boolean>() {
	        	protected Boolean doInBackground(Integer... params) {
	        		HttpURLConnection conn = null;
	        		try {
	            		conn = (HttpURLConnection) url.openConnection();
	            	    conn.setRequestMethod("GET");
	            	    conn.connect();
	            	    int responseCode = conn.getResponseCode();
	            	    // The listener runs on the background thread and is skipped when the
	            	    // connection throws.
	            	    if(listener != null)
	            	    	listener.OnHttpOver(Entity.this, urlStrEncoded, responseCode);
	            	} catch (IOException e) {
	            		e.printStackTrace();
	            	} finally {
	            		if (conn != null)
	            			conn.disconnect();
	            	}
	            	return true;
	            }
	        }.execute(1000);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return srcUrl.substring(0, srcUrl.length()-1);
	}
}
