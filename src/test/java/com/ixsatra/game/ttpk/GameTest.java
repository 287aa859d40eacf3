package com.ixsatra.game.ttpk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.cmgame.billing.api.GameInterface;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@Test
	public void launcherStartsTheGame() throws Exception {
		ActivityController<?> controller = Phone.launch();
		ttpk game = (ttpk) controller.get();
		assertTrue(game.getApplication() instanceof MyApplication);
		assertSame(game.getApplication(), MyApplication.getContextObject());
		ViewGroup content = game.findViewById(android.R.id.content);
		assertSame(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));
		// initializeApp is called once during launch, with the application's package name.
		assertEquals(List.of("initializeApp com.ixsatra.game.xfpk.xiaomi"), Phone.logs("GameInterface"));
		controller.pause();
		// pause() adds onPause after the onResume logged during setup; both carry the activity's
		// class name.
		assertEquals(List.of("onResume com.ixsatra.game.ttpk.ttpk", "onPause com.ixsatra.game.ttpk.ttpk"), Phone.logs("MobclickAgent"));
	}

	@Test
	public void buyingAnItemGoesThroughBilling() throws Exception {
		ttpk game = (ttpk) Phone.launch().get();
		game.iappPay(3, 600);
		// Runs the posted billing result so its toast is shown.
		shadowOf(Looper.getMainLooper()).idle();
		// Unpaid by default, so the purchase fails; item 3 appears zero-padded as [003].
		assertEquals("购买道具：[003] 失败！", ShadowToast.getTextOfLatestToast());
		GameInterface.setPaid(true);
		try {
			game.iappPay(3, 600);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			GameInterface.setPaid(false);
		}
		// the toast comes after runNativeCallback, which needs the GL view
		assertEquals("购买道具：[003] 成功！", ShadowToast.getTextOfLatestToast());
		// pointIndex holds the item number of the purchase, 3 here.
		assertEquals(3, ttpk.pointIndex);
	}

	@Test
	public void eventsReachAnalyticsByTheirCase() throws Exception {
		ttpk game = (ttpk) Phone.launch().get();
		// Only ids 2 and 12 map to events; 0 and 13 log nothing, as the expected list shows.
		for (int id : new int[] {2, 12, 0, 13}) {
			game.uMengEvent(id);
		}
		shadowOf(Looper.getMainLooper()).idle();
		List<String> events = Phone.logs("MobclickAgent");
		// Drops the onResume logged at launch, leaving only events.
		events.removeIf(message -> !message.startsWith("onEvent"));
		assertEquals(List.of("onEvent paoku_prop_bigger", "onEvent paoku_pet3"), events);
	}

	@Test
	public void musicFollowsBilling() throws Exception {
		Phone.launch();
		// 1 means on and 0 off, following GameInterface's music setting.
		assertEquals(1, ttpk.isOpenMusic());
		GameInterface.setMusicEnabled(false);
		try {
			assertEquals(0, ttpk.isOpenMusic());
		} finally {
			GameInterface.setMusicEnabled(true);
		}
	}

	@Test
	public void exitFinishesTheGame() throws Exception {
		ttpk game = (ttpk) Phone.launch().get();
		ttpk.exitGame();
		// exitGame is static yet finishes the running activity.
		assertTrue(game.isFinishing());
	}

	@Test
	public void deviceInfoTakesTheDeviceIdElseTheMac() throws Exception {
		ttpk game = (ttpk) Phone.launch().get();
		JSONObject info = new JSONObject(ttpk.getDeviceInfo(game));
		assertEquals(Phone.MAC, info.getString("mac"));
		assertEquals(Phone.IMEI, info.getString("device_id"));
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// Without a device id, the MAC takes its place.
		assertEquals(Phone.MAC, new JSONObject(ttpk.getDeviceInfo(game)).getString("device_id"));
	}
}
