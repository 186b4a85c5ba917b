package com.galnovex.einvoice.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 通过FileProvider共享文件(Android 7.0起不能直接使用file://)
 * 目录见res/xml/file_paths.xml
 */

public class FileProvider7 {

    public static Uri getUriForFile(Context context, File file) {
        // FileProvider throws IllegalArgumentException for files outside its configured
        // directories.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
