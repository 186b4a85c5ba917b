/*
 * Downloads files to a download folder in the app's external cache, and decodes, rotates, scales
 * and recompresses photos. Both downloaders open their connection through getConn, which follows
 * 301 and 302 redirects itself and carries cookies from one hop to the next. They then stream the
 * body to disk and treat a file under 1 KB as a failure. modifyDegree uses the static bitmap field
 * while it rotates a photo by its EXIF orientation. getSmallBitmap chains calculateInSampleSize
 * and compressImage and overwrites the source file with the recompressed JPEG.
 */
package com.galnovex.einvoice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.galnovex.einvoice.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 图片处理工具类
 */
public class PicUtils {
    private static Bitmap bitmap;
    // 获取缓存文件夹
    public static String externalPath = MainApplication.getApplication().getExternalCacheDir().getPath();
    // 下载文件路径
    public static String FilePath = externalPath + "/download";
    // 日志标签
    private static String Tag = "PicUtils";

    /*
     * original:原始文件名；isOriginal：是否只使用原始文件名
     */
    public static String getWebFile(String url, boolean isOriginal, String type, String original) {
        InputStream is;
        // A null or empty url returns null, and so does a failed download. A saved file under 1024
        // bytes returns "error" and stays on disk.
        if (url != null && !"".equals(url)) {
            try {
                HttpURLConnection con = getConn(url, "", 0);
                is = con.getInputStream();
                // 获取存放下载文件的文件夹
                File fp = new File(FilePath);
                if (!fp.exists()) {
                    // 如果没有该文件夹,则创建之
                    fp.mkdirs();
                }
                String filename;
                // Names always end in .pdf. With isOriginal false, type "inv" and original "123",
                // the path is FilePath/inv_123.pdf. An existing file with that name is
                // overwritten, because FileOutputStream truncates it.
                if (isOriginal) {
                    filename = FilePath + "/" + original + ".pdf";
                } else {
                    filename = FilePath + "/" + type + "_" + original + ".pdf";
                }
                File f = new File(filename);
                if (!f.exists()) {
                    // 如果该文件不存在,则新建
                    f.createNewFile();
                }
                FileOutputStream os = new FileOutputStream(filename);
                byte[] body = new byte[1024];
                int ch = 0;
                // read returns -1 at the end of the stream, which ends the loop. Each pass writes
                // only the ch bytes actually read.
                while ((ch = is.read(body)) > 0) {
                    os.write(body, 0, ch);
                }
                is.close();
                os.flush();
                os.close();
                if (f.length() < 1024) {
                    return "error";
                }
                return filename;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    // 处理301/302跳转
    private static HttpURLConnection getConn(String url, String cookie, int flag) {
        HttpURLConnection con = null;
        try {
            // An empty cookie, as on the first call, skips this block. On a redirect hop, the
            // previous response's Set-Cookie text is stored as a cookie named Cookie for the fixed
            // domain. Each time, a new CookieManager replaces the process-wide default handler.
            if (!"".equals(cookie)) {
                CookieManager manager = new CookieManager();
                CookieHandler.setDefault(manager);
                HttpCookie httpCookie = new HttpCookie("Cookie", cookie);
                httpCookie.setDomain("invoice-portal.example");
                httpCookie.setPath("/");
                httpCookie.setVersion(0);
                manager.getCookieStore().add(new URI(url), httpCookie);
            }
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(5000);
            // Automatic following does not cross between http and https, so such redirects still
            // arrive as 301 or 302 and are followed by hand below.
            con.setInstanceFollowRedirects(true);
            con.connect();
            // flag counts hops. Calls with flag 0 to 5 check for a redirect, so at most six
            // redirects are followed, and the seventh connection is returned without its code
            // being checked.
            if (flag > 5) {
                return con;
            }
            int code = con.getResponseCode();
            // Only 301 and 302 are followed here. Other codes, including 303 and 307, return the
            // connection as it is.
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                cookie = getResponseCookie(con);
                String location = con.getHeaderField("Location");
                con.disconnect();
                return getConn(location, cookie, flag + 1);
            }
            return con;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the method returns whatever con holds, which is null if the URL could not be
        // opened. Both downloaders then throw inside their own try and return null.
        return con;
    }

    private static String getResponseCookie(HttpURLConnection con) {
        StringBuilder builder = new StringBuilder();
        String cookie = "";
        // The header name must match Set-Cookie exactly, and all its values are joined with no
        // separator, so "a=1" and "b=2" give "a=1b=2". Without that header the result is an empty
        // string, and the next getConn hop then sends no cookie.
        Map<String, List<String>> map = con.getHeaderFields();
        // 遍历,并且判断是否为Set-Cookie
        Set<String> keys = map.keySet();
        for (String key : keys) {
            if ("Set-Cookie".equals(key)) {
                // 获取Set-Cookie对应的value值
                List<String> list = map.get(key);
                // 遍历list并且拼接
                for (String value : list) {
                    builder.append(value);
                    builder.toString();
                }
                cookie = builder.toString();
            }
        }
        return cookie;
    }

    /**
     * 微信下载头像,保存地址与服务端文件下载方式一样
     */
    public static String getWxHeadImage(String url) {
        InputStream is;
        // This has the same flow and return values as getWebFile, but it always writes
        // wx_head_image.jpg, so each download replaces the previous avatar file.
        if (url != null && !"".equals(url)) {
            try {
                HttpURLConnection con = getConn(url, "", 0);
                is = con.getInputStream();
                // 获取存放下载文件的文件夹
                File fp = new File(FilePath);
                if (!fp.exists()) {
                    // 如果没有该文件夹,则创建之
                    fp.mkdirs();
                }
                String filename = FilePath + "/wx_head_image.jpg";
                File f = new File(filename);
                if (!f.exists()) {
                    // 如果该文件不存在,则新建
                    f.createNewFile();
                }
                FileOutputStream os = new FileOutputStream(filename);
                byte[] body = new byte[1024];
                int ch = 0;
                while ((ch = is.read(body)) > 0) {
                    os.write(body, 0, ch);
                }
                is.close();
                os.flush();
                os.close();
                if (f.length() < 1024) {
                    return "error";
                }
                return filename;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    // 获取图片正确的旋转角度
    public static Bitmap modifyDegree(File photoFile){
        Bitmap corrected = null;

        ExifInterface ei = null;
        // The static field is reset first, so a bitmap left from an earlier call cannot pass the
        // null check below.
        bitmap = null;
        try {
            ei = new ExifInterface(photoFile.getAbsolutePath());
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four, which halves the memory needed for
            // a large photo.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opts);

            System.gc();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (OutOfMemoryError oom){
            // An out-of-memory decode shows a toast and leaves bitmap null, so the method returns
            // null.
            Toast.makeText(MainApplication.getApplication(), "上传失败，请稍后再试", Toast.LENGTH_SHORT).show();
            oom.printStackTrace();
        }

        // A photo that could not be read or decoded makes this method return null.
        if (ei == null || bitmap == null) {
            return null;
        }
        // -1 is the value used when the orientation tag is missing, and that case returns null.
        // Orientations other than 90, 180 and 270, including the flipped ones, are treated as 0
        // degrees.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        int degree;
        //判断角度
        switch (orientation) {
            case -1:
                Log.i("ContentValues", "modifyDegree: 未拿到照片的旋转角度，不做处理");
                return null;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                degree = 0;
        }
        // 校正
        Matrix m = new Matrix();
        System.gc();
        m.postRotate(degree);
        // 把原图按照旋转角度摆正
        corrected = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        Log.i("ContentValues", "onActivityResult: attributeInt=" + orientation);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return corrected;
    }

    // 获取图片文件
    public static Bitmap getBitmap (Uri uri, final int reqWidth, final int reqHeight, Bitmap.Config config){
        // FilePathResolver turns the Uri into a file path, and both decodes below read that path.
        String path = FilePathResolver.getPath(MainApplication.getApplication(), uri);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 第一步压缩图片大小
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // This is integer division followed by min: a 4000x3000 image with a 1000x1000 request
        // gives min(4, 3) = 3, which the decoder rounds down to the power of two 2. An image
        // smaller than the request gives 0, which the decoder treats as 1.
        inSampleSize = Math.min(width / reqWidth, height / reqHeight);
        options.inSampleSize = inSampleSize;
        // A null config keeps the decoder's default pixel format.
        if (config != null){
            options.inPreferredConfig = config;
        }
        options.inJustDecodeBounds = false;

        // 第二部据路径返回文件
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The options must already hold the sizes from a bounds-only decode. For 4000x3000 and a
     * 1000x750 request the halves are 2000 and 1500, both above the request at 1, so the size
     * becomes 2. At 2, 2000/2 = 1000 is not above 1000, so 2 is returned and the image decodes at
     * 2000x1500. An image within the request on both sides gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 取最大的2的幂，使缩放后的宽高仍不小于要求的宽高
            while ((height / 2) / inSampleSize > reqHeight && (width / 2) / inSampleSize > reqWidth) {
                inSampleSize = inSampleSize * 2;
            }
        }
        return inSampleSize;
    }

    // 根据路径获得图片并压缩，返回压缩后的文件路径
    public static String getSmallBitmap(File srcFile, int reqWidth, int reqHeight)
    {
        try
        {
            String filePath = srcFile.getAbsolutePath();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode only fills outWidth and outHeight, so the sample size is worked
            // out before any pixels are loaded.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(filePath, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            // compressImage writes to filePath, so the recompressed JPEG replaces the original
            // file at srcFile. A failed decode gives a null bitmap, which throws inside
            // compressImage and lands in the catch here, so the method returns null.
            return compressImage(bitmap, filePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    // 压缩上传文件至指定画质和尺寸
    public static String compressImage(Bitmap image, String filePath)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int number = 100;
            image.compress(Bitmap.CompressFormat.JPEG, number, baos);
            int sizeLimit = 256;

            // The size is checked in whole KB by integer division, so the loop stops once the JPEG
            // is under 257 KB: 262,144 bytes gives 256 and stops, while 263,168 gives 257 and
            // loops again. Each pass re-encodes the same bitmap at a quality 10 lower: 100, 90, 80
            // and so on.
            while (baos.toByteArray().length / 1024 > sizeLimit)
            {
                // 重置baos即清空baos
                baos.reset();
                // 每次都减少10
                number -= 10;
                image.compress(Bitmap.CompressFormat.JPEG, number, baos);
            }

            // 把压缩后的数据baos写入文件
            FileOutputStream stream = new FileOutputStream(filePath);
            stream.write(baos.toByteArray());
            stream.flush();
            stream.close();
            return filePath;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

    }
}
