/*
 * Static helpers that both activities set up: the kept activity, the storage permission request,
 * the plugin connection, and messages to the Unity side.
 */
package org.cocos2dx.lua.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import cxx.mobi.tools.RequestPermissionHandler;

import org.cocos2dx.lua.plugin.HostPluginConnection;
import org.json.JSONException;
import org.json.JSONObject;
import org.landelor.AliPayHandler;

/**
 * The static calls read state that the init methods set: mActivity for the package name, the
 * browser and intents, and hostPluginConnection for the plugin calls. Any of these calls made
 * before init hits null.
 */
public class Tools {
    public static final int STORAGE_PERMISSION_CODE = 101;
    public static final String U3D_GAME_OBJECT = "SdkManager";
    public static final String U3D_METHOD = "OnSdkMessage";

    /**
     * Replaced on each init; the tests expect BaseActivity to forward results under
     * STORAGE_PERMISSION_CODE here but not results under its channel code 123.
     */
    public static RequestPermissionHandler ToolsRequestPermissionHandler;
    public static HostPluginConnection hostPluginConnection;
    private static Activity mActivity;

    /**
     * Setup for the Lua game: everything initU3DTools does, plus the plugin connection that
     * payQmfWX and both register methods need.
     */
    public static void initTools(Activity activity) {
        initU3DTools(activity);
        hostPluginConnection = new HostPluginConnection(activity);
    }

    public static void initU3DTools(Activity activity) {
        mActivity = activity;
        // Must come first: AliPayHandler's Handler is made on this (main) thread.
        AliPayHandler.initContext(activity);
        ToolsRequestPermissionHandler = new RequestPermissionHandler();
        // Both storage permissions go in one request under code 101, and the listener ignores the
        // outcome, so neither answer triggers anything here.
        ToolsRequestPermissionHandler.requestPermission(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, STORAGE_PERMISSION_CODE, new RequestPermissionHandler.RequestPermissionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed() {
            }
        });
    }

    public static void SendMsgToU3dLua(String callback, String message) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("callback", callback);
            jObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(U3D_GAME_OBJECT, U3D_METHOD, jObject.toString());
    }

    public static String getNameOfPackage() {
        return mActivity.getPackageName();
    }

    public static void openBrowser(String url) {
        // Throws ActivityNotFoundException when no app handles the uri.
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void goto_wx_Plugin(Intent intent) {
        mActivity.startActivity(intent);
    }

    /**
     * These plugin methods only delegate, so they need initTools rather than initU3DTools.
     */
    public static void payQmfWX(String param) {
        hostPluginConnection.payQmfWX(param);
    }

    public static void registerLoginResultReceiver(int callbackId) {
        hostPluginConnection.registerLoginResultReceiver(callbackId);
    }

    public static void registerShareResultReceiver(int callbackId) {
        hostPluginConnection.registerShareResultReceiver(callbackId);
    }
}
