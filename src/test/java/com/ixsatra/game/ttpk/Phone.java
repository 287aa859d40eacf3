/*
 * Test fixture that puts the Robolectric application into a known phone state and starts the game
 * as the home screen would. setUp grants phone-state permission, fixes ANDROID_ID, IMEI, a China
 * Mobile SIM, wifi and its MAC, and clears ActiveHandler's singleton, so tests call it before
 * launch. launch() reads the launcher activity from the package manager rather than naming a
 * class. logs() and await() let tests observe results through log output and by polling.
 */
package com.ixsatra.game.ttpk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.gardavan.smspay.ActiveHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Sets the device up as a phone and launches the game as its launcher does. */
public final class Phone {

	/**
	 * Fixed values that tests compare with what the game reports.
	 */
	public static final String IMEI = "860000000000001";
	public static final String MAC = "0a:1b:2c:3d:4e:5f";

	/** A phone on wifi with a China Mobile SIM; the activation handler of an earlier test, as in a new process, is gone. */
	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Without this grant, reads of the device id and SIM data would be refused.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setSimSerialNumber("89860012345678901234");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The MAC is set on the wifi connection info, where getDeviceInfo reads its mac field.
		shadowOf(wifi.getConnectionInfo()).setMacAddress(MAC);
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		// Clears ActiveHandler's static field by reflection, so its name, instance, must stay in
		// step with that class.
		ReflectionHelpers.setStaticField(ActiveHandler.class, "instance", null);
	}

	/** Makes the active network one of this type, named as a device names it. */
	public static void network(int type, String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so it is set by reflection; the handler's network checks
		// read this name.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Starts the activity that the launcher intent of the package names, through to resumed. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		// If the manifest declares no launcher activity this intent is null, and the next line
		// throws NullPointerException.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, so the game is resumed on
		// return.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** The messages logged under this tag, in order. */
	public static List<String> logs(String tag) {
		// A fresh list, so callers may change it, as GameTest does with removeIf.
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// counted, not timed: Robolectric's clock stands still in the game's packages
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
