/*
 * Static HTTP helpers that all share one OkHttpClient, plus a few WebView and image helpers. The
 * blocking methods (doGetString, doPostJson, doPostString, doDelete, postFormData) run on the
 * calling thread and return the response body as text, or null after a caught failure.
 * getModuleAndExponent and getImageBitmap build on doGetString to parse JSON payloads. okUpload,
 * postFile and uploadFile enqueue their calls and report through callbacks: okUpload passes a
 * result map to WXEntryActivity.finishUpload and sends failures to putErrorInfo2Json, which posts
 * through doPostJson. native_call injects a JavaScript call into a WebView, and subStringUrl
 * stores a parsed callback name in the shared callBackUrl field.
 */
package com.galnovex.einvoice.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.galnovex.einvoice.MainApplication;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @PackName:com.galnovex.einvoice.utils
 * @TypeName:HttpUtils
 */
public class HttpUtils {

    static {
        // Runs when the class is first loaded. Static initializers run in textual order, so
        // okClient is assigned here before its declaration below; that declaration has no
        // initializer, so it does not reset the value.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        okClient = builder.build();
    }

    private static final String TAG = "HttpUtils";
    /**
     * Every request method uses this single client, so all calls share its connection pool and
     * dispatcher.
     */
    private static OkHttpClient okClient;
    private static String result;
    /**
     * Set through setWebView and returned by getWebView; the JavaScript helpers take their WebView
     * as a parameter and do not read this field.
     */
    private static WebView webView;
    /**
     * Written by subStringUrl with the parsed js_callback value; starts as an empty string and
     * keeps its previous value when parsing fails.
     */
    public static String callBackUrl = "";

    /**
     * 得到webview
     *
     * @return
     */
    public static WebView getWebView() {
        return webView;
    }

    /**
     * 设置webview
     *
     * @param webView
     */
    public static void setWebView(WebView webView) {
        HttpUtils.webView = webView;
    }

    /**
     * jsbridge
     */
    public static void nativeDispatchEvent(WebView webView, String message) {
        // The message reaches the page's window.JSBridge.nativeDispatch function as one JavaScript
        // string argument, quoted by native_call.
        native_call(webView, "window.JSBridge.nativeDispatch", message);
    }

