/*
 * Loads the native library at process start and keeps the application context statically for
 * callers that have no context of their own.
 */
package com.ixsatra.game.ttpk;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application{
	
	private static Context context;//上下文实例
	public static final String GAME_NAME = "ttpk";///游戏名称

    @Override
    public void onCreate() {
        System.loadLibrary("megjb");
        context = getApplicationContext();
    }
	
     
	public static Context getContextObject() {
	        return context;
	    }
	
}
