/*
 * Stand-in for the cocos2d-x engine's helper. The engine's GL thread is not here, so the runnable
 * runs on the main thread's looper instead.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
