/*
 * Keeps one process-wide record of a video session and of app-start logins, fills timestamps into
 * entity objects and sends them through invoke. NewVideo must run before the event methods, which
 * append to the list it creates. endVideo hands that list to the view entity and sends both
 * entities. OnDevStart must run before any login is sent, because load time is measured from it.
 */
package com.lorvirex.util;

import android.util.Log;

import com.lorvirex.Event;
import com.lorvirex.LoginV2;
import com.lorvirex.PlayState;
import com.lorvirex.PlayV2;
import com.lorvirex.VideoView;

import java.util.LinkedList;
import java.util.List;

public class StatTracker {
	
	private static StatTracker instance = new StatTracker();
	public static StatTracker getInstance(){return instance;}
	
	private PlayV2 play;
	private VideoView vv;
	private LoginV2 JHLogin;
	private LoginV2 DLlogin;
	private Long loadStart;
	private List<Event> eventList;
	/**
	 * Null arguments leave the previous session untouched; time is whole seconds, e.g.
	 * 1700000123456 ms gives "1700000123".
	 */
	public void NewVideo(PlayV2 play, VideoView vv) {
		if(play == null || vv == null)
			return;
		this.play = play;
		this.vv = vv;
		Long now = System.currentTimeMillis();
		this.eventList = new LinkedList<Event>();
		this.eventList.add(new Event(PlayState.prepare, now));
		play.time = Long.toString(now / 1000);
		vv.time = play.time;
	}
	
	public void OnCache() {
		eventList.add(new Event(PlayState.cache, System.currentTimeMillis()));
	}
	
	public void OnPlay() {
		eventList.add(new Event(PlayState.play, System.currentTimeMillis()));
	}
	
	public void OnPause() {
		eventList.add(new Event(PlayState.pause, System.currentTimeMillis()));
	}
	
	public void endVideo() {
		eventList.add(new Event(PlayState.over, System.currentTimeMillis()));
		vv.getPlayInfo(eventList);
		play.invoke();
		vv.invoke();
	}
	
	public void OnDevStart() {
		loadStart = System.currentTimeMillis();
	}
	
	/**
	 * Codes 0 and 1 hold the login until OnStartOver. Codes 2 and 3 send it at once and clear the
	 * held record of the same kind (heldCode 0 or 1).
	 */
	public void OnLogin(LoginV2 lg) {
		/* 0 JuhuaSuan, 1 Diandian
		 * 2 Juhuasuan loginSucc, 3 Diandian loginSucc */
		int resultCode, heldCode;
		if(lg == null || lg.loginResult == null || lg.loginResult.equals(""))
			return;
		try {
			resultCode = Integer.parseInt(lg.loginResult);
		} catch (NumberFormatException e) {
			Log.e(Conf.TAG, "Failed to parse the login result! illegal format");
			return;
		}
		switch (resultCode) {
		case 0:
		case 1:
			// A second login with the same code replaces the one held earlier.
			if(resultCode == 0)
				JHLogin = lg;
			else
				DLlogin = lg;
			return;
		case 2:
		case 3:
			// Maps 2 to 0 and 3 to 1, so code 3 clears DLlogin after sending.
			heldCode = resultCode - 2;
			break;
		default:
			Log.e(Conf.TAG, "illegal login result: " + resultCode);
			return;
		}
		Long now = System.currentTimeMillis();
		// initTime is milliseconds since OnDevStart, e.g. 2500 when the login comes 2.5 s after
		// it.
		lg.initTime = Long.toString(now - loadStart);
		lg.time = Long.toString(now / 1000);
		lg.invoke();
		if(heldCode == 0)
			JHLogin = null;
		else
			DLlogin = null;
	}
	
	/**
	 * Sends each held login with the same times but keeps it held, so a second call sends it
	 * again.
	 */
	public void OnStartOver() {
		Long now = System.currentTimeMillis();
		Long loadTime = now - loadStart;
		Long time = now / 1000;
		if(JHLogin != null) {
			JHLogin.time = time.toString();
			JHLogin.initTime = loadTime.toString();
			JHLogin.invoke();
		}
		if(DLlogin != null) {
			DLlogin.time = time.toString();
			DLlogin.initTime = loadTime.toString();
			DLlogin.invoke();
		}
	}
}
