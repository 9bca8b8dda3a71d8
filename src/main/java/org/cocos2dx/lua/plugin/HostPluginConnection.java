/*
 * Tracks whether a separately installed package named by PLUGIN_PACKAGE_NAME is present and recent
 * enough, and routes pay requests to it. The constructor reads that state from the
 * installed-package list and registers a receiver that marks it latest when the package is added
 * or replaced. payQmfWX refreshes the state, then either passes an intent to Tools.goto_wx_Plugin
 * or shows a dialog. On confirm, the dialog installs the APK bundled in assets or downloads a
 * newer one, depending on how LocalpluginVersion compares with plugin_service_version. Login and
 * share results arrive as broadcasts and are forwarded to Lua callback ids that the register
 * methods keep in static fields.
 */
package org.cocos2dx.lua.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import cxx.mobi.tools.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.tools.DownloadFile;
import org.cocos2dx.lua.tools.ParseParamString;
import org.cocos2dx.lua.tools.Tools;

public class HostPluginConnection {
    public static String PLUGIN_PACKAGE_NAME       = "com.cxx.and.yyddz";
    public static String PLUGIN_ACTIVITE_PATH      = "com.cxx.and.yyddz.WxPayActivity";
    /**
     * Empty by default, so it must be set before the download branch of the install dialog runs.
     */
    public static String PLUGIN_DOWNLOAD_URL       = "";// 插件下载路径地址
    /**
     * Compared as the exact string "true"; any other value uses DownloadFile instead of the
     * browser.
     */
    public static String downloadWithBrowser       = "false"; // 是否使用浏览器下载
    public static String PLUGIN_FILE_NAME          = "CxxPluginB8.apk";
    private static final String SHARE_ACTION       = "com.cxx.ywyx.share";
    private static final String WXLOGIN_ACTION     = "com.cxx.ywyx.wxlogin";
    private static final String SERVICE_FILTER     = "com.cxx.plugin.service";
    private static final String TAG                = "HostPluginConnection";

    /**
     * State 0 means the package is not installed, 1 means it is installed with a versionCode below
     * plugin_service_version, and 2 covers every other installed case.
     */
    private static final int PLUGIN_SERVICE_STATE_UNAVAILABLE = 0;
    private static final int PLUGIN_SERVICE_STATE_OLD         = 1;
    private static final int PLUGIN_SERVICE_STATE_LASTEST     = 2;

    private static final int REQUEST_QMF_WX_PAY             = 1001;

    /**
     * Compared with plugin_service_version to choose between installing the bundled asset and
     * downloading. With 6 and a server value of 7, the dialog downloads; with a server value of 6
     * or lower, it installs the asset.
     */
    private static int LocalpluginVersion        = 6;// 本地的版本号
    private static int LoginResultCallBackId     = -1;
    private static int shareResultCallBackId     = -1;

    /**
     * With the default 0, any installed versionCode of zero or more reads as latest.
     */
    public static int plugin_service_version       = 0;// 读取服务器版本号

    private TimerTask timerTask;
    private Activity context;
    private int pluginServiceState = PLUGIN_SERVICE_STATE_UNAVAILABLE;

    private Timer timer = new Timer();

    /**
     * The state is read before the install receiver is registered, and the receiver then keeps it
     * up to date on later package adds or replacements.
     */
    public HostPluginConnection(Activity context) {
        this.context = context;
        connectToPlugin();
        registerPluginInstallReceiver();
    }
    private void connectToPlugin() {
        pluginServiceState = readPluginServiceState();
    }

