/*
 * Exposes native navigation, scanning, PDF and image display, calendar reminders, photo capture
 * and logout to JavaScript under the module name NavModule. Several methods are asynchronous round
 * trips: a method stores the JS Callback in a static field and starts an activity for a result.
 * The listener registered in the constructor then invokes and clears that callback when request
 * code 1 (scan) or 3 (PDF selection) returns. The static callback, scanCallback, uri and context
 * fields are shared by every instance, so a second call before a result arrives replaces the
 * pending callback. Photo requests use codes 10 and 11 on the React activity and are not handled
 * in this listener.
 */
package com.galnovex.einvoice.modules.react;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.ChooseOrTakePhoto;
import com.galnovex.einvoice.customerviews.SelectPopuWindowBasic;
import com.galnovex.einvoice.details.DownLoadTask;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.modules.loading.LoadingView;
import com.galnovex.einvoice.modules.login.LoginPage;
import com.galnovex.einvoice.modules.pdf.PdfListActivity;
import com.galnovex.einvoice.modules.scan.ScanPage;
import com.galnovex.einvoice.utils.CalendarUtils;
import com.galnovex.einvoice.utils.FileProvider7;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.ImageUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ReactUtils;
import com.galnovex.einvoice.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description React JS和原生交互
 */

public class NavModule extends ReactContextBaseJavaModule {

    private static final String TAG = "NavModule";
    private static final String SCREEN_NAME = "screenName";
    private static final String COORDINATOR = "coordinator";
    private static final MyThreadManager myThreadManager = MyThreadManager.getInstance();
    /**
     * Shared pending callback, written by getSeclectPDFFile and showActionSheet; whichever ran
     * last owns it.
     */
    public static Callback callback;
    /**
     * Set by the constructor; static so the photo click listener can build a FileProvider7 URI
     * without an instance context.
     */
    public static ReactApplicationContext context;
    private ChooseOrTakePhoto chooseOrTakePhoto;
    /**
     * Output URI of the latest photo request: set by createTempFile or the take-photo button, and
     * cleared to null by the choose-photo button.
     */
    public static Uri uri ;
    //扫码返回码
    public static Callback scanCallback;

