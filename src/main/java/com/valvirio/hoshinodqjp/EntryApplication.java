/*
 * Keeps the application object in a static field and calls load.entry as soon as the base context
 * is attached, before onCreate.
 */
package com.valvirio.hoshinodqjp;

import android.app.Application;
import android.content.Context;

import util001.framework.load;

public class EntryApplication extends Application {
	static public Context mContext=null;

	public EntryApplication()
	{
        super();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// 一番はじめに呼び出されます
		super.attachBaseContext(base);
		mContext = this;
		load.entry();
		
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
