/*
 * Device and app information sent with a login; init fills the static info, and getPhoneInfo
 * returns it as JSON.
 */
package cxx.mobi.tools;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One snapshot of device and app facts; the static info starts as an instance with empty strings
 * and zero numbers, and toJsonString reports those until init runs.
 */
public class LoginInfo {
    public static LoginInfo info = new LoginInfo();

    private String manufacturer = "";
    private String model = "";
    private String release = "";
    private int sdkLevel;
    private String packageName = "";
    private String versionName = "";
    private int versionCode;

    /**
     * Builds a fresh instance and assigns info only after every field is set; the activity
     * supplies the package name used for the version lookup.
     */
    public static void init(Activity activity) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.manufacturer = Build.MANUFACTURER;
        loginInfo.model = Build.MODEL;
        loginInfo.release = Build.VERSION.RELEASE;
        loginInfo.sdkLevel = Build.VERSION.SDK_INT;
        loginInfo.packageName = activity.getPackageName();
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(loginInfo.packageName, 0);
            loginInfo.versionName = packageInfo.versionName;
            loginInfo.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, versionName stays empty and versionCode stays 0, yet info is
            // still replaced.
            e.printStackTrace();
        }
        info = loginInfo;
    }

    /**
     * Writes the seven fields under their own names; a JSONException is only printed, and the
     * string is still returned.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("manufacturer", manufacturer);
            json.put("model", model);
            json.put("release", release);
            json.put("sdkLevel", sdkLevel);
            json.put("packageName", packageName);
            json.put("versionName", versionName);
            json.put("versionCode", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
