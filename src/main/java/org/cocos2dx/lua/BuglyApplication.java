/*
 * Sets up Bugly crash reporting when the application starts. On a crash, the callback returns a
 * map with the crash type, error type and message, plus the Lua stack, C++ stack and other info
 * fetched through native methods. It also returns a UTF-8 text block of all four crash fields as
 * extra data.
 */
package org.cocos2dx.lua;

import android.app.Application;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.LinkedHashMap;
import java.util.Map;

public class BuglyApplication extends Application {

    private static BuglyApplication mApplication;

     @Override
     public void onCreate() {
     super.onCreate();
        mApplication = this;
        boolean isDebug = false;
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                // String concatenation turns a null into the text "null", so the map never holds a
                // null value.
                map.put("crashType",""+crashType);
                map.put("errorType",""+errorType);
                map.put("errorMessage",""+errorMessage);
                Log.i("BuglyApplication","------------------begin------------------");
                String luaStack = getLuaStack();
                String cppStack = getCPPStack();
                String otherInfo = getOtherInfo();
                map.put("getLuaStack" , ""+luaStack);
                map.put("getCPPStack" , ""+cppStack);
                map.put("getOtherInfo" , ""+otherInfo);
                Log.i("BuglyApplication","luaStack:"+luaStack);
                Log.i("BuglyApplication","cppStack:"+cppStack);
                Log.i("BuglyApplication","otherInfo:"+otherInfo);
                Log.i("BuglyApplication","------------------end------------------");
                return map;
            }

            @Override
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                try {
                    // If encoding throws, the exception is caught and null is returned instead of
                    // bytes.
                    return ("cxx:crashType->" + crashType + " | errorType->" + errorType + " | errorMessage->" +
                    errorMessage + " | errorStack->" + errorStack).getBytes("UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        });

        // Registration comes last, once the strategy already holds the crash callback; isDebug is
        // fixed at false.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", isDebug, strategy);
     }

    /**
     * These three are native methods, resolved only once their native library is loaded; calling
     * them before that throws UnsatisfiedLinkError.
     */
    public static native String getCPPStack();

    public static native String getLuaStack();

    public static native String getOtherInfo();
}
