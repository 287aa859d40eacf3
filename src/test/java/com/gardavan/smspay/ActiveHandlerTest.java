/*
 * Tests that ActiveHandler reports a first launch to a counter server exactly once, with device
 * and network details, and that a failed report is retried on a later launch. Each test starts a
 * fresh CounterServer and points ActiveHandler at it through the counter.url system property,
 * which tearDown restores. Phone.setUp resets the device and clears ActiveHandler's static
 * instance, so every test starts from a first launch. Success is read from the is_actived
 * preference, and attempts are counted from the "start send" messages logged under tag active.
 * Tests wait with Phone.await because the flag may not yet be set when launch returns.
 */
package com.gardavan.smspay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixsatra.game.ttpk.Phone;

import counter.CounterServer;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ActiveHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The counter.url value from before any test; tearDown puts it back, and a launch made before
	 * a test sets its own URL reports to this address.
	 */
	private final String unreachable = System.getProperty("counter.url");
	private CounterServer server;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		// Port 0 lets the system pick a free port; url() gives the one actually bound.
		server = new CounterServer(0);
	}

	@After
	public void tearDown() {
		server.stop();
		System.setProperty("counter.url", unreachable);
	}

	/**
	 * The preference file name and key must match what ActiveHandler writes, or these tests never
	 * see an activation.
	 */
	private boolean actived() {
		SharedPreferences preferences = app.getSharedPreferences("first_active_file", Context.MODE_PRIVATE);
		return preferences.getBoolean("is_actived", false);
	}

	/**
	 * Counts send attempts, one per launch that tried to report, from the log under tag active.
	 */
	private int sent() {
		return Collections.frequency(Phone.logs("active"), "start send");
	}

	@Test
	public void firstLaunchReportsTheInstallOnce() throws Exception {
		System.setProperty("counter.url", server.url());
		Phone.launch();
		// The request may still be in flight when launch returns, so this waits for the stored
		// flag.
		Phone.await(this::actived);
		assertEquals(1, server.activations().size());
		Map<String, String> params = server.activations().get(0);
		assertEquals("com.ixsatra.game.xfpk.xiaomi", params.get("package_name"));
		assertEquals("xiaomi", params.get("channel"));
		assertEquals(Phone.IMEI, params.get("imei"));
		// Matches the ANDROID_ID that Phone.setUp writes.
		assertEquals("9774d56d682e549c", params.get("android_id"));
		assertEquals("1.0", params.get("ver"));
		assertEquals(Build.VERSION.SDK, params.get("os_ver"));
		assertEquals(Build.MODEL, params.get("term"));
		// CMCC follows from the 46000 subscriber id that Phone.setUp gives.
		assertEquals("CMCC", params.get("carrier"));
		// wifi because Phone.setUp makes a TYPE_WIFI network active.
		assertEquals("wifi", params.get("net"));

		// A launch after activation must not report again, so the count of attempts stays at one.
		Phone.launch();
		assertEquals(1, sent());
	}

	@Test
	public void deviceWithoutTelephonyReportsAnEmptyImei() throws Exception {
		System.setProperty("counter.url", server.url());
		// A null device id stands for a phone without telephony; it must arrive as an empty value,
		// not be left out.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		Phone.launch();
		Phone.await(this::actived);
		assertEquals("", server.activations().get(0).get("imei"));
	}

	@Test
	public void unreachableServerLeavesTheInstallToTheNextLaunch() throws Exception {
		// This launch reports to the earlier counter.url address and fails; the game must keep
		// running and the flag must stay unset.
		Activity game = Phone.launch().get();
		assertFalse(game.isFinishing());
		assertFalse(actived());

		System.setProperty("counter.url", server.url());
		Phone.launch();
		// Two attempts: the failed one and this one, so an unset flag is what makes a launch try
		// again.
		assertEquals(2, sent());
		Phone.await(this::actived);
		// Only the second attempt reached this server.
		assertEquals(1, server.activations().size());
	}

	@Test
	public void operatorBySubscriberElseSimSerial() {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// Each row is subscriber id, SIM serial, expected name. Subscriber prefixes 46000, 46001
		// and 46003 give CMCC, CUCC and CTCC, and 310260 gives unknown. With no subscriber id,
		// serial prefixes 898600, 898603 and 898601 give CMCC, CUCC and CTCC, and with neither the
		// result is unknown.
		String[][] cases = {
				{"460001234567890", null, "CMCC"}, {"460011234567890", null, "CUCC"},
				{"460031234567890", null, "CTCC"}, {"310260000000000", null, "unknown"},
				{null, "89860012345678901234", "CMCC"}, {null, "89860312345678901234", "CUCC"},
				{null, "89860112345678901234", "CTCC"}, {null, null, "unknown"}};
		for (String[] c : cases) {
			tm.setSubscriberId(c[0]);
			tm.setSimSerialNumber(c[1]);
			// The message names the failing row, for example 460011234567890/null.
			assertEquals(c[0] + "/" + c[1], c[2], ActiveHandler.getOperatorName(app));
		}
	}

	@Test
	public void networkTypeAndChannel() {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		assertEquals("wifi", ActiveHandler.getNetWorkType(app));
		// On a mobile network the telephony network type picks the generation: UMTS gives 3G and
		// EDGE gives 2G.
		Phone.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		tm.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		assertEquals("3G", ActiveHandler.getNetWorkType(app));
		tm.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals("2G", ActiveHandler.getNetWorkType(app));
		// With an HTTP proxy host set, the same mobile network reads as WAP; clearing it in
		// finally keeps the proxy from leaking into later tests.
		System.setProperty("http.proxyHost", "127.0.0.1");
		try {
			assertEquals("WAP", ActiveHandler.getNetWorkType(app));
		} finally {
			System.clearProperty("http.proxyHost");
		}
		// With no active network the handler answers unknow.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("unknow", ActiveHandler.getNetWorkType(app));
		assertEquals("xiaomi", ActiveHandler.getChannel(app));
	}
}
