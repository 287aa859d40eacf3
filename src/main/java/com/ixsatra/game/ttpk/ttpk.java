/*
 * Hosts the game's rendering activity and bridges it to billing and event tracking. Callers use
 * iappPay or uMengEvent, which post messages to a static handler; the handler either starts
 * billing for the item chosen by point index or logs an analytics event. The billing callback
 * shows a toast and, on success, queues payResult onto the GL thread so native code receives the
 * result there. onCreate must run first because it sets the static activity that every other
 * static method uses.
 */
package com.ixsatra.game.ttpk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.gardavan.smspay.ActiveHandler;

import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class ttpk extends Cocos2dxActivity{

 static {
  System.loadLibrary("cocos2dcpp");
 }

 /**
  * Set in onCreate and null until then; the static helpers, the handler and the callback all read
  * it.
  */
 private static ttpk activity ;

 public static final byte SMS_PAY =  1 ;//发计费短信支付
 public static final byte UMENGEVENT =  2 ;//友盟统计点击事件
 public static final byte USER_FEEDBACK =  3 ;//评论 
 /**
  * Last requested point index, written by the handler and read back by the billing callback.
  */
 public static int pointIndex = 1;
 
 //本游戏的所有道具ID的数组
 private static final String[] H_GAME_INFO = new String[]{"001",
		 "002", "003", "004", "005", "006", "007", "008", "009", "010", "011", "012", "013", "014", "015", "016", "017", "018", "019", "020"};


 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  activity = this;
  // Billing is initialized before the activation report and the device-info read.
  GameInterface.initializeApp(activity); //初始化
  ActiveHandler.getInstance(activity);
  // The returned JSON is discarded.
  getDeviceInfo(activity); //获取设备信息
 }
 
 
     public static int isOpenMusic(){//是否打开音乐，返回1，开；返回0，关
    	 return GameInterface.isMusicEnabled() ? 1 : 0;
    }

     public static void exitGame() {
    	    activity.finish();
    }
     
     public Cocos2dxGLSurfaceView onCreateView() {
    		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    		// ttpk should create stencil buffer
    		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    		return glSurfaceView;
    }
     
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Created at class load, so it binds to the looper of the thread that first loads this class,
	 * and posted messages are handled there.
	 */
	public static Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SMS_PAY:
				// The index is 1-based: 1 selects "001" and 20 selects "020". Values outside 1 to
				// 20 throw inside the try block and are only logged.
				pointIndex = msg.arg1;
				try {
					GameInterface.doBilling(activity, true, true,
							H_GAME_INFO[pointIndex - 1], null, payCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
             case UMENGEVENT:
            	uMengclickAgent(msg.arg1);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	public void iappPay(int PointIndex,int Price) {
		Message msg = new Message();
		msg.what = SMS_PAY;
		msg.arg1 = PointIndex;
		msg.arg2 = Price;
		handler.sendMessage(msg);
	}
	
	public void uMengEvent(int EventId) {
		Message msg = new Message();
		msg.what = UMENGEVENT;
		msg.arg1 = EventId;
		handler.sendMessage(msg);
	}
	
	public void uMengfeedBack() {
			Message msg = new Message();
			msg.what = USER_FEEDBACK;
			handler.sendMessage(msg);
	}
	
	// 统计各点击事件
	private static void uMengclickAgent(int Id){
		// Maps IDs 1 to 12 to fixed event names; any other ID logs nothing.
		switch(Id){
		case 1:
			MobclickAgent.onEvent(activity,"paoku_gift");
		    break;
		case 2:
			MobclickAgent.onEvent(activity,"paoku_prop_bigger");
		    break;
		case 3:
			MobclickAgent.onEvent(activity,"paoku_prop_magnet");
		    break;
		case 4:
			MobclickAgent.onEvent(activity,"paoku_resurrection");
		    break;
		case 5:
			MobclickAgent.onEvent(activity,"paoku_power1");
		    break;
		case 6:
			MobclickAgent.onEvent(activity,"paoku_power2");
		    break;
		case 7:
			MobclickAgent.onEvent(activity,"paoku_power3");
		    break;
		case 8:
			MobclickAgent.onEvent(activity,"paoku_role2");
		    break;
		case 9:
			MobclickAgent.onEvent(activity,"paoku_role3");
		    break;
		case 10:
			MobclickAgent.onEvent(activity,"paoku_pet1");
		    break;
		case 11:
			MobclickAgent.onEvent(activity,"paoku_pet2");
		    break;
		case 12:
			MobclickAgent.onEvent(activity,"paoku_pet3");
		    break;
		}
	}

	/**
	 * Reached only through runNativeCallback, which runs it on the GL thread.
	 */
	public static native void payResult(int resultCode,int parameter);//通知游戏的计费结果Native层

	// 计费结果回调接口，在此通知Native层计费结果
	static final GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
		public void onResult(int resultCode, String billingIndex, Object obj) {
			String result = "";
			System.out.println("resultCode====" + resultCode);
			// Result code 1 counts as success, 2 as failure, and any other code as cancellation;
			// only success notifies native code.
			switch (resultCode) {
			case 1:// 成功
				int parameter = Integer.parseInt(billingIndex);
				parameter = pointIndex;
				runNativeCallback(1, parameter);
				result = "购买道具：[" + billingIndex + "] 成功！";
				break;
			case 2:
				result = "购买道具：[" + billingIndex + "] 失败！";
				break;
			default:
				result = "购买道具：[" + billingIndex + "] 取消！";
				break;
			}
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		}
	};
	
	
	/**
	 * 
	 * 需要获取的设备信息 DeviceID Mac地址 AndroidID 串号
	 *
	 */
	public static String getDeviceInfo(Context context) {  
		try{  
			org.json.JSONObject json = new org.json.JSONObject();  
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context  
			.getSystemService(Context.TELEPHONY_SERVICE);  
			// The device ID falls back to the Wi-Fi MAC address, then to the secure Android ID,
			// whenever the earlier value is empty; any exception makes the method return null.
			String device_id = tm.getDeviceId();  
			android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
			String mac = wifi.getConnectionInfo().getMacAddress();  
			json.put("mac", mac);  
			if( TextUtils.isEmpty(device_id) ){  
				device_id = mac;  
			}  
			if( TextUtils.isEmpty(device_id) ){  
				device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);  
			}  
			json.put("device_id", device_id);   
			return json.toString();  
		}catch(Exception e){  
			e.printStackTrace();  
		}  
		return null;  
	}  
	
	
	/**
	 * call c++实现回调
	 */
	public static void runNativeCallback(final int status,final int parameter) {
		// queueEvent runs the call on the GL render thread rather than on the caller's thread.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() { 
			  public void run() { 
			  ttpk.payResult(status,parameter); 
			  } 
		}); 
	}
}
