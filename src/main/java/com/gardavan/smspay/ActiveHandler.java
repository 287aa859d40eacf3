/*
 * Reports this install once to a counter endpoint. The singleton reads a stored flag, and while
 * that flag is false it gathers device, package and network details into a parameter map and sends
 * an HTTP GET on a background thread. Only a reply body equal to "ok" sets the flag, so every
 * later getInstance call after a failed or different reply tries again. The static helpers read
 * identifiers, screen metrics, carrier and connection type from system services.
 * sendHttpGetRequest builds the query string, makes up to three attempts and returns the body,
 * "error" or null.
 */
package com.gardavan.smspay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ActiveHandler {

	/**
	 * Name of the private preferences file that holds the flag; IS_ACTIVED is its boolean key.
	 */
	private static final String ACTIVE_FILE = "first_active_file";
	private static final String IS_ACTIVED = "is_actived";
	
	/**
	 * Number of attempts sendHttpGetRequest makes before giving up.
	 */
	private static final int CONNECTION_COUNT = 3;
	
	/**
	 * Copy of the stored flag, refreshed on every handler call.
	 */
	private boolean mIsActived ;
	private SharedPreferences mPreferences;
	private Context mContext;
	
	/**
	 * Created lazily by getInstance and kept for the process, so the context passed on the first
	 * call is the one kept.
	 */
	private static ActiveHandler instance;
	
	/**
	 * Rechecks the flag on every call, not only the first, so each call made while the flag is
	 * false starts another report thread.
	 */
	public static ActiveHandler getInstance(Context context){
		if (instance == null) {
			instance = new ActiveHandler(context);
		}
		
		instance.handler();
		
		return instance;
	}
	
	/**
	 * Private so that getInstance is the only way in; the preferences are opened once here and
	 * shared by handler and the report thread.
	 */
	private ActiveHandler(Context context){
		mContext = context;
		mPreferences = mContext.getSharedPreferences(ACTIVE_FILE, Context.MODE_PRIVATE);
	}
	
	private void handler(){
		// False is the default, so a fresh install or cleared app data always sends.
		mIsActived = mPreferences.getBoolean(IS_ACTIVED, false);
		if (false == mIsActived) {
			send();
			Log.d("active", "start send");
		}else{
			Log.d("active", ".");
		}
	}
	
	private void send(){
		// All parameters are collected on the calling thread because they query system services;
		// only the network request runs on the new thread.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("android_id", getAndroidId());
		params.put("channel", getChannel(mContext));
		params.put("imei", getImei());
		params.put("ver", getVer());
		params.put("package_name", mContext.getPackageName());
		params.put("os_ver", getSystemVersion());
		params.put("term", getDeviceModel());
		params.put("carrier", getOperatorName(mContext));
		params.put("net", getNetWorkType(mContext));

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The counter.url system property overrides the endpoint; otherwise the built-in
				// address is used.
				String result = sendHttpGetRequest(System.getProperty("counter.url", "http://203.0.113.10/counter/lt"), params);
				// Null comes back only for an empty map, and nine keys are always put here;
				// "error" means every attempt threw, and it also leaves the flag unset.
				if (TextUtils.isEmpty(result)) {
					return;
				}
				if ("ok".equals(result)) {
					// commit writes synchronously, which is acceptable here because this runs off
					// the main thread.
					mPreferences.edit().putBoolean(IS_ACTIVED, true).commit();
				}
			}
		}).start();
	}
	
	
	/**
	 * Reads the UMENG_CHANNEL entry from the manifest meta-data. It returns "channel" when the
	 * package lookup fails or there is no meta-data bundle, and whatever getString yields,
	 * possibly null, when the key is absent.
	 */
	public static String getChannel(Context context)
	{
		String defValue = "channel";
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if ((appInfo != null) && (appInfo.metaData != null))
				defValue = appInfo.metaData.getString("UMENG_CHANNEL");
			return defValue;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return defValue;
	}
	
	
	private String getImei(){
		return ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
	
	
	/**
	 * Falls back to the telephony device ID only when reading the secure setting throws; if that
	 * also throws, the initial default is returned.
	 */
	private String getAndroidId(){
		String deviceId = "0000000000000000";
		try{
			deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Exception e){
			e.printStackTrace();
			try {
				deviceId= ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e2) {
			}
		}
		return deviceId;
	}
	 
	/**
	 * Returns the manifest versionName, or "1.0" when the app's own package cannot be found.
	 */
	private String getVer(){
		String version = "1.0";
		try {
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public static String getIMSI(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
	
	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getSystem() {
		return "Android";
	}

	public static String getSystemVersion() {
		// Build.VERSION.SDK is the API level as a string, not the release name.
		return android.os.Build.VERSION.SDK;
	}
     
	/**
	 * 获取分辨率
	 */
	public static String getScreenResolution(Context context){
		WindowManager wm=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		int width=display.getWidth();
		int height=display.getHeight();
		// Puts the smaller side first so the result does not depend on orientation; for example,
		// 1920 wide by 1080 high gives "1080x1920".
		if (width<height) {
			return width+"x"+height;
		} else {
			return height+"x"+width;
		}
		
	}
	 
	/**
	 * 获取屏幕尺寸
	 */
	public static String getScreenSize(Context context){
		try{
			WindowManager wm=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display=wm.getDefaultDisplay();
			DisplayMetrics dm=new DisplayMetrics();
			display.getMetrics(dm);
			// Pixels divided by dots per inch give each side in inches, and the diagonal follows
			// by Pythagoras; for example, sides of 3 and 4 inches give "5.0" after one-decimal
			// formatting.
			double widthf=dm.widthPixels/dm.xdpi;
			double heightf=dm.heightPixels/dm.ydpi;
			double screenInches=Math.sqrt(widthf*widthf+heightf*heightf);
			DecimalFormat decimalFormat=new DecimalFormat("0.0");
			return decimalFormat.format(screenInches);
		}catch(Exception e){
			// Any failure yields the fixed fallback "4.0".
			return "4.0";
		}
	}

	public static String getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Returns raw values for the current orientation, unlike getScreenResolution.
		return String.valueOf(display.getWidth());
	}

	public static String getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return String.valueOf(display.getHeight());
	}

	/**
	 * Classifies the carrier from the IMSI prefix and falls back to the SIM serial prefix only
	 * when the IMSI is empty; unmatched prefixes, or both values missing, leave "unknown".
	 */
	public static String getOperatorName(Context context) {
		String ProvidersName = "unknown";
		String IMSI = getIMSI(context);
		if (TextUtils.isEmpty(IMSI)) {
			String iccid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
			if (TextUtils.isEmpty(iccid)) {
				ProvidersName = "unknown";
			} else {
				if (iccid.startsWith("898600") || iccid.startsWith("898602")) {
					ProvidersName = "CMCC";
				} else if (iccid.startsWith("898603")) {
					ProvidersName = "CUCC";
				} else if (iccid.startsWith("898601")) {
					ProvidersName = "CTCC";
				}
			}
		} else {
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
					|| IMSI.startsWith("46020") || IMSI.startsWith("46007")) {
				ProvidersName = "CMCC";
			} else if (IMSI.startsWith("46001") || IMSI.startsWith("46006")) {
				ProvidersName = "CUCC";
			} else if (IMSI.startsWith("46003") || IMSI.startsWith("46005")
					|| IMSI.startsWith("46011")) {
				ProvidersName = "CTCC";
			}
		}
		return ProvidersName;
	}

	
	/**
	 * Extracts part of the SIM serial at a position set by its prefix: characters 8 to 9 for the
	 * first prefix and 10 to 12 for the second. A short, unmatched or empty serial gives "".
	 */
	public static String getCCID(Context context) {
		String sub = "";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String ccid = tm.getSimSerialNumber();
		if (!TextUtils.isEmpty(ccid)) {
			if (ccid.startsWith("898600")) {
				if (ccid.length() > 10) {
					sub = ccid.substring(8, 10);
				}
			} else if (ccid.startsWith("898603")) {
				if (ccid.length() > 13) {
					sub = ccid.substring(10, 13);
				}
			}
		}
		return sub;
	}
	
	public static String getLanguage(Context context) {
		// Returns the country code of the configured locale, not its language code.
		return context.getResources().getConfiguration().locale.getCountry();
	}
	
	/**
	 * Only a connected network counts. Wi-Fi maps to "wifi", and mobile with a default proxy host
	 * maps to "WAP". Other mobile connections map to "3G" or "2G" by isFastMobileNetwork, and any
	 * other type, or no connection, maps to "unknow".
	 */
	public static String getNetWorkType(Context context) {
		String mNetWorkType = "unknow";
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String type = networkInfo.getTypeName();
			if (type.equalsIgnoreCase("WIFI")) {
				mNetWorkType = "wifi";
			} else if (type.equalsIgnoreCase("MOBILE")) {
				String proxyHost = Proxy.getDefaultHost();
				if (TextUtils.isEmpty(proxyHost)) {
					if (isFastMobileNetwork(context)) {
						mNetWorkType = "3G";
					} else {
						mNetWorkType = "2G";
					}
				} else {
					mNetWorkType = "WAP";
				}
			}
		} else {
			mNetWorkType = "unknow";
		}
		return mNetWorkType;

	}
     
	/**
	 * Treats EVDO, the HSPA family, UMTS and newer types as fast, and 1xRTT, CDMA, EDGE, GPRS and
	 * unlisted types as slow, so "3G" also covers LTE and NR.
	 */
	private static boolean isFastMobileNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return false;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return false;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return false;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return true;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return true;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return false;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return true;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_NR:
			return true;
		default:
			return false;
		}
	}
	
    /**
     * Encodes each key and value into a query string, turning null values into empty ones, and
     * appends it after "?", so the URL passed in must not already carry a query.
     */
    public String sendHttpGetRequest(String url,Map<String,String> params){
        String ret=null;


        // With a null or empty map, no request is made and null is returned.
        if(params!=null&&params.size()>0){
            StringBuilder builder=new StringBuilder();
            Set<String> keys=params.keySet();
            for(String key:keys){
                if(builder.length()!=0){
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(key));
                builder.append("=");
                builder.append(params.get(key)==null?"":URLEncoder.encode(params.get(key)));
            }
            url=url+"?"+builder.toString();
            // A successful read breaks out of the loop; each exception sets "error" and tries
            // again, so the caller sees "error" only when all three attempts fail.
            for (int i = 0; i < CONNECTION_COUNT; i++)
                try {
                    URL requestAddress=new URL(url);
                    URLConnection connection=requestAddress.openConnection();
                    // Each attempt waits at most five seconds to connect and five seconds for each
                    // read.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream is=connection.getInputStream();
                    InputStreamReader isr=new InputStreamReader(is, "UTF-8");
                    try (BufferedReader br=new BufferedReader(isr)) {
                        StringBuffer buf=new StringBuffer();
                        String line=null;
                        // Lines are joined without separators, so a body of "ok" followed by a
                        // newline still compares equal to "ok".
                        while ((line=br.readLine())!=null) {
                            buf.append(line);
                        }
                        ret=buf.toString();
                    }
            		break;
                } catch (Exception e) {
                	e.printStackTrace();
                    ret="error";
        		}
        }
        
        return ret;
    }
    
}
