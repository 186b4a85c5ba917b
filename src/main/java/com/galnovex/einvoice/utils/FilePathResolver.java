/*
 * Turns image uris into file system paths and names new temporary image files. getPath tries, in
 * order, plain file uris, this app's own file provider uris and other content uris.
 */
package com.galnovex.einvoice.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.galnovex.einvoice.MainApplication;

import java.io.File;
import java.util.List;

/**
 * Uri转文件路径,临时图片文件
 */

public class FilePathResolver {

    /**
     * file:// 取其路径; 本应用FileProvider(FileProvider7)的content:// 按res/xml/file_paths.xml的两个目录还原;
     * 其他content:// (如相册的MediaStore)查询其_data列
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ((context.getPackageName() + ".fileprovider").equals(uri.getAuthority())) {
            List<String> segments = uri.getPathSegments();
            // Strips the leading slash, the first segment and the slash after it: for
            // /ori_picture/a/b.jpg the segment has 11 chars, so substring(13) gives a/b.jpg.
            String relative = uri.getPath().substring(segments.get(0).length() + 2);
            if ("ori_picture".equals(segments.get(0))) {
                return new File(new File(Environment.getExternalStorageDirectory(), "OriPicture"), relative).getPath();
            } else if ("download".equals(segments.get(0))) {
                return new File(new File(context.getExternalCacheDir(), "download"), relative).getPath();
            }
            // A provider uri under any other root gives null.
            return null;
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        // Null when the query returns no cursor or no row, or the column holds null.
        return path;
    }

    // 在外部缓存目录下新建一个jpg文件名(文件由调用方写入)
    public static File createTempFile() {
        File dir = MainApplication.getApplication().getExternalCacheDir();
        // Only a File object is built from the current time in milliseconds; nothing is created on
        // disk here.
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }
}
