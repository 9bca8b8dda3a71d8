/*
 * Stand-in for the cocos2d-x engine's activity, which is not part of this project. It is a plain
 * Activity: the engine's GL view is not rebuilt. Like the engine's activity, it loads the native
 * library when it is created (here the stand-in built from stubs/native/cocos2dlua.c).
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("cocos2dlua");
    }
}