    /**
     * 截取get请求url,获取url中的callback
     *
     * @param url
     */
    public static void subStringUrl(String url) {
        // Everything after the first "params=" is parsed as JSON; for
        // ...?params={"js_callback":"cb"} the substring is {"js_callback":"cb"} and callBackUrl
        // becomes cb. Without "params=", indexOf gives -1, so the substring starts at index 6,
        // normally fails to parse, and the catch leaves callBackUrl unchanged.
        String s = url.substring(url.indexOf("params=") + 7, url.length());
        try {
            JSONObject jsonObject = new JSONObject(s);
            callBackUrl = jsonObject.getString("js_callback");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * do get
     *
     * @param url
     * @return
     */
    public static String doGetString(String url) {
        // Blocking GET: execute() runs on the current thread, so this is not for the Android main
        // thread. The result stays null when an IOException is caught; the one-element array only
        // carries the value out of the try block.
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url).get();
        Call call = okClient.newCall(builder.build());
        final String[] s = {null};
        try {
            s[0] = call.execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s[0];
    }

    /**
     * native call function
     *
     * @param webView
     * @param functionName
     * @param message
     */
    public static void native_call(final WebView webView, String functionName, String message) {
        // With no WebView there is nowhere to run the script, so the call is dropped silently.
        if (webView == null) return;
        // JSONObject.quote wraps the message in double quotes and escapes quotes, backslashes and
        // control characters, so a message a"b is injected as fn("a\"b").
        webView.loadUrl("javascript:" + functionName + "(" + JSONObject.quote(message) + ")");
    }


    /**
     * 分享到
     */
    public static void shareLocalFile(final BaseActivity context, final String path, final String fphm, final String fpdm) {
        // A null or empty path means there is nothing to share, so no chooser is shown.
        if (path == null || "".equals(path))
            return;
        // The rename and the chooser launch both run on the given activity's UI thread.
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // newPath keeps path up to the first "download" and appends
                // download/<fpdm>-<fphm>.pdf; /x/download/a.pdf with fpdm 123 and fphm 456 gives
                // /x/download/123-456.pdf. A path without "download" makes substring throw, which
                // lands in the catch below.
                try
                {
                    //分享到
                    String newPath = path.substring(0, path.indexOf("download")) + "download/" + fpdm + "-" + fphm + ".pdf";
                    File file = new File(path);
                    // If renameTo returns false, the original path is shared instead of newPath.
                    boolean result = file.renameTo(new File(newPath));
                    Log.i(TAG, "run: " + newPath);
                    Log.i(TAG, "run: " + path);
                    Uri uri = Uri.fromFile(new File(result ? newPath : path));
                    Log.d("share", "uri:" + uri);

                    Intent intent = new Intent();
                    // ACTION_SEND with EXTRA_STREAM and the application/pdf type lets the chooser
                    // offer apps that accept a single PDF.
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("application/pdf");
                    context.startActivity(Intent.createChooser(intent, "分享到"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                    // Any failure in the block, including building newPath or starting the
                    // chooser, ends with a toast asking the user to enable storage read/write
                    // permission.
                    Toast.makeText(MainApplication.getApplication(), "请到设置里开启sdk读写权限", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * ok文件上传到微信卡包
     *
     * @param url
     * @param filePath 卡包pdf文件
     * @param wxEntryActivity
     */
    public static void okUpload(String url, String filePath, final WXEntryActivity wxEntryActivity, final JSONObject fpInfo) {
        // Reads the whole PDF into memory, Base64-encodes it and posts a one-element JSON array
        // {fileName, content, cardId, encryptCode} asynchronously. fpInfo must contain card_id and
        // encrypt_code; otherwise getString throws and the catch below stops before any request is
        // sent.
        File file = new File(filePath);
        try {
            //获取pdf文件的base64
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);
            fis.close();
            // Base64.DEFAULT inserts line breaks into the output; JSONObject escapes them as \n in
            // the request body.
            String base64FileStr = Base64.encodeToString(buffer, Base64.DEFAULT);

            //传到接口的json对象
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            JSONObject jsonFile = new JSONObject();
            jsonFile.put("fileName", file.getName());
            jsonFile.put("content", base64FileStr);
            jsonFile.put("cardId", fpInfo.getString("card_id"));
            jsonFile.put("encryptCode", fpInfo.getString("encrypt_code"));  //加密code

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonFile);

            RequestBody requestBody = RequestBody.create(JSON, jsonArray.toString());

            // The single-element array lets the anonymous Callback reach the map. The map holds
            // errno ("1" success, "0" failure) and result, and is handed to finishUpload from
            // whichever callback runs.
            final HashMap[] result = {new HashMap<String, String>()};

            final okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(requestBody).build();
            Call call = okClient.newCall(request);
            result[0] = new HashMap<String, String>();
            // enqueue returns at once, and the callbacks run later on an OkHttp background thread,
            // so finishUpload is called off the main thread.
            call.enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, final IOException e)
                {
                    // On network failure, result carries a JSON error object {code 0x001, msg},
                    // and the exception text is also sent to the error log.
                    result[0].put("errno", "0");
                    JSONObject errorObj = new JSONObject();
                    try
                    {
                        errorObj.put("code", "0x001");
                        errorObj.put("msg", "微信卡包pdf无法下载");
                    } catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }
                    result[0].put("result", errorObj.toString());
                    String errStr = e.toString();
                    // 取第一行作为摘要,没有换行时取整段
                    int end = errStr.indexOf("\r\n");
                    // If the text has no CRLF, end is -1 and the whole string is used;
                    // "timeout\r\nat ..." gives the abstract "timeout".
                    String abstarct = errStr.subSequence(0, end < 0 ? errStr.length() : end).toString();
                    // putErrorInfo2Json posts with the blocking doPostJson, so finishUpload below
                    // waits until that log request completes or fails.
                    putErrorInfo2Json(abstarct, errStr, fpInfo.toString());
                    wxEntryActivity.finishUpload(result[0], fpInfo);
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // Status mapping: 200 gives errno 1 with the body, 204 gives errno 0 with an
                    // empty result, and any other code gives errno 0 with the body. finishUpload
                    // is called in every case.
                    if (response != null)
                    {
                        int code = response.code();
                        // body().string() reads and closes the body, so it can be read only once.
                        String s = response.body().string();
                        Log.d(TAG, "onResponse: s" + s);
                        if (code == 200)
                        {
                            result[0].put("errno", "1");
                            result[0].put("result", s);
                        } else if (code == 204)
                        {
                            result[0].put("errno", "0");
                            result[0].put("result", "");
                        } else
                        {
                            result[0].put("errno", "0");
                            result[0].put("result", s);
                        }
                        wxEntryActivity.finishUpload(result[0], fpInfo);
                    }
                }
            });
        } catch (FileNotFoundException e)
        {
            // File and JSON errors are only printed. No request is sent and finishUpload is never
            // called, so the caller gets no callback.
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 错误信息发送到统一日志平台
     *
     * @param abstract_
     * @param description
     * @param note
     */
    public static void putErrorInfo2Json(String abstract_, String description, String note)
    {
        // Builds the error record (source tag, app version, local timestamp, abstract,
        // description, note) and posts it with the blocking doPostJson.
        JSONObject errObj = new JSONObject();
        try
        {
            errObj.put("src", "PIAO(Android)");
            errObj.put("appVersion", "2.4.3");
            // The timestamp uses the device's local time zone in yyyy-MM-dd HH:mm:ss form.
            errObj.put("errTimestamp", DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
            errObj.put("errAbstract", abstract_);
            errObj.put("errDescription", description);
            errObj.put("note", note);

            // The response is ignored; doPostJson handles its own failures.
            doPostJson("https://logs.example/log/log/error", errObj.toString());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * do delete
     *
     * @param url
     * @return
     */
    public static String doDelete(String url) {
        String result = null;
        // The request builder is outside the try, so an unparsable url throws straight to the
        // caller.
        okhttp3.Request request = new okhttp3.Request.Builder().delete().url(url).build();
        try {
            result = okClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Non-IO exceptions from the call are printed and also show a network-error toast; the
            // method still returns null.
            e.printStackTrace();
            ToastUtils.showToast("网络错误!");
        }
        return result;
    }

    /**
     * do post
     *
     * @param url
     * @return
     */
    public static String doPostJson(String url, String json, HashMap<String, String>... headers) {
        String result = null;
        // The media type has no charset, so OkHttp encodes the JSON string as UTF-8.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                .post(body)
                .url(url);
        // Only the first header map is used. Each of its entries is added with addHeader, which
        // appends rather than replaces; calling with no map sends no extra headers.
        if (headers.length != 0) {
            HashMap<String, String> map = headers[0];
            Set<String> keySet = map.keySet();
            for (String s : keySet) {
                String value = map.get(s);
                builder.addHeader(s, value);
            }
        }
        okhttp3.Request request = builder.build();
        try {
            // Returns null after an IOException; other exceptions also raise a toast.
            result = okClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast("网络错误!");
        }
        return result;
    }

    /**
     * 文本格式
     *
     * @param url
     * @param parm
     * @return
     */
    public static String doPostString(String url, String parm) {
        String result = null;
        // Sent as text/plain. Unlike doPostJson, only IOException is caught here, so other runtime
        // exceptions reach the caller.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), parm);
        okhttp3.Request request = new okhttp3.Request.Builder()
                .post(body)
                .url(url)
                .build();
        try {
            result = okClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取基础数据模块和幂指数
     *
     * @return HashMap
     */
    public static HashMap<String, String> getModuleAndExponent(String url) {
        HashMap<String, String> map = new HashMap<>();
        try {
            // Expects {"datas":{"modules":...,"exponent":...}} from url + /cas/v1/pubkey; both
            // values are trimmed.
            String s = HttpUtils.doGetString(url + "/cas/v1/pubkey");  //获取秘钥
            JSONObject jsonObject = new JSONObject(s).getJSONObject("datas");
            String modules = jsonObject.getString("modules").trim();
            String exponent = jsonObject.getString("exponent").trim();
            // Both puts come after both lookups succeed, so the returned map holds both keys or
            // neither; callers should check before use.
            map.put("modules", modules);
            map.put("exponent", exponent);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            ToastUtils.showToast("检测到服务有问题,请稍后重试");
        }
        return map;
    }

    /**
     * okHttp3 form-data格式
     */
    public static String postFormData(String url, HashMap<String, String> parms) throws IOException {
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        for (String s : parms.keySet()) {
            // Each entry becomes a form-data part with no media type. The name is written
            // unquoted, so key user with value bob gives the header Content-Disposition:
            // form-data; name=user.
            multipartBodyBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=" + s),
                    RequestBody.create(null, parms.get(s)));
        }
        RequestBody body = multipartBodyBuilder.setType(MultipartBody.FORM).build();
        final okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .post(body)
                .build();
        final okhttp3.Call call = okClient.newCall(request);
        // Blocking call. Unlike the other blocking helpers, IOException propagates to the caller
        // instead of being caught.
        Response response = call.execute();
        return response.body().string();
    }


    /**
     * okhttp异步文件上传
     */
    public static void postFile(String url, String filePath, String fpDm, String fpHm) throws IOException {
        // Asynchronous multipart upload: the file goes under invoiceimg, with its full path as the
        // filename, alongside the fpDm and fpHm fields. The method returns before the upload
        // finishes.
        File file = new File(filePath);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("invoiceimg", filePath, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        builder.addFormDataPart("fpDm", fpDm);
        builder.addFormDataPart("fpHm", fpHm);
        RequestBody requestBody = builder.build();
        final okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(requestBody).build();
        okClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                ToastUtils.showToast("文件上传失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                System.out.println(response);
            }
        });
    }

    /**
     * 发票详情上传接口
     *
     * @param url
     * @param filePath
     * @param fpDm
     * @param fpHm
     * @throws IOException
     */
    public static void uploadFile(String url, String filePath, String fpDm, String fpHm) throws IOException {
        // Same multipart layout as postFile, but the file part is named file. The outcome is
        // reported only through toasts from the callback.
        File file = new File(filePath);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("file", filePath, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        builder.addFormDataPart("fpDm", fpDm);
        builder.addFormDataPart("fpHm", fpHm);
        RequestBody requestBody = builder.build();
        final okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(requestBody).build();
        okClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                ToastUtils.showToast("文件上传失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                String s = response.body().string();
                try
                {
                    JSONObject data = new JSONObject(s);
                    String code = data.getString("code");
                    // Response code 0000 means saved and 3001 means already present; any other
                    // code shows the server's msg field.
                    if ("0000".equals(code))
                    {
                        ToastUtils.showToast("保存发票成功");
                    } else if ("3001".equals(code))
                    {
                        ToastUtils.showToast("发票已存在");
                    } else
                    {
                        ToastUtils.showToast(data.getString("msg"));
                    }
                } catch (JSONException e)
                {
                    // An unparsable body is only printed and produces no toast.
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    /**
     * 获取base64图片
     *
     * @param url : 图片地址
     * @return
     */
    public static Bitmap getImageBitmap(String url) {
        try {
            String s = HttpUtils.doGetString(url);
            // The URL must return JSON whose datas field is Base64 image bytes. These are decoded
            // twice: first for bounds only, then at a sample size chosen for about 500x500.
            byte[] decode = Base64.decode(new JSONObject(s).getString("datas").trim(), Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // 只读取尺寸
            BitmapFactory.decodeByteArray(decode, 0, decode.length, options);
            options.inSampleSize = calculateInSampleSize(options, 500, 500);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(decode, 0, decode.length, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            ToastUtils.showToast("请检查网络是否通畅！");
        }
        return null;
    }

    //根据图片实际大小与显示的大小计算合适SampleSize大小
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        //original height and width of the bitmap
        int height = options.outHeight;
        // inSampleSize doubles while both half-dimensions divided by it stay at or above the
        // request, giving a power of two. For 2000x1600 and 500x500 the halves are 1000 and 800:
        // at 1 both pass, so it becomes 2; at 2, 800/2=400 < 500 stops it, so the result is 2.
        int width = options.outWidth;
        int inSampleSize = 1;//初始压缩率
        //if original height or width is bigger than the required height or width
        if (height > reqHeight || width > reqWidth) {
            //配置压缩比
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // An image at or below 500 on both sides skips the loop and keeps a sample size of 1.
            while ((halfHeight / inSampleSize >= reqHeight) && (halfWidth / inSampleSize >= reqWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 判断是否有网络
     *
     * @return
     */
    public static boolean isWifiEnabled(Context context) {
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // True when the active network is connected, whatever its type, or when the telephony
        // network type is UMTS even without an active connection.
        return (connectManager.getActiveNetworkInfo() != null && connectManager
                .getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) ||
                mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS;
    }


}
