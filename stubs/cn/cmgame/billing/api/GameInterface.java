// Stand-in for the carrier billing SDK (a billing service is not rebuilt): only what the game
// calls. Every purchase answers unpaid; only a test's own call to setPaid may change that.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.util.Log;

public class GameInterface {

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	private static final int PAID = 1;
	private static final int UNPAID = 2;

	private static boolean paid;
	private static boolean musicEnabled = true;

	public static void initializeApp(Activity activity) {
		Log.i("GameInterface", "initializeApp " + activity.getPackageName());
	}

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

	public static void doBilling(Activity activity, boolean useSms, boolean repeated,
			String billingIndex, String cpParam, IPayCallback callback) {
		Log.i("GameInterface", "doBilling " + billingIndex);
		callback.onResult(paid ? PAID : UNPAID, billingIndex, null);
	}

	/** For tests only. */
	public static void setPaid(boolean paid) {
		GameInterface.paid = paid;
	}

	/** For tests only. */
	public static void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
	}
}
