// Stand-in for the Umeng analytics SDK (not served by Maven Central): only what the game
// calls. Each session step and event goes to the log, tag MobclickAgent.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId) {
		// Umeng's SDK would queue this event for upload; nothing leaves here.
		Log.i(TAG, "onEvent " + eventId);
	}
}
