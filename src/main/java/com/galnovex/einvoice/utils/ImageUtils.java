/*
 * Image helpers: Base64 encoding of a file, size-reduced decoding, and rotation by the EXIF
 * orientation tag. changeOrigin reads the tag and delegates the pixel rotation to rotate.
 */
package com.galnovex.einvoice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @PackName:com.galnovex.einvoice.utils
 * @TypeName:ImageUtils
 */
public class ImageUtils {
    /**
     * Returns null for an empty path or when reading fails. The buffer is sized from available(),
     * and the stream is closed in finally either way.
     */
    public static String imageToBase64(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream is = null;
        byte[] data = null;
        String result = null;
        try {
            is = new FileInputStream(path);
            //创建一个字符流大小的数组。
            data = new byte[is.available()];
            //写入数组
            is.read(data);
            //用默认的编码格式进行编码
            result = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static Bitmap compressImage(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 下面3行代码只获取bitmap的长宽属性，不去解析它的像素点，因为解析像素点是件耗时的事情。
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds true, this call returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(filePath, options);
        int length = Math.min(options.outHeight, options.outWidth);
        // 控制尺寸大于1080*1080
        int inSampleSize = (int) (length > 1080 ? (length / 1100f) : 1);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        // 在读取bitmap时加上这个参数
        // 根据inSampleSize的大小再将图片的一些像素点丢弃  所以图片失真可能很厉害
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * 获取图片在手机显示的旋转角度
     *
     * @param uri
     * @param bitmap
     * @return
     */
    public static Bitmap changeOrigin(String uri, Bitmap bitmap) {
        ExifInterface exifInterface = null;
        try {
            // If the EXIF reader cannot be created, exifInterface stays null and the call on it
            // below throws. The empty catch swallows that, so the bitmap comes back unrotated.
            exifInterface = new ExifInterface(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int angle = 0;
        try {
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped; mirrored and other orientations leave
            // angle at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;

                default:
                    break;
            }
            bitmap = rotate(bitmap, angle);
        } catch (Exception e) {

        }
        return bitmap;
    }

    public static Bitmap rotate(Bitmap b, float degrees) {
        // 旋转图片
        Matrix m = new Matrix();
        m.postRotate(degrees);

        // Applies the matrix to the whole source. For 90 or 270 degrees, width and height swap;
        // filter false means no bilinear smoothing.
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                m, false);
    }
}
