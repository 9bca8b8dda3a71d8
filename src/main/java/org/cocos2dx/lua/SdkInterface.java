/*
 * The main Unity player activity, exposing static entry points that forward third-party init,
 * login and pay requests to SdkActivity. onCreate stores the instance in static fields, sets up
 * Tools and the ThinkingAnalytics SDK, and must run before any static method, because they all use
 * mContext or mActivity. initThirdSdk, thirdLogin and on_pay_third each start SdkActivity with an
 * "event" extra and the raw parameter string. loginResult later sends the JSON login result
 * through Tools.SendMsgToU3dLua, addressed by the string that thirdLogin saved. extra_interface
 * tags crash reports with player and build values.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.tools.ParseParamString;
import org.cocos2dx.lua.tools.TaConfig;
import org.cocos2dx.lua.tools.Tools;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkInterface extends UnityPlayerActivity {
	public static final int STORAGE_PERMISSION_CODE = 101;

	private static String TAG = "SdkInterface";

	private static Context mContext;
	private static Activity mActivity;
	private BroadcastReceiver localReceiver = null;
	private static int payCallBackId    = -1;
	/**
	 * Holds the string passed to thirdLogin, which loginResult uses as the target for
	 * Tools.SendMsgToU3dLua.
	 */
	private static String loginCallBack = "";
	private static String loginParam  = "";
	private static int CallbackType     = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = this;
		Tools.initU3DTools(mActivity);
		ThinkingAnalyticsSDK.enableTrackLog(false);
		ThinkingAnalyticsSDK.sharedInstance(mContext, TaConfig.APP_ID, TaConfig.REQ_URL);
		registerReceiver();
	}


	private void registerReceiver(){
	}

	/**
	 * The parsed table is only used to check that param can be split on ';'. The original string
	 * is forwarded unchanged, and a null param or a null parse result starts nothing.
	 */
	public static void initThirdSdk(String param){
		if(param == null){ return;}
		Hashtable<String, String> params = ParseParamString.parse(param,";");
		if(params == null){ return;}
		Intent mIntent = new Intent(mContext, SdkActivity.class);
		mIntent.putExtra("event", "init"); // 初始化
		mIntent.putExtra("data", param);
		mActivity.startActivity(mIntent);
	}

	/**
	 * Sends platform "u3d", so SdkActivity.loginResult stores the JSON but does not post it to its
	 * Lua handler. The result returns through loginResult in this class instead.
	 */
	public static void thirdLogin(String param){
		loginCallBack = param;
		Intent mIntent = new Intent(mContext, SdkActivity.class);
		mIntent.putExtra("event", "Login"); // 登录
		mIntent.putExtra("data", loginCallBack); // U3D回调函数
		mIntent.putExtra("platform", "u3d"); // u3d
		mActivity.startActivity(mIntent);
	}

	public static void setPayStateCallback(int callbackID){
		payCallBackId = callbackID;
	}

	/**
	 * As with initThirdSdk, parsing only validates the input. SdkActivity parses the same string
	 * again to read "payment".
	 */
	public static void on_pay_third(String param){
		Hashtable<String, String> params = ParseParamString.parse(param,";");
		if(params == null){ return;}
		Intent mIntent = new Intent(mContext, SdkActivity.class);
		mIntent.putExtra("event", "Pay"); // 支付
		mIntent.putExtra("data", param);
		mActivity.startActivity(mIntent);
	}

	public static void thirdRegisterStatistics(String param){
	}

	public static void thirdLoginStatistics(String param){
	}

	public static void thirdPayStatistics(String param){

	}

	/**
	 * Reads the "playerId" and "gitCode" entries and passes them to CrashReport as the user id and
	 * a "gitVersion" value. A missing key passes null on.
	 */
	public static void extra_interface(String param){
		if(param == null){ return;}
		Hashtable<String, String> params = ParseParamString.parse(param,";");
		if(params == null){ return;}
		String playerId = params.get("playerId");
		String gitVersion = params.get("gitCode");
		CrashReport.setUserId(playerId);
		CrashReport.putUserData(mContext,"gitVersion",gitVersion);
	}

	/**
	 * Builds the same JSON shape as SdkActivity.loginResult. Afterwards it finishes SdkActivity's
	 * latest instance even if building the JSON failed, so SdkActivity must have been created
	 * before this call.
	 */
	public static void loginResult(String openid,String nickName,String headimgurl,String channelid) {

		JSONObject jObject = new JSONObject();
		try {
			jObject.put("openid", openid);
			jObject.put("token", nickName);
			jObject.put("result", headimgurl);
			jObject.put("msg", channelid);

			loginParam = jObject.toString();
			Log.v("loginResult:",loginParam);
			Log.v("loginResult1:",loginCallBack);
			Tools.SendMsgToU3dLua(loginCallBack,loginParam);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SdkActivity.mActivity.finish();
	}


	/**
	 * Runs on the GL thread, calls the Lua function only for ids above zero, and then releases it,
	 * so each id is used once.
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



	/**
	 * Only STORAGE_PERMISSION_CODE is passed on to the Tools permission handler; other request
	 * codes get the default handling only.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == STORAGE_PERMISSION_CODE){
			Tools.ToolsRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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
	protected void onDestroy() {
		super.onDestroy();
	}
}
