/*
 * A Cocos2d-x activity that keeps its instance and helper services in static fields, so static
 * methods called from scripts can reach them. onCreate records the activity and hides the
 * navigation bar. Login setup runs later, through initLoginInfo, initNewLoginInfo or the channel
 * permission callback: it creates the account file service, reads the saved account and the .bak
 * file, initialises LoginInfo and copies the share images. File reads and writes through
 * FileSdcard run on AsyncTasks. Their results come back through static fields read later, a Lua
 * callback on the GL thread, or Tools.SendMsgToU3dLua. Permission results are routed to the
 * RequestPermissionHandler created in onCreate.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import cxx.mobi.tools.LoginInfo;
import cxx.mobi.tools.RequestPermissionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.account.AccountFileService;
import org.cocos2dx.lua.account.FileSdcard;
import org.cocos2dx.lua.tools.ParseParamString;
import org.cocos2dx.lua.tools.Tools;

public class BaseActivity extends Cocos2dxActivity {
    public static AccountFileService accFileService;
    /**
     * Set in onCreate only by a task-root instance; many static methods here call through it.
     */
    public static Activity activity;

    public final static int STORAGE_PERMISSION_CODE = 101; //动态权限

    public static final String[] FIXED_SHARE_IMGS = {
            "brand.png",
    };

    //分享图片的文件夹
    private final static String SHARE_FOLDER = "/com.cxx/share/"; //分享文件
    /**
     * Computed once, when the class loads, from the external storage root; share images go under
     * this path plus SHARE_FOLDER.
     */
    private final static String SDCARD_ROOT = Environment.getExternalStorageDirectory().getPath();

    //需要获取的权限
    public static String[] DANGEROUS_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Same list as DANGEROUS_PERMISSIONS without READ_PHONE_STATE; used by
     * requestChannelPermission.
     */
    public static String[] DANGEROUS_PERMISSIONS_YSDK = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static RequestPermissionHandler requestPermissionHandler;
    private static final int REQUEST_PERMISSION_CODE = 123;

    /**
     * Filled in the background by readSdcardAccount and set at once by saveAccount; it stays empty
     * until one of them runs.
     */
    private static String account = "";
    public static String fileStr ="";
    /**
     * Lua function id of the latest readFile call; each task answers the id it was created with.
     */
    private static int CallbackFile = -1;
    private static String CallbackFilename = "";
    private static String FileStr = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it returns right after super.onCreate,
        // so activity and requestPermissionHandler are not reassigned.
        if (!isTaskRoot()) {
            return;
        }
        activity = this;
        hideNavigationBar();
        Tools.initTools(BaseActivity.activity);
        requestPermissionHandler = new RequestPermissionHandler();
    }

    public static void initLoginInfo() {
        accFileService = new AccountFileService(activity);
        readSdcardAccount();
        readCxxFile();
        LoginInfo.init(BaseActivity.activity);
        initShareFolder(FIXED_SHARE_IMGS);
    }

    /**
     * Same sequence as initLoginInfo, except that AccountFileService and LoginInfo get the given
     * activity; initShareFolder still opens assets through the static activity.
     */
    public static void initNewLoginInfo(Activity activity) {
        accFileService = new AccountFileService(activity);
        readSdcardAccount();
        readCxxFile();
        LoginInfo.init(activity);
        initShareFolder(FIXED_SHARE_IMGS);
    }

    @Override
    public String getPackageResourcePath() {
        return this.getApplicationContext().getPackageResourcePath();
    }

    public static String getFilesDirPatch() {
        return activity.getApplicationContext().getExternalFilesDir(null).getPath();
    }

    /**
     * Returns PackageInfo.firstInstallTime, in milliseconds since the epoch, as a decimal string,
     * or an empty string when the package lookup throws NameNotFoundException.
     */
    public static String GetInstallTime(){
        String firstInstallTime = "";
        String packageName = activity.getApplicationContext().getPackageName();
        try
        {
            PackageManager pm = activity.getApplicationContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            firstInstallTime = firstInstallTime+ info.firstInstallTime;
        }
        catch (NameNotFoundException e)
        {
        }
        return firstInstallTime;
    }

    /**
     * Same as GetInstallTime, but returns lastUpdateTime.
     */
    public static String GetLastUpdateTime(){
        String lastUpdateTime = "";
        String packageName = activity.getApplicationContext().getPackageName();
        try
        {
            PackageManager pm = activity.getApplicationContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            lastUpdateTime = lastUpdateTime+ info.lastUpdateTime;
        }
        catch (NameNotFoundException e)
        {
        }
        return lastUpdateTime;
    }

    /**
     * 获取上一次存储的account
     */
    protected static void readSdcardAccount() {
        Log.e("cxx","readSdcardAccount");
        // The read finishes later, so getAccount returns the earlier value, empty at first, until
        // it does.
        new AsyncTask<Object, Integer, Object>() {
            protected Object doInBackground(Object... objects) {
                try {
                    account = FileSdcard.readFile("acc.data");
                    Log.e("cxx","readSdcardAccount.." + account);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public static String getAccount() {
        Log.e("cxx","getAccount");
        Log.e("cxx","getAccount.." + account);
        return account;
    }

    /**
     * A null acc is ignored. Otherwise the in-memory value changes at once and acc.data is written
     * in the background, so getAccount sees the new value before the file does.
     */
    public static void saveAccount(String acc) {
        Log.e("cxx","saveAccount");
        if (acc != null) {
            account = acc;
            Log.e("cxx","saveAccount__" + account);
            writeFile(acc,"acc.data");
        }
    }

    /**
     * Returns at once; the write runs on an AsyncTask, and any IOException is caught there.
     */
    public static void writeFile(final String content, final String filename){
        Log.e("cxx","writeFile");
        AsyncTask task = new AsyncTask<Object, Integer, Object>() {
            protected Object doInBackground(Object... objects) {
                try {
                    FileSdcard.writeFile(content, filename);
                } catch (IOException e) {

                }
                return null;
            }
        };
        task.execute();
    }

    public static void readFile(final String filename,final int callbackId) {
        Log.e("cxx","readFile");
        CallbackFile = callbackId;
        AsyncTask task = new AsyncTask<Object, Integer, Object>() {
            protected Object doInBackground(Object... objects) {
                try {
                    fileStr = FileSdcard.readFile(filename);
                    // The content is also kept in fileStr, and it is handed to this call's Lua function.
                    CallBackForCocos2dx(fileStr, callbackId);
                } catch (IOException e) {
                    CallBackForCocos2dx("", callbackId);
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * callback is a ';'-separated key=value string. Its fileName entry names the file to read, and
     * the whole string is sent back together with the file content.
     */
    public static void readFileForU3d(final String callback) {
        Log.v("cxx","readFileForU3d:" + callback);
        // Stored before the null check, so a null callback still overwrites CallbackFilename.
        CallbackFilename = callback;
        if (callback == null) {
            return;
        }
        Hashtable<String, String> h = ParseParamString.parse(callback, ";");
        if (h == null) {
            return;
        }
        final String fileName = h.get("fileName");
        Log.v("cxx","filename:" + fileName);

        AsyncTask task = new AsyncTask<Object, Integer, Object>() {
            protected Object doInBackground(Object... objects) {
                try {
                    fileStr = FileSdcard.readFile(fileName);
                    Tools.SendMsgToU3dLua(callback, fileStr);
                } catch (IOException e) {
                    e.printStackTrace();
                    Tools.SendMsgToU3dLua(callback, "");
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Returns FileStr, which stays empty until readCxxFile's background read completes.
     */
    public static String getCxxFile() {
        return FileStr;
    }

    protected static void readCxxFile() {
        Log.v("cxx","readCxxFile");
        new AsyncTask<Object, Integer, Object>() {
            protected Object doInBackground(Object... objects) {
                try {
                    // The file name is the package name plus ".bak".
                    FileStr = FileSdcard.readFile(Tools.getNameOfPackage() + ".bak");
                    Log.v("cxx","readCxxFile.." + FileStr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    private static void CallBackForCocos2dx(final String result,final int callbackId) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Ids of 0 or less mean no callback. After one call the Lua function is released,
                // so each id is used only once.
                if (callbackId > 0) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, result);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                }
            }
        });
    }


    /**
     * 删除之前的account info
     */
    public static void deleteOldAccount() {
        new AsyncTask<Object, Integer, Object>() {
            protected Object doInBackground(Object... objects) {
                try {
                    accFileService.deleteOldAccount();
                } catch (Exception e) {
                }
                return null;
            }
        }.execute();
    }

    /*动态权限回调*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for code 101 also go to the handler in Tools, and every result, whatever its
        // code, goes to requestPermissionHandler.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            Tools.ToolsRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        requestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void hideNavigationBar() {

        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // KitKat and later add sticky immersive mode; older versions fall back to low-profile mode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, because the system can clear these flags,
        // for example after a dialog closes.
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    /*初始化分享文件夹，并复制必需图片*/
    public static void initShareFolder(final String[] imageNames) {
        final File shareFolderPath = new File(SDCARD_ROOT + SHARE_FOLDER);

        // Nothing is created or copied unless external storage is mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        if (!shareFolderPath.exists()) {
            shareFolderPath.mkdirs();
        }

        Thread copyThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Each listed asset share/<name> replaces any existing file of that name. If one
                // image fails, the exception is printed and the loop moves on to the next.
                for (String image : imageNames) {
                    File imageFile = new File(shareFolderPath, image);
                    if (imageFile.exists())
                        imageFile.delete();
                    try (InputStream is = activity.getAssets().open("share/" + image);
                         FileOutputStream fos = new FileOutputStream(imageFile)) {
                        byte[] buffer = new byte[1024];
                        int byteCount;
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while ((byteCount = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, byteCount);
                        }
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        copyThread.start();
    }

    /*获取机型信息*/
    public static String getPhoneInfo() {
        return LoginInfo.info.toJsonString();
    }

    /*游戏设置横版*/
    public static void landscape() {
        // Sensor landscape lets the screen turn between both landscape directions.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /*游戏设置竖版*/
    public static void portrait() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /*请求权限*/
    public static void requestPermission() {

        // Both listener callbacks do nothing; the system result still reaches
        // onRequestPermissionsResult with code 123.
        requestPermissionHandler.requestPermission(activity, DANGEROUS_PERMISSIONS, REQUEST_PERMISSION_CODE, new RequestPermissionHandler.RequestPermissionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed() {
            }
        });
    }

    /*第三方登录: SdkActivity reports the result to the Lua function of setThirdLoginCallback*/
    public static void thirdLogin(String param) {
        Intent mIntent = new Intent(activity, SdkActivity.class);
        mIntent.putExtra("event", "Login"); // 登录
        mIntent.putExtra("data", param);
        mIntent.putExtra("platform", "cocos2d"); // cocos2d-x lua
        activity.startActivity(mIntent);
    }

    /*第三方支付: SdkActivity reports the result to the Lua function of setPayStateCallback*/
    public static void on_pay_third(String param) {
        Hashtable<String, String> params = ParseParamString.parse(param, ";");
        if (params == null) { return; }
        Intent mIntent = new Intent(activity, SdkActivity.class);
        mIntent.putExtra("event", "Pay"); // 支付
        mIntent.putExtra("data", param);
        activity.startActivity(mIntent);
    }

    /*渠道版获取权限*/
    public static void requestChannelPermission() {

        // The same login setup runs whether permission is granted or refused, so it starts only
        // after the request has been answered.
        requestPermissionHandler.requestPermission(activity, DANGEROUS_PERMISSIONS_YSDK, REQUEST_PERMISSION_CODE, new RequestPermissionHandler.RequestPermissionListener() {
            @Override
            public void onSuccess() {
                accFileService = new AccountFileService(activity);
                readSdcardAccount();
                readCxxFile();
                LoginInfo.init(BaseActivity.activity);
                initShareFolder(FIXED_SHARE_IMGS);
            }

            @Override
            public void onFailed() {
                accFileService = new AccountFileService(activity);
                readSdcardAccount();
                readCxxFile();
                LoginInfo.init(BaseActivity.activity);
                initShareFolder(FIXED_SHARE_IMGS);
            }
        });
    }
}
