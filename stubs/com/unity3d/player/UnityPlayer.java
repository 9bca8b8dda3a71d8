/*
 * Stand-in for the Unity engine's player. No Unity scene runs here: UnitySendMessage writes what
 * the game object would receive to android.util.Log under the tag TAG, so a run shows it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
