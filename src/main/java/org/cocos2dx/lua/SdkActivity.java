/*
 * A short-lived activity that SdkInterface starts with an intent extra "event" of "init", "Login"
 * or "Pay", plus a "data" string and, for login, a "platform" string. onCreate stores the new
 * instance in static fields and passes the request to the static method for that event. Results
 * come back later through the static loginResult, loginResultToCocos and PayResult methods. Each
 * builds a JSON string and hands it to a Lua callback id that was registered earlier through
 * setThirdLoginCallback or setPayStateCallback. Login results reach Lua through a handler message
 * delayed by 500 ms, while pay results go straight to the GL thread.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.tools.ParseParamString;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkActivity extends Activity{

	public static final int REQUEST_PERMISSION_CODE = 123;
    public static final String[] FIXED_SHARE_IMGS = {
            "brand.png"
    };


	private static String TAG = "SdkActivity";

	/**
	 * Created in onCreate, so loginResult and loginResultToCocos can only queue their message
	 * after an instance of this activity has been created.
	 */
	private static Handler handler;//消息队列
	private static int MESSAGE_LOGIN_RESULT = 1001;

	private static Context mContext;
	/**
	 * Holds the most recently created instance and is package-visible, so SdkInterface.loginResult
	 * can finish the same activity that the result methods here finish.
	 */
	static Activity mActivity;

	/**
	 * A value of -1 means no callback has been set; CallBackForCocos2dx only calls ids greater
	 * than zero.
	 */
	public static int loginCallBackId = -1;

	public static String loginParam = "";

	public static int loginOutCallBackId = -1;

	public static int payCallBackId = -1;
	public static String payParam = "";

	/**
	 * Set from the "platform" extra of a Login request. SdkInterface sends "u3d", and loginResult
	 * only forwards to Lua when the value is "cocos2d".
	 */
	public static String currentEnv = ""; //记录来源于cocos2d-x lua 还是 U3d
	public static String payment = "";

	/**
	 * Holds the activity weakly so that a queued delayed message does not keep a finished activity
	 * alive; once that activity is collected, the message is dropped.
	 */
	static class MyHandler extends Handler {
		private WeakReference<Activity> activityReference;

		MyHandler(Activity activity) {
			activityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SdkActivity activity = (SdkActivity) activityReference.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * loginParam is read when the message is delivered, not when it is posted, so a second result
	 * arriving within the 500 ms delay replaces the first.
	 */
	private void handleMessage(Message message) {
		if(message.what == MESSAGE_LOGIN_RESULT) {
			CallBackForCocos2dx(loginParam,loginCallBackId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = this;

		SdkActivity.handler = new MyHandler(mActivity);
		// The launching intent must carry an extras bundle, and for a recognised event it must
		// also carry "data" (and "platform" for Login), because toString on a missing value
		// throws. An unrecognised event leaves the activity open with nothing done.
		Object event = getIntent().getExtras().get("event");
		if("init".equals(event)){// 第三方初始化
			String param = getIntent().getExtras().get("data").toString();
			initThirdSdk(param);
		} else if("Login".equals(event)){// 第三方登录
			String param = getIntent().getExtras().get("data").toString();
			String platform = getIntent().getExtras().get("platform").toString();
			currentEnv = platform;
			thirdLogin(param);
		} else if("Pay".equals(event)){// 第三方支付
			String param = getIntent().getExtras().get("data").toString();
			on_pay_third(param);
		}
	}

	public static void setPayStateCallback(int callbackID){
		payCallBackId = callbackID;
	}

	/**
	 * Ignores param and closes the activity at once.
	 */
	public static void  initThirdSdk (String param){
		mActivity.finish();
	}

	/**
	 * Closes the activity right away; the JSON reaches Lua only when one of the login result
	 * methods is called later.
	 */
	public static void thirdLogin(String param) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
		mActivity.finish();
	}

	/**
	 * Parses param split on ';' and keeps its "payment" entry so PayResult can echo it back; a
	 * null parse result returns early. This path does not finish the activity; PayResult does.
	 */
	public static void on_pay_third(String param) {
		Hashtable<String, String> params = ParseParamString.parse(param,";");
		if(params == null){ return;}
		payment = params.get("payment");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}


	/**
	 * Unlike loginResult, this queues the Lua callback whatever currentEnv holds. The activity is
	 * finished even if building the JSON fails.
	 */
	public static void loginResultToCocos(String openid,String nickName,String headimgurl,String channelid) {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("openid", openid);
			jObject.put("token", nickName);
			jObject.put("result", headimgurl);
			jObject.put("msg", channelid);

			loginParam = jObject.toString();
			Message msg = new Message();
			msg.what = MESSAGE_LOGIN_RESULT;
			handler.sendMessageDelayed(msg, 500);// 延迟完成
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mActivity.finish();
	}

	public static void loginResult(String openid,String nickName,String headimgurl,String channelid) {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("openid", openid);
			jObject.put("token", nickName);
			jObject.put("result", headimgurl);
			jObject.put("msg", channelid);

			loginParam = jObject.toString();
			Log.e("loginResult......:","" + currentEnv);
			// When currentEnv is not "cocos2d", the JSON is still stored in loginParam but is not
			// sent.
			if(currentEnv.equals("cocos2d")){// cocos2d-x 模式
				Message msg = new Message();
				msg.what = MESSAGE_LOGIN_RESULT;
				handler.sendMessageDelayed(msg, 500);// 延迟完成
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mActivity.finish();
	}

	/**
	 * Maps "0" to a success text, "-2" to a cancelled text, and anything else, including null, to
	 * an unknown-status text. For example, "-2" with payment "a" produces
	 * {"Payment":"a","ErrCode":"-2","Result":"支付取消"}.
	 */
	public static void PayResult(String respCode) {


		String respMessage;
		if ("0".equals(respCode)) {
			respMessage = "支付成功";
		}else if("-2".equals(respCode)){//用户取消
			respMessage = "支付取消";
		}else{
			respMessage = "未知状态";
		}

		JSONObject jObject = new JSONObject();
		try {
			jObject.put("Payment", payment);
			jObject.put("ErrCode", respCode);
			jObject.put("Result", respMessage);

			payParam = jObject.toString();
			Log.e("支付结果", payParam);
			CallBackForCocos2dx(payParam,payCallBackId);
			// This is reached only when the JSON was built, so a JSONException leaves the activity
			// open.
			mActivity.finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static void setThirdLoginCallback(int callbackID){
		loginCallBackId = callbackID;
		Log.e("登录回调","" + loginCallBackId);
	}

	/**
	 * Runs on the GL thread. After one call it releases the Lua function, so each registered id
	 * delivers one result and must be set again before the next request.
	 */
	private static void CallBackForCocos2dx(final String param,final int callBackId){
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
					if(callBackId > 0){
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callBackId, param);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(callBackId);
					}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
