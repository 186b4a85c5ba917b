/*
 * Persists string values on disk with an expiry time. The single instance from get keeps its files
 * in an ACache folder under the app cache directory; put writes the expiry followed by the value,
 * getAsString reads the expiry line first and either returns the rest or deletes the file, and
 * remove deletes it outright.
 */
package com.galnovex.einvoice.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 磁盘字符串缓存,带过期时间
 * 每个key一个文件(应用缓存目录/ACache/key的hashCode),第一行为过期时刻(毫秒),其后为内容
 */

public class ACache {

    private static ACache sInstance;

    private File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static synchronized ACache get(Context context) {
        // The first caller's context fixes the folder; contexts passed later are ignored.
        if (sInstance == null) {
            File dir = new File(context.getCacheDir(), "ACache");
            dir.mkdirs();
            sInstance = new ACache(dir);
        }
        return sInstance;
    }

    private File fileOf(String key) {
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    /**
     * @param saveTime 保存时间,单位秒
     */
    public void put(String key, String value, int saveTime) {
        // The long literal keeps the product out of int range: 3,000,000 seconds times 1000 is
        // 3e9, past Integer.MAX_VALUE. A negative saveTime yields an entry that already reads as
        // missing.
        long expireAt = System.currentTimeMillis() + saveTime * 1000L;
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(fileOf(key)), "UTF-8");
            writer.write(expireAt + "\n");
            // No newline follows the value, and a read consumes only the first line, so a value
            // containing its own newlines comes back unchanged.
            writer.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 没有或已过期时返回null(过期的同时删除)
    public String getAsString(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            long expireAt = Long.parseLong(reader.readLine());
            if (System.currentTimeMillis() > expireAt) {
                // Closed and nulled before the delete so the file is not held open and the finally
                // block does not close it a second time.
                reader.close();
                reader = null;
                file.delete();
                return null;
            }
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int len;
            while ((len = reader.read(buffer)) > 0) {
                builder.append(buffer, 0, len);
            }
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean remove(String key) {
        // Returns false when there was no file for the key.
        return fileOf(key).delete();
    }
}
