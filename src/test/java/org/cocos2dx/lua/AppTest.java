package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** One Robolectric setup for every test, so all share one sandbox (and the native library). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final List<Throwable> uncaught = new ArrayList<>();
    static File sdcard;

    @BeforeClass
    public static void beforeApplicationStarts() throws Exception {
        // Bugly ends the JVM on an uncaught exception unless a default handler was set before it.
        if (sdcard == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
            sdcard = Files.createTempDirectory("sdcard").toFile();
        }
    }

    @Before
    public void mountSdcard() {
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static BaseActivity startGame() {
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    static File cxxFile(String name) {
        return new File(sdcard, "com.cxx/" + name);
    }

    /** Answers a permission request the way the system does, through the activity's result dispatch. */
    static void answerPermissions(Activity activity, int code, String[] permissions, int[] results) {
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, answer);
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in engine logged under a tag, one message per call. */
    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
