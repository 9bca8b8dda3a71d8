/*
 * Reads and writes small UTF-8 text files in the folder /com.cxx/ under the external storage root,
 * the folder whose share/ subfolder holds the share images.
 */
package org.cocos2dx.lua.account;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSdcard {
    private final static String FOLDER = "/com.cxx/";

    static File getFile(String fileName) {
        return new File(Environment.getExternalStorageDirectory().getPath() + FOLDER, fileName);
    }

    /**
     * Creates the folder when missing and replaces the file with the content.
     */
    public static void writeFile(String content, String fileName) throws IOException {
        File file = getFile(fileName);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file, false);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException when the file is missing.
     */
    public static String readFile(String fileName) throws IOException {
        InputStream in = new FileInputStream(getFile(fileName));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