    public NavModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        // Field initializers run before the constructor body, so mActivityEventListener is already
        // built when it is registered here.
        context.addActivityEventListener(mActivityEventListener);
    }

    /**
     * 注册回调事件
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            try {

                // Request code 1 pairs with scanWithCallback. Only resultCode 1 sends data back,
                // and any other result clears scanCallback without invoking it, so JS gets no
                // reply in that case.
                if(requestCode == 1){

                    //扫码回调
                    if(scanCallback != null){

                        if(resultCode==1){
                            Bundle bundle = data.getExtras();
                            JSONObject params = new JSONObject();
                            // A missing "result" extra becomes an empty string. The reply is, for
                            // example, "" plus {"scanResult":"ABC123"}.
                            params.put("scanResult", bundle.getString("result", ""));
                            scanCallback.invoke("",params.toString());
                        }
                        scanCallback = null;
                    }
                }

                // Request code 3 pairs with getSeclectPDFFile. Only RESULT_OK delivers, passing
                // the raw "filePath" extra as the second argument. Any other result leaves
                // callback set.
                if(requestCode == 3 && resultCode == Activity.RESULT_OK){
                    Bundle bundle = data.getExtras();
                    callback.invoke("",bundle.get("filePath"));
                    callback = null ;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * @return the name of this module. This will be the name used to {@code require()} this module
     * from javascript.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * @return a map of constants this module exposes to the JS namespace which are available
     * synchronously inside catalyst
     */
    @Override
    public Map<String, Object> getConstants() {
        // Both constants are exported as empty strings.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(SCREEN_NAME, "");
        constants.put(COORDINATOR, "");
        return constants;
    }

    @ReactMethod
    public void push(String screenName, String coordinator, String title, ReadableMap props){
        Bundle bundle = Arguments.toBundle(props);

        // This screen name bypasses the React navigation path and opens ScanPage natively, with
        // the props as extras.
        if("PYJ_Native_Scan".equals(screenName)){
            Intent startScan = new Intent(getCurrentActivity(), ScanPage.class);
            startScan.putExtras(bundle);
            getCurrentActivity().startActivity(startScan);
            return ;
        }

        ReactNativeProps reactNativeProps = new ReactNativeProps(screenName, coordinator, title, bundle);
        Activity currentActivity = getCurrentActivity();
        // ReactUtils builds the intent from the props, and ReactUtils.push records the screen name
        // even when the activity is finishing and nothing is started.
        Intent intent = ReactUtils.createIntent(currentActivity, reactNativeProps);
        ReactUtils.push(screenName);
        if (!currentActivity.isFinishing()) {
            currentActivity.startActivity(intent);
        }
    }

    /**
     * 主动扫码后
     * @param callback
     */
    @ReactMethod
    public void scanWithCallback(String title , Callback callback){
        // Without a current activity the callback is answered once with an error string and
        // nothing is stored.
        Activity currentActivity = getCurrentActivity();
        if(currentActivity == null){
            callback.invoke("Activity doesn't exist");
            return ;
        }
        //error是错误信息 result是前端会收到的信息
        scanCallback = callback;
        try {
            Intent intent = new Intent(currentActivity,ScanPage.class);
            intent.putExtra("PYJ_Native_ScanCameFromType","wallet_scan");
            // An empty title falls back to a default scan title.
            intent.putExtra("title","".equals(title) ? "扫一扫" : title);
            // Request code 1 is what the listener matches to route the result to scanCallback.
            currentActivity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            // A failure to start reports the exception message and clears the pending callback, so
            // it is never invoked twice.
            scanCallback.invoke(e.getMessage(), null);
            scanCallback = null;
        }
    }

    @ReactMethod
    public void getSeclectPDFFile(Callback callback){
        Activity currentActivity = getCurrentActivity();
        if(currentActivity == null){
            callback.invoke("Activity doesn't exist");
            return ;
        }
        // this.callback writes the static field shared with showActionSheet. The result returns
        // through request code 3 in the listener.
        this.callback = callback ;
        try {
            Intent intent = new Intent(currentActivity, PdfListActivity.class);
            currentActivity.startActivityForResult(intent, 3);

        } catch (Exception e) {
            callback.invoke(e.getMessage(), null);
            this.callback = null ;
        }

    }

    @ReactMethod
    public void pop(String screenName, String coordinator, String title, ReadableMap props){
        Bundle bundle = Arguments.toBundle(props);
        ReactNativeProps reactNativeProps = new ReactNativeProps(screenName, coordinator, title, bundle);
        // The target info is stored in ReactUtils before finishing, and the screen name only when
        // it is non-empty. Whatever reads ReactUtils after this activity closes therefore sees
        // both.
        ReactUtils.setTargetInfo(reactNativeProps);
        if(screenName != null && !"".equals(screenName)){
            ReactUtils.setTargetScreenName(screenName);
        }
        getCurrentActivity().finish();
    }

    /**
     * 显示PDF业务
     * @param fphm
     * @param fpdm
     * @param url
     */
    @ReactMethod
    public void showPDFWithFphm(String fphm , String fpdm , String url){
        //需要进行userid 和 receiptCode 拼接
        String filePath = "" ;
        // A url containing "http" anywhere is used as is. Otherwise it is treated as a relative
        // path on the service host and gets "&token=" appended, so it must already carry a query
        // string. For example, "/bill/pdf?id=5" becomes host + "/bill/pdf?id=5&token=" + token.
        if(url.contains("http")){
            filePath = url ;
        }else{
            filePath = "https://invoice-service.example".concat(url)
                                                       .concat("&token=")
                                                        .concat(SaveLoginInfo.getToken());
        }

        // DownLoadTask takes the resolved address, the preview mode, fpdm, fphm and false. It is
        // executed with a single empty-string argument.
        DownLoadTask downLoadTask = new DownLoadTask(getCurrentActivity(), filePath, DownLoadTask.DOWNLOAD_FOR_PREVIEW,fpdm,fphm,false);
        downLoadTask.execute(new String[]{""});
    }

    /**
     * 显示图片业务
     * @param fphm
     * @param fpdm
     * @param url
     */
    @ReactMethod
    public void showImageWithFphm(String fphm , String fpdm , String url){
        //需要进行userid 和 receiptCode 拼接
        final String filePath ;
        // Same address rule as showPDFWithFphm; filePath is final so the Runnable below can
        // capture it.
        if(url.contains("http")){
            filePath = url ;
        }else{
            filePath = "https://invoice-service.example".concat(url)
                    .concat("&token=")
                    .concat(SaveLoginInfo.getToken());
        }

        // The cast requires the current activity to be a ReactBasicActivity, because setImageView
        // is called on it later.
        ReactBasicActivity currentActivity = (ReactBasicActivity) getCurrentActivity();

        final LoadingView loadingView = new LoadingView(currentActivity);
        loadingView.show();

        // The bitmap is fetched inside the Runnable given to startTask. Dismissing the loading
        // view and updating the image are wrapped in a callback given to messageToHandler.
        Runnable run = new Runnable() {

            @Override
            public void run() {
                final Bitmap bitmap = HttpUtils.getImageBitmap(filePath);

                HandleMessageCallBack callback = new HandleMessageCallBack() {
                    @Override
                    public void handleMessage() {
                        loadingView.dismiss();
                        // A null bitmap counts as a failed download and shows a toast instead of
                        // an image.
                        if(bitmap ==null){
                            ToastUtils.showToast("图片下载失败");
                        }else{
                            currentActivity.setImageView(bitmap);
                        }

                    }
                };
                myThreadManager.messageToHandler(callback);
            }
        };
        myThreadManager.startTask(run);
    }

    /**
     * 获取token 和用户信息
     * @param callBack
     */
    @ReactMethod
    public void getUserInfo(Callback callBack){

        JSONObject params = new JSONObject() ;
        try {
            // The reply is null plus a JSON string with token and userInfo. If a put throws
            // JSONException, the callback is never invoked.
            params.put("token",SaveLoginInfo.getToken());
            params.put("userInfo",SaveLoginInfo.getUserinfo());
            callBack.invoke(null, params.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //在外部存储根目录创建临时图片文件并记录其uri
    public File createTempFile() throws IOException {
       // The name is the current time in milliseconds plus ".jpg" at the external storage root.
       // The File constructor creates nothing on disk; only uri is recorded.
       String fileName = new Date().getTime()+".jpg";

        File file = new File(Environment.getExternalStorageDirectory(), fileName);

        uri = Uri.fromFile(file) ;
        return  file;
    }

    //获取SD卡的路径
    private File getSDPath(){
        // Returns null when external storage is not mounted.
        boolean sdCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if(sdCardExit) {
            File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
            return sdDir;
        }
        return null;
    }

    @ReactMethod
    public void convertToBase64(String filePath , Callback callBack){

        //先将图片进行压缩,得到压缩后的bitmap
        Bitmap compressedBitmap = ImageUtils.compressImage(filePath);
        //按拍摄方向旋转压缩后的bitmap
        Bitmap originBitmap = ImageUtils.changeOrigin(filePath,compressedBitmap);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The rotated bitmap is re-encoded as JPEG at quality 75. NO_WRAP keeps the Base64 text on
        // one line inside the JSON {"baseImage":"..."}.
        originBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);

        byte[] bytes = baos.toByteArray();
        String baseImage = Base64.encodeToString(bytes, Base64.NO_WRAP);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("baseImage", baseImage);
            callBack.invoke(null,jsonObject.toString());
            System.out.println(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setCalendarReminder(String alertTime,String remindContent,String remindKey,Callback callback){

        ReactBasicActivity reactBasicActivity = (ReactBasicActivity) ReactUtils.getReactBasicActivity();

        JSONObject remindResponseParam = new JSONObject() ;

        // Without calendar permission the reply is remindResponse "2" and no calendar call is
        // made.
        if(!reactBasicActivity.checkCalendarAuth()){
            try {
                remindResponseParam.put("remindResponse",String.valueOf(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.invoke(null, remindResponseParam.toString());
            return;
        }


        int accountID =  CalendarUtils.checkCalendarAccount(getCurrentActivity());
        int eventID = -1 ;
        // A calendar account is created first when none is found, so insertEvent has an account to
        // use.
        if (accountID==-1) {
            CalendarUtils.addCalendarAccount(getCurrentActivity());
        }
        //删除旧的日历事件
        CalendarUtils.deleteCalendarEvent(context,remindKey);

        //插入新的日历
        eventID = CalendarUtils.insertEvent(getCurrentActivity(),Long.decode(alertTime),remindContent,remindKey);

        try {
            remindResponseParam.put("remindResponse",String.valueOf(eventID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply carries the new event id as a string, for example remindResponse "57".
        callback.invoke(null, remindResponseParam.toString());

    }
    @ReactMethod
    public void deleteCalendarReminder(String remindKey,Callback callback){
        // Unlike setCalendarReminder, the value returned by deleteCalendarEvent is put into the
        // JSON as a number, not a string.
        int  eventID =  CalendarUtils.deleteCalendarEvent(getCurrentActivity(),remindKey);
        JSONObject remindResponseParam = new JSONObject() ;
        try {
            remindResponseParam.put("remindResponse",eventID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.invoke(null, remindResponseParam.toString());
    }


    @ReactMethod
    public void ActionSheetAndroid(String params,Callback callBack){

        // The labels come from one comma-separated string. "Copy,Delete" gives two entries, and
        // tapping the second replies {"selectResult":1}. An empty string still yields one empty
        // label.
        String[] items = params.split(",");
        View.OnClickListener[] onClickListeners = new View.OnClickListener[items.length];
        // The popup receives the array while it is still empty. The loop fills it, and
        // setOnclickListener hands it over again once every entry exists.
        SelectPopuWindowBasic selectPopuWindowBasic = new SelectPopuWindowBasic(getCurrentActivity(),items,onClickListeners);
        for(int i = 0 ; i < items.length ; i ++){
            final int finalI = i;
            onClickListeners[i] = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap dismisses the popup before replying with the zero-based index of
                    // the tapped label.
                    selectPopuWindowBasic.dismiss();
                    JSONObject resultCallback = new JSONObject();
                    try {
                        resultCallback.put("selectResult", finalI);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBack.invoke(null,resultCallback.toString());
                }
            };
        }
        selectPopuWindowBasic.setOnclickListener(onClickListeners);
        selectPopuWindowBasic.showAtLocation(getCurrentActivity().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    @ReactMethod
    public void showActionSheet(Callback callBack){

        ReactBasicActivity reactBasicActivity = (ReactBasicActivity) ReactUtils.getReactBasicActivity();

        // Without camera permission the reply is "noAuth" and no popup is shown.
        boolean authState =  reactBasicActivity.checkCameraAuth();
        if(!authState){
            callBack.invoke(null,"noAuth");
            return ;
        }

        try {
            if(ReactUtils.getReactBasicActivity()!=null ){
                chooseOrTakePhoto = new ChooseOrTakePhoto(ReactUtils.getReactBasicActivity(), onClickListener);
                //显示窗口
                chooseOrTakePhoto.showAtLocation(ReactUtils.getReactBasicActivity().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置层级,显示方式
                // The callback is stored only after the popup is shown, and it replaces any
                // pending PDF-selection callback.
                this.callback = callBack ;
            }
        } catch (IllegalViewOperationException e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_dialog_takephoto:
                    // Photos go into an OriPicture directory under the storage root, created on
                    // first use.
                    String path = getSDPath().getAbsolutePath();//保存地址地址
                    String pathName = "inv_pic_"+ new Date().getTime() +"";//生成的图片文件名字
                    File directory = new File(path+"/OriPicture");//处理原始图片

                    if(!directory.exists()){//不存在创建目录
                        directory.mkdirs() ;
                    }

                    File file = null ;

                    try {
                        // createTempFile puts a generated suffix between pathName and ".jpg". On
                        // IOException there is no file for the camera, so nothing starts.
                        file = File.createTempFile(pathName,".jpg",directory) ;
                    } catch (IOException e) {
                        e.printStackTrace();
                        chooseOrTakePhoto.dismiss();
                        break;
                    }

                    // The camera app gets a FileProvider7 content URI for the new file rather than
                    // a file URI.
                    uri = FileProvider7.getUriForFile(NavModule.context, file);

                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

                    // The grant flags let the camera app write the photo to that URI and read it
                    // back.
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //只有uri，这边以后可能需要更改
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                    // The capture starts only if some app resolves IMAGE_CAPTURE. The popup is
                    // dismissed either way, and request code 10 goes to the React activity, not to
                    // this module's listener.
                    if (intent.resolveActivity(getCurrentActivity().getPackageManager()) != null) {
                        ReactUtils.getReactBasicActivity().startActivityForResult(intent, 10);
                    }
                    chooseOrTakePhoto.dismiss();
                    break;
                case  R.id.btn_dialog_choosephoto:
                    // Picking from the gallery produces no output file, so uri is cleared before
                    // request code 11 starts.
                    uri = null ;

                    Intent intentGetPhoto = new Intent(Intent.ACTION_PICK);
                    intentGetPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    ReactUtils.getReactBasicActivity().startActivityForResult(intentGetPhoto, 11);
                    chooseOrTakePhoto.dismiss();
                    break;
                case R.id.btn_dialog_cancel:
                    chooseOrTakePhoto.dismiss();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     *退出登录后调用的方法
     */
    @ReactMethod
    public void presentLoginView(){
        Intent intent = new Intent(getCurrentActivity(), LoginPage.class);
        // NEW_TASK together with CLEAR_TASK removes the existing back stack, so the login page
        // becomes the only activity. The "source" extra marks the launch as coming from logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK) ;
        intent.putExtra("source", "logout");
        getCurrentActivity().startActivity(intent);
        getCurrentActivity().finish();
    }
}
