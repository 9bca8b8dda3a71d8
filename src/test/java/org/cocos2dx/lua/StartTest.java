/*
 * Starts each game activity and checks the setup they share through Tools, which is a storage
 * permission request under code 101. For the Cocos activity it also checks the application class,
 * the kept static activity and the hidden system bars.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.cocos2dx.lua.tools.Tools;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    /**
     * Checks mask with these two flags so that other visibility bits don't matter.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    @Test
    public void cocosActivityStarts() {
        BaseActivity game = startGame();
        assertTrue(RuntimeEnvironment.getApplication() instanceof BuglyApplication);
        assertSame(game, BaseActivity.activity);
        View decor = game.getWindow().getDecorView();
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
        assertEquals(Tools.STORAGE_PERMISSION_CODE, shadowOf(game).getLastRequestedPermission().requestCode);

        // After the bars come back, regaining focus must hide them again.
        decor.setSystemUiVisibility(0);
        game.onWindowFocusChanged(true);
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
    }

    @Test
    public void unityActivityStarts() {
        SdkInterface unity = Robolectric.buildActivity(SdkInterface.class).setup().get();
        assertEquals(Tools.STORAGE_PERMISSION_CODE, shadowOf(unity).getLastRequestedPermission().requestCode);
        // Reads the activity that Tools kept when SdkInterface started.
        assertEquals("org.cocos2dx.lua", Tools.getNameOfPackage());
    }
}
