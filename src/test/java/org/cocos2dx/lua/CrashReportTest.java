/*
 * Checks that an uncaught Java exception reaches the crash library with the extra data its
 * callback builds, and that extra_interface sets the report's user id and user data. Stored
 * crashes are found by reading the library's database files as text and searching them. waitFor
 * idles the main looper until the expected record is written.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CrashReportTest extends AppTest {

    /**
     * Bugly's own stores, where it keeps each crash with what the callback returned. Bugly starts
     * once per sandbox, so its store lies in the files of whichever test started the app first.
     */
    private static String buglyStores() throws Exception {
        StringBuilder stores = new StringBuilder();
        // Runs are the sibling folders two levels above this sandbox's data folder.
        File[] runs = RuntimeEnvironment.getApplication().getDataDir().getParentFile().getParentFile().listFiles();
        for (File run : runs) {
            File store = new File(run, "org.cocos2dx.lua-dataDir/databases/bugly_db_");
            if (store.isFile()) {
                // Each store is read as UTF-8 text and appended, so the substring search covers
                // every run's store at once.
                stores.append(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
            }
        }
        return stores.toString();
    }

    @Test
    public void uncaughtExceptionReachesTheCrashCallback() throws Exception {
        startGame();
        // The nanoTime suffix keeps records left by earlier runs from matching.
        final String message = "boom " + System.nanoTime();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        crashing.start();
        crashing.join();
        // The stack follows errorStack-> directly, and its first frame is this class's lambda,
        // which is why the class name is checked next.
        String extraData = "cxx:crashType->0 | errorType->java.lang.IllegalStateException | errorMessage->" + message + " | errorStack->";
        waitFor(() -> buglyStores().contains(extraData));
        String store = buglyStores();
        assertTrue(store.contains(extraData + getClass().getName()));
        for (String field : new String[]{"crashType", "errorType", "errorMessage",
                "no Lua stack: stand-in cocos2dlua library", "no C++ stack: stand-in cocos2dlua library",
                "no engine info: stand-in cocos2dlua library"}) {
            assertTrue(field, store.contains(field));
        }
        // AppTest's default handler also receives the exception.
        assertEquals(message, uncaught.get(uncaught.size() - 1).getMessage());
    }

    @Test
    public void extraInterfaceTagsTheCrashReport() {
        Context context = Robolectric.buildActivity(SdkInterface.class).setup().get();
        SdkInterface.extra_interface("playerId=p7;gitCode=abc");
        // null and a string of only separators must not throw or clear the values set by the first
        // call.
        SdkInterface.extra_interface(null);
        SdkInterface.extra_interface(";;");
        assertEquals("p7", CrashReport.getUserId());
        assertEquals("abc", CrashReport.getUserData(context, "gitVersion"));
    }
}
