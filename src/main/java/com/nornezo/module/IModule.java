/*
 * Holds an init flag and an application context for modules that set themselves up once.
 */
package com.nornezo.module;

import android.content.Context;

public abstract class IModule  {
	private boolean inited = false;
	private Context context;
	
	public boolean isInited() {
		return inited;
	}
	
	public void setInited(boolean inited) {
		this.inited = inited;
	}
	
	public void unInit() {
		setInited(false);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		// Keeps only the application context, not the one passed in; a null argument throws here.
		this.context = context.getApplicationContext();
	}
}