    /**
     * The state picks the message: unavailable asks for an install, and anything else asks for an
     * update. A type of 0 installs from assets, and any other type opens the browser or downloads.
     * Posting to the UI thread lets callers use it from any thread.
     */
    private void alertToInstallPlugin(final int state,final int type) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = state == PLUGIN_SERVICE_STATE_UNAVAILABLE ? "为了更好地游戏体验，请安装游戏功能插件" : "为了更好地游戏体验，请更新游戏功能插件";
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("提示").setMessage(message);
                alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (type == 0){
                            installPluginApk();
                        }else {
                            if("true".equals(HostPluginConnection.downloadWithBrowser)){
                                Tools.openBrowser(HostPluginConnection.PLUGIN_DOWNLOAD_URL);
                            }else{
                                DownloadFile downloadFile = new DownloadFile(context);
                                downloadFile.downloadFile(HostPluginConnection.PLUGIN_DOWNLOAD_URL, false);
                            }
                        }
                    }
                });
                alert.setNegativeButton("取消", null);
                alert.create().show();
            }
        });
    }

    /**
     * Calls connectToPlugin first, so a package removed or downgraded since the last read is seen
     * before the intent is sent. A null param or a null parse result does nothing. The parsed
     * table only validates the input, and the raw string travels as the "params" extra.
     */
    public void payQmfWX(String param) {
        if(param == null){ return;}
        Hashtable<String, String> params = ParseParamString.parse(param,";");
        if(params == null){ return;}

        Intent intent = new Intent();
        intent.setAction("com.yuwan.wx.pay.jf");
        intent.putExtra("params", param);
        intent.putExtra("code", REQUEST_QMF_WX_PAY);
        intent.setPackage(PLUGIN_PACKAGE_NAME);

        // 刷新插件状态
        connectToPlugin();
        // Only the latest state sends the intent. The other two states show a dialog and drop this
        // request, so the caller has to retry after installing.
        if (pluginServiceState == PLUGIN_SERVICE_STATE_LASTEST) { 
            Tools.goto_wx_Plugin(intent);
        }else if (pluginServiceState == PLUGIN_SERVICE_STATE_UNAVAILABLE) {
            // The two conditions cover every case, so exactly one dialog type is chosen for each
            // state that is not latest.
            if (LocalpluginVersion >= plugin_service_version){
                this.alertToInstallPlugin(pluginServiceState,0);
            } else if(LocalpluginVersion < plugin_service_version){
                this.alertToInstallPlugin(pluginServiceState,1);
            }
        } else if (pluginServiceState == PLUGIN_SERVICE_STATE_OLD) {
            if(LocalpluginVersion >= plugin_service_version){
                this.alertToInstallPlugin(pluginServiceState,0);
            } else if(LocalpluginVersion < plugin_service_version){
                this.alertToInstallPlugin(pluginServiceState,1);
            }
        }
    }

    public void payByWX(String appId,String strPartnerId,String strPrepayId,String timestamp,String noncestr,String sign, String wxPackage,String orderId){}
    public void loginWx(String mAppID,String mAppSec){}
    public void loginOutWx(){}
    public void shareWebPageToWX(String mTitle,String mDescription,String mWebUrl,String mThumbUrl,String mClipPath,boolean hasDialog,String target){}
    public void shareImgToWX(String mTitle,String mDescription,boolean hasDialog, String mPictureUrl){}
    public void shareWebPageToQQ(String mTitle,String mDescription,String mWebUrl,String mThumbUrl,String mClipPath,boolean hasDialog,String target){}
    public void shareImgToQQ(String mTitle,String mDescription,boolean hasDialog,String mPictureUrl){}
    /**
     * Sets the state to latest without reading the installed versionCode, so an older package that
     * is added or replaced also counts as latest until connectToPlugin runs again.
     */
    private class PluginStateReceiver extends BroadcastReceiver {
        /**
         * For example, the data string "package:com.cxx.and.yyddz" becomes "com.cxx.and.yyddz"
         * after substring(8).
         */
        private static final int PACKAGE_NAME_START_INDEX = 8; // "package".length() + ":".length()

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                String packageName = intent.getDataString().substring(PACKAGE_NAME_START_INDEX);
                if (packageName.equals(PLUGIN_PACKAGE_NAME)) {
                    pluginServiceState = PLUGIN_SERVICE_STATE_LASTEST;
                }
            }
        }
    }

    private class WXLoginResultReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WXLOGIN_ACTION)){
                String loginParam = intent.getStringExtra("loginParam");
                // The extra may be null if the broadcast lacks "loginParam", and it is passed to
                // Lua as is.
                callbackLuaFunc(LoginResultCallBackId,loginParam);
            }
        }
    }

    private class ShareResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(SHARE_ACTION)){
                String param = intent.getStringExtra("type"); // 分享类型
                callbackLuaFunc(shareResultCallBackId,param);
            }
        }
    }

    /**
     * Stores the id in a static field shared by all instances, then registers a new receiver on
     * the activity for WXLOGIN_ACTION broadcasts.
     */
    public void registerLoginResultReceiver(int loginCallBackFuncId){
        LoginResultCallBackId = loginCallBackFuncId;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WXLOGIN_ACTION);
        WXLoginResultReceiver loginResultReceiver = new WXLoginResultReceiver();
        context.registerReceiver(loginResultReceiver, intentFilter);
    }

    /**
     * Like registerLoginResultReceiver, it stores the id statically and registers a new receiver
     * for SHARE_ACTION.
     */
    public void registerShareResultReceiver(int shareCallBackFuncId){
        shareResultCallBackId = shareCallBackFuncId;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SHARE_ACTION);
        ShareResultReceiver shareResultReceiver = new ShareResultReceiver();
        context.registerReceiver(shareResultReceiver, intentFilter);
    }

    /**
     * Unlike the SdkActivity version, this does not release the Lua function, so the same id keeps
     * receiving every later login or share broadcast.
     */
    private static void callbackLuaFunc(final int funcId,final String param)
    {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (funcId > 0){
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, param);
                }
            }
        });
    }

    /**
     * Scans every installed package, matching the name without regard to case; any exception
     * leaves the result unavailable. For example, versionCode 5 with plugin_service_version 6
     * gives old, and with 5 or lower it gives latest.
     */
    private int readPluginServiceState() {
        int state = PLUGIN_SERVICE_STATE_UNAVAILABLE;
        try {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if (packageInfo.packageName.equalsIgnoreCase(PLUGIN_PACKAGE_NAME)) {
                    if (packageInfo.versionCode < plugin_service_version) {
                        state = PLUGIN_SERVICE_STATE_OLD;
                    } else {
                        state = PLUGIN_SERVICE_STATE_LASTEST;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Copies the asset into the app's private files directory in 1 KB chunks, loosens its
     * permissions, and then launches the system installer. It returns true once the install intent
     * has been started and false on any exception, including a missing asset.
     */
    private boolean installPluginApk() {
        try {
            InputStream input = context.getAssets().open(PLUGIN_FILE_NAME);
            File file = new File(context.getFilesDir(), PLUGIN_FILE_NAME);
            FileOutputStream output = context.openFileOutput(PLUGIN_FILE_NAME, Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            input.close();

            // 设置权限
            chmod("644", file.getAbsolutePath());

            // 设置权限
            chmod("711", getFolderPath(file.getAbsolutePath()));

            if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N) {        // Android 7.0以下使用
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "application/vnd.android.package-archive");
                context.startActivity(intent);
            } else {        // Android 7.0
                install(file);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For example, "/a/b/x.apk" gives "/a/b"; a path with no '/' is returned unchanged.
     */
    private String getFolderPath(String path) {        // 获取文件夹路径
        int lastSlashIndex = path.lastIndexOf("/");
        if (lastSlashIndex != -1) {
            return path.substring(0, lastSlashIndex);
        }
        return path;
    }

    private void install(File file) {
        // 判断如果是8.0系统
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            startInstall(file);
        }else{
            startInstall(file);
        }
    }

    /**
     * On 7.0 and later the URI comes from the FileProvider authority, which is the package name
     * plus ".cxxprovider" and must match the provider declared for the app. setFlags replaces
     * earlier flags, so only the read-grant flag is set there.
     */
    private void startInstall(File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String authority = context.getPackageName() + ".cxxprovider";
            uri = FileProvider.getUriForFile(context, authority, file);
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        //关键启动代码
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(install);
    }

    /**
     * Runs the shell command without waiting for it or checking its exit status, so the mode
     * change may not have finished when the installer starts.
     */
    private void chmod(String permission, String path) {        // 修改文件权限
        try {
            String command = "chmod " + permission + " " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void registerPluginInstallReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry "package:" data URIs, so without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        PluginStateReceiver stateReceiver = new PluginStateReceiver();
        context.registerReceiver(stateReceiver, intentFilter);
    }
}
