/*
 * Fetches the newer plugin APK into the app's files folder and opens the installer for it, or
 * opens the url in the browser.
 */
package org.cocos2dx.lua.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cxx.mobi.tools.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.cocos2dx.lua.plugin.HostPluginConnection;

/**
 * Each download runs on its own thread, which uses the given activity for the files folder, the
 * provider lookup and the installer start.
 */
public class DownloadFile {
    private Activity context;

    public DownloadFile(Activity context) {
        this.context = context;
    }

    /**
     * When withBrowser is true, the url goes to Tools.openBrowser, which uses the activity Tools
     * kept, and nothing is downloaded.
     */
    public void downloadFile(final String url, boolean withBrowser) {
        if (withBrowser) {
            Tools.openBrowser(url);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every download writes to the same name under getFilesDir and replaces the
                // previous file.
                File file = new File(context.getFilesDir(), HostPluginConnection.PLUGIN_FILE_NAME);
                // Try-with-resources closes both streams even when the copy throws.
                try (InputStream in = new URL(url).openStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                } catch (Exception e) {
                    // No installer for a failed download.
                    e.printStackTrace();
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the installer open the content uri of a file in internal
                // storage.
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must equal the provider's <package>.cxxprovider, or getUriForFile
                // fails.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".cxxprovider", file);
                // The APK MIME type routes the view intent to the package installer.
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(install);
            }
        }).start();
    }
}
