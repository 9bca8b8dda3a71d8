/*
 * Robolectric tests for the WeChat plugin flow run through Tools and HostPluginConnection. Paying
 * with a current plugin starts its pay activity. With a missing or older plugin, a dialog appears,
 * and confirming it installs the APK from the assets, downloads it from a local HTTP server, or
 * opens the browser. Tests that pay set the static plugin_service_version first, because it
 * persists across tests. The broadcast tests check how package-added events and plugin results
 * reach the connection's state and the logging Lua bridge.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.plugin.HostPluginConnection;
import org.cocos2dx.lua.tools.Tools;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WeChatPluginTest extends AppTest {
    /**
     * MIME type the installer intent must carry so the system treats the content URI as a package
     * archive.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** The support FileProvider caches each authority's roots, and every test has its own files folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static map, so it is reached by reflection; left filled, a later
        // test's content URI would resolve against an earlier test's deleted files folder.
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Registers a fake package under the plugin's name with the shadow package manager; the tests
     * treat code 6 against a required 0 as current and 5 against 7 as older.
     */
    private static void installPlugin(BaseActivity game, int versionCode) {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = HostPluginConnection.PLUGIN_PACKAGE_NAME;
        plugin.versionCode = versionCode;
        plugin.applicationInfo = new ApplicationInfo();
        plugin.applicationInfo.packageName = plugin.packageName;
        shadowOf(game.getPackageManager()).installPackage(plugin);
    }

    /** Pays, checks the dialog's message and confirms it. */
    private static void payAndConfirm(String expectedWord) {
        Tools.payQmfWX("orderId=1;amount=6");
        // Relies on payQmfWX showing its dialog synchronously, since getLatestDialog returns the
        // most recently shown one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(expectedWord));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted to the main looper before the caller asserts on
        // started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the permission string such as "rw-r--r--"; this needs a file system with POSIX
     * attributes.
     */
    private static String mode(File file) throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    /**
     * The APK is offered through the app's FileProvider authority as a content URI, not a file
     * URI.
     */
    private static void assertInstaller(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("org.cocos2dx.lua.cxxprovider", install.getData().getAuthority());
        assertEquals(APK_TYPE, install.getType());
    }

    @Test
    public void currentPluginGetsThePayIntent() {
        BaseActivity game = startGame();
        // With a required version of 0, any installed plugin counts as current, so no dialog is
        // shown.
        HostPluginConnection.plugin_service_version = 0;
        installPlugin(game, 6);
        Tools.payQmfWX("orderId=1;amount=6");
        Intent pay = shadowOf(game).getNextStartedActivity();
        assertEquals("com.yuwan.wx.pay.jf", pay.getAction());
        assertEquals(HostPluginConnection.PLUGIN_PACKAGE_NAME, pay.getPackage());
        assertEquals("orderId=1;amount=6", pay.getStringExtra("params"));
    }

    @Test
    public void missingPluginIsInstalledFromTheAssets() throws Exception {
        BaseActivity game = startGame();
        HostPluginConnection.plugin_service_version = 0;
        payAndConfirm("安装");
        assertInstaller(shadowOf(game).getNextStartedActivity());
        // One read into 200 bytes is compared after trimming to its length, so a 12-byte asset is
        // checked as 12 bytes.
        byte[] bundled = new byte[200];
        int length = game.getAssets().open(HostPluginConnection.PLUGIN_FILE_NAME).read(bundled);
        File copy = new File(game.getFilesDir(), HostPluginConnection.PLUGIN_FILE_NAME);
        assertArrayEquals(Arrays.copyOf(bundled, length), Files.readAllBytes(copy.toPath()));
        // Readable by the installer, writable by no other app.
        File folder = game.getFilesDir();
        // The permissions may be applied after the copy, so poll; 644 on the file and 711 on the
        // folder let the installer read the APK and pass through the folder without listing it.
        waitFor(() -> mode(copy).equals("rw-r--r--") && mode(folder).equals("rwx--x--x"));
        assertEquals("rw-r--r--", mode(copy));
        assertEquals("rwx--x--x", mode(folder));
    }

    @Test
    public void olderPluginIsUpdatedFromTheServerOrTheBrowser() throws Exception {
        final byte[] served = "newer plugin".getBytes("UTF-8");
        // Port 0 has the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plugin.apk", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        try {
            final BaseActivity game = startGame();
            installPlugin(game, 5);
            // Drops the activities that startup started, so the checks below see only what the
            // update flow opens.
            shadowOf(game).clearNextStartedActivities();
            HostPluginConnection.plugin_service_version = 7;
            HostPluginConnection.PLUGIN_DOWNLOAD_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/plugin.apk";
            HostPluginConnection.downloadWithBrowser = "false";
            payAndConfirm("更新");
            // The download runs off the main thread, so wait until the installer intent has been
            // started.
            waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
            assertInstaller(shadowOf(game).getNextStartedActivity());
            File download = new File(game.getFilesDir(), HostPluginConnection.PLUGIN_FILE_NAME);
            assertArrayEquals(served, Files.readAllBytes(download.toPath()));

            // Same dialog, but confirming now hands the URL to a browser instead of downloading.
            HostPluginConnection.downloadWithBrowser = "true";
            payAndConfirm("更新");
            Intent browser = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(HostPluginConnection.PLUGIN_DOWNLOAD_URL), browser.getData());

            // A download that fails opens nothing.
            HostPluginConnection.downloadWithBrowser = "false";
            // An empty URL makes the download fail.
            HostPluginConnection.PLUGIN_DOWNLOAD_URL = "";
            payAndConfirm("更新");
            // Gives the failing background download time to finish before asserting that nothing
            // was started.
            Thread.sleep(300);
            waitFor(() -> false);
            assertNull(shadowOf(game).getNextStartedActivity());
        } finally {
            server.stop(0);
            // Resets the static requirement so later tests do not see the plugin as outdated.
            HostPluginConnection.plugin_service_version = 0;
        }
    }

    @Test
    public void packageAddedBroadcastMarksThePluginCurrent() throws Exception {
        BaseActivity game = startGame();
        // pluginServiceState is private, so it is read by reflection from the shared
        // Tools.hostPluginConnection.
        Field state = HostPluginConnection.class.getDeclaredField("pluginServiceState");
        state.setAccessible(true);
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        shadowOf(Looper.getMainLooper()).idle();
        // An unrelated package leaves the state at 0; only the plugin's own package name moves it
        // to 2.
        assertEquals(0, state.getInt(Tools.hostPluginConnection));
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + HostPluginConnection.PLUGIN_PACKAGE_NAME)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, state.getInt(Tools.hostPluginConnection));
    }

    @Test
    public void pluginBroadcastsReachTheirLuaFunctions() {
        BaseActivity game = startGame();
        Tools.registerLoginResultReceiver(5);
        Tools.registerShareResultReceiver(6);
        game.sendBroadcast(new Intent("com.cxx.ywyx.wxlogin").putExtra("loginParam", "code=abc"));
        game.sendBroadcast(new Intent("com.cxx.ywyx.share").putExtra("type", "timeline"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("call 5: code=abc", "call 6: timeline"), logged(Cocos2dxLuaJavaBridge.TAG));
    }
}
