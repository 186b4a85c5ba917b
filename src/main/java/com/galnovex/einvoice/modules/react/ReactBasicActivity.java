/*
 * Hosts a React Native screen in a fragment under a native title bar, taking the initial screen,
 * title and coordinator name from the launch intent's extras. The coordinator name decides what
 * the title bar's right button shows and does: it opens popup menus, sends events to the React
 * side or starts other activities. The back key and the title's back button both go through
 * finishJudge, which first closes a full-screen bitmap overlay put up by setImageView. Picker or
 * camera results for request codes 10 and 11 are turned into file paths, recompressed and returned
 * as JSON through NavModule.callback. On every resume handlePageStack may finish this activity to
 * unwind the stack toward a target screen recorded in ReactUtils.
 */
package com.galnovex.einvoice.modules.react;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.ReactActivity;
import com.galnovex.einvoice.MainApplication;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.modules.check.InvoiceCheckActivity;
import com.galnovex.einvoice.modules.scan.ScanPage;
import com.galnovex.einvoice.utils.FilePathResolver;
import com.galnovex.einvoice.utils.PicUtils;
import com.galnovex.einvoice.utils.ReactUtils;
import com.galnovex.einvoice.utils.ScreenUtils;
import com.galnovex.einvoice.utils.ToastUtils;
import com.zyyoona7.lib.EasyPopup;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactBasicActivity extends ReactActivity {
    private final static String TAG = "ReactBasicActivity";
    /**
     * INITIALSCREEN, COORDINATOR and TITLE are extras keys read in generateBundle; the whole
     * extras Bundle, not only these keys, becomes the React fragment's arguments.
     */
    public final static String INITIALSCREEN = "initialScreen";
    public final static String COORDINATOR = "coordinator";
    public final static String TITLE = "title";
    public final static String SCREENPROPS = "screenProps";
    /**
     * Evaluated once when the class loads, so MainApplication.getApplication() must already return
     * the application by then; compressed images are written under this cache path.
     */
    public static String externalPath = MainApplication.getApplication()
            .getExternalCacheDir().getPath();
    /**
     * Compared with the ReactUtils target screen name in handlePageStack to decide whether this
     * activity stays open.
     */
    private String initialScreen;
    private NavigatorTitle navigatorTitle;
    /**
     * Chooses the title-bar setup in onCreate and setNavigatorOperation; generateBundle sets it to
     * an empty string before reading extras.
     */
    private String coordinatorName;
    private String titleString;
    private ImageView imageView;
    private Bitmap bitmap;
    /**
     * True while the bitmap from setImageView covers the React container; finishJudge checks it so
     * that back closes the overlay before it closes the activity.
     */
    private boolean imageShow=false;
    /**
     * Held for the permission check inside the title-bar listener, where this would refer to the
     * listener.
     */
    private Context context;
    private FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.context = this;
        //强制竖屏
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_react_basic);
        // generateBundle has to run first because it fills initialScreen, titleString and
        // coordinatorName, which the title-bar steps below read.
        setReactFragment(generateBundle());
        navigatorTitle =  (NavigatorTitle) findViewById(R.id.nt_general_title);
        // These two search screens show no native title bar at all.
        if ("InvoiceFolderSearch".equals(coordinatorName) || "ReceiptSearch".equals(coordinatorName)){
            navigatorTitle.setVisibility(View.GONE);
        }
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishJudge();
            }
        });
        if (!"".equals(titleString)){
            navigatorTitle.setTitle(titleString);
        }
        // Registers this instance with ReactUtils; onDestroy later calls ReactUtils.pop().
        ReactUtils.setReactBasicActivity(this);
        setNavigatorOperation();
        // finishJudge and setImageView use these two views, so neither may run before onCreate has
        // finished.
        imageView= (ImageView) findViewById(R.id.iv_show_png);
        frameLayout=(FrameLayout) findViewById(R.id.fragment_content);
    }

    /**
     * 捕获返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the press is consumed here, and the title bar's back button takes the same path
        // through finishJudge.
        if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) {
            finishJudge();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With the overlay up, back hides it, shows the React container again and recycles the bitmap
     * unless it is already recycled; otherwise the activity finishes.
     */
    private void finishJudge(){
        if (imageShow){
            imageShow=false;
            imageView.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
            if(!bitmap.isRecycled()){
                bitmap.recycle();
                System.gc();
            }
        }else {
            finish();
        }
    }
    /**
     * Shows the bitmap full screen over the hidden React container and keeps it for later
     * recycling; a tap on the image undoes this just as finishJudge does, so either path leaves
     * imageShow false and the bitmap recycled, with isRecycled guarding against a second recycle.
     */
    public void setImageView(Bitmap bitmap){
        this.bitmap= bitmap;
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        imageShow=true;
        frameLayout.setVisibility(View.GONE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageShow=false;
                imageView.setVisibility(View.GONE);
                frameLayout.setVisibility(View.VISIBLE);
                if(!ReactBasicActivity.this.bitmap.isRecycled()){
                    ReactBasicActivity.this.bitmap.recycle();
                    System.gc();
                }
            }
        });
    }
    /**
     * Coordinator names other than these four get no right-button setup here.
     */
    private void setNavigatorOperation(){
        if(coordinatorName == null){
            return;
        }
        switch (coordinatorName){
            case "InvoiceTag":
                showModifyTag();break;
            case "InvCardView":
                showAddCard();break;
            case "InvoiceCheck":
                showInvoiceCheck();break;
            case "MultipleVerify":
                showMultipleVerify();break;
            default:
                break;
        }
    }

    /**
     * The right button shows the add image and opens the tag menu; showTagMenu also calls this
     * after a delete to restore this state and reinstall the menu listener.
     */
    private void showModifyTag(){
        navigatorTitle.setRightImage(R.drawable.white_add);
        navigatorTitle.setRightVisible(View.VISIBLE);
        navigatorTitle.setRightImageVisible(View.VISIBLE);
        navigatorTitle.setRightTextVisible(View.GONE);
        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: "+navigatorTitle.getEditImageButton().getX());
                showTagMenu(navigatorTitle.getEditView());
            }
        };
        navigatorTitle.setEditOnclick(onClickListener);
    }

    /**
     * Opens a dimmed popup anchored to the given view; each entry dismisses it before sending its
     * event to the React screen through ReactNativeFragment.sendEvent.
     */
    private  void showTagMenu(View anchor){
        final float density = ScreenUtils.getDisplayMetrics().density;
        final EasyPopup mCirclePop = new EasyPopup(this)
                .setContentView(R.layout.layout_tag_modify_menu)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                .createPopup();
        int x=-38;
        int y=-20;
        mCirclePop.showAtAnchorView(anchor, 2
                , 0,x ,y);
        TextView add_tag=(TextView) mCirclePop.getView(R.id.menu_add);
        TextView delete_tag=(TextView) mCirclePop.getView(R.id.menu_delete);
        add_tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCirclePop.dismiss();
                ReactNativeFragment.sendEvent("EVENT_ADD_TAG",null);
            }
        });
        // Delete turns the right button into a text button whose click sends EVENT_COMPLETE_TAG
        // and then calls showModifyTag, which swaps the add image back in.
        delete_tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCirclePop.dismiss();
                ReactNativeFragment.sendEvent("EVENT_DELETE_TAG",null);
                navigatorTitle.setRightText("完成");
                navigatorTitle.setRightImageVisible(View.GONE);
                navigatorTitle.setRightTextVisible(View.VISIBLE);
                navigatorTitle.setEditOnclick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReactNativeFragment.sendEvent("EVENT_COMPLETE_TAG",null);
                        showModifyTag();
                    }
                });
            }
        });
    }
    /**
     * Starts the invoice card editor by class name, with the boolean extra fromInvCardView set to
     * true.
     */
    private void showAddCard(){
        navigatorTitle.setRightText("新增");
        navigatorTitle.setRightVisible(View.VISIBLE);
        navigatorTitle.setRightTextVisible(View.VISIBLE);
        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromInvCardView",true);
                intent.putExtras(bundle);
                intent.setClassName(getApplicationContext(),
                        "com.galnovex.einvoice.modules.invoicecard.InvoiceCardEditActivity");
                startActivity(intent);
            }
        };
        navigatorTitle.setEditOnclick(onClickListener);
    }

    /**
     * The scan icon opens the verify menu only when camera and write-storage permissions are both
     * granted; otherwise it requests them with code 199, and onRequestPermissionsResult opens the
     * menu when the request succeeds.
     */
    private void showInvoiceCheck(){
        final View editView= navigatorTitle.getEditView();
        navigatorTitle.setRightImage(R.drawable.scan_icon);
        navigatorTitle.setRightVisible(View.VISIBLE);
        navigatorTitle.setRightImageVisible(View.VISIBLE);
        navigatorTitle.setRightTextVisible(View.GONE);
        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //动态获取权限
                if(ActivityCompat.checkSelfPermission(context
                        , Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context
                                ,Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                    showVerifyMenu(editView);
                }else {
                    ActivityCompat.requestPermissions(ReactBasicActivity.this,
                            new String[]{Manifest.permission.CAMERA
                                    ,Manifest.permission.WRITE_EXTERNAL_STORAGE} , 199);
                }
            }
        };
        navigatorTitle.setEditOnclick(onClickListener);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 199) {
            // grantResults[0] is CAMERA, the first permission requested; denying it (or a
            // cancelled request, which gives no results) closes this screen.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastUtils.showToast("请打开相机和存储权限");
                finish();
            }else {
                showVerifyMenu(navigatorTitle.getEditView());
            }

        }

    }
    /**
     * The same listener goes on both the image button and the edit view, so either one sends
     * EVENT_VERIFY_INVOICE.
     */
    private void showMultipleVerify(){
        navigatorTitle.setRightText("查验");
        navigatorTitle.setRightVisible(View.VISIBLE);
        navigatorTitle.setRightTextVisible(View.VISIBLE);
        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ReactNativeFragment.sendEvent("EVENT_VERIFY_INVOICE",null);
            }
        };
        navigatorTitle.getEditImageButton().setOnClickListener(onClickListener);
        navigatorTitle.setEditOnclick(onClickListener);
    }
    /**
     * The menu offers photo verification (InvoiceCheckActivity) or QR scanning (ScanPage).
     */
    private void showVerifyMenu(View anchor){
        final float density = ScreenUtils.getDisplayMetrics().density;
        final EasyPopup mCirclePop = new EasyPopup(this)
                .setContentView(R.layout.layout_verify_navigator_menu)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                .createPopup();
        int x=-38;
        int y=-20;
        mCirclePop.showAtAnchorView(anchor, 2
                , 0,x ,y);
        TextView image_verify=(TextView) mCirclePop.getView(R.id.menu_image_verify);
        TextView qr_verify=(TextView) mCirclePop.getView(R.id.menu_qr_verify);
        // Each choice dismisses the popup before starting its activity; ScanPage also gets a title
        // extra.
        image_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCirclePop.dismiss();
                Intent intent = new Intent(ReactBasicActivity.this, InvoiceCheckActivity.class);
                startActivity(intent);
            }
        });
        qr_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCirclePop.dismiss();
                Intent intent = new Intent(ReactBasicActivity.this, ScanPage.class);
                intent.putExtra("title", "扫码识别");
                startActivity(intent);
            }
        });
    }

    /**
     * While ReactUtils holds a non-empty target that isContainPage accepts, a resumed activity
     * whose initialScreen differs finishes and the one that matches clears the target to null.
     * Example: with A, B and C stacked and the target set to A, when C finishes B resumes and
     * finishes, then A resumes and clears the target.
     */
    private void handlePageStack(){
        String targetScreenName = ReactUtils.getTargetScreenName();
        if("".equals(targetScreenName) || !ReactUtils.isContainPage(targetScreenName)){
            return;
        }
        if(!targetScreenName.equals(this.initialScreen)){
            finish();
        }else{
            ReactUtils.setTargetScreenName(null);
        }
    }

    private void setReactFragment(Bundle bundle){
        ReactNativeFragment reactNativeFragment = new ReactNativeFragment();
        reactNativeFragment.setArguments(bundle);
        FragmentManager manager = getFragmentManager();
        // Replaces whatever fragment_content holds with a new ReactNativeFragment that takes the
        // extras as its arguments.
        manager.beginTransaction().replace(R.id.fragment_content,reactNativeFragment,"").commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a finished activity above, and this is
        // what lets handlePageStack unwind several screens in a row.
        handlePageStack();
    }

    /**
     * Returns the intent's extras unchanged and copies three values into fields; with empty
     * extras, initialScreen and coordinatorName stay empty strings and titleString stays null.
     */
    private Bundle generateBundle(){
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        this.initialScreen = "";
        this.coordinatorName = "";
        if(!bundle.isEmpty()){
            this.initialScreen = bundle.getString(ReactBasicActivity.INITIALSCREEN);
            this.titleString = bundle.getString(ReactBasicActivity.TITLE);
            this.coordinatorName = bundle.getString(ReactBasicActivity.COORDINATOR);
        }
        return bundle;
    }

    /**
     * Both request codes take the result URI when one is present and otherwise fall back to the
     * NavModule.uri already stored. They then resolve it to a file path, recompress the image and
     * pass {"imageUrlStr": path} to NavModule.callback with null as the first argument. Code 10
     * also rejects small files and deletes the source after decoding; code 11 keeps the source.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: result"+resultCode);
        switch (requestCode) {
            case 10:
                if (data != null) {
                    if (data.getData() != null) {
                        NavModule.uri = data.getData();
                    }
                }
                Log.i("onActivityResult", String.valueOf(NavModule.uri));
                if (NavModule.uri != null) {
                    JSONObject imgUrls = new JSONObject();
                    try {
                        String realPath = FilePathResolver.getPath(this, NavModule.uri);
                        File file = new File(realPath);
                        // A file under 1024 bytes, for example a 0-byte file, answers "noFile" and
                        // skips compression and deletion.
                        if(file.length()<1024){
                            if (NavModule.callback != null)
                                NavModule.callback.invoke(null,"noFile");
                            return;
                        }
                        imgUrls.put("imageUrlStr",getCompressImage(realPath,true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (NavModule.callback != null)
                        NavModule.callback.invoke(null, imgUrls.toString());
                }
                break;
            case 11:
                if (data != null) {
                    if (data.getData() != null) {
                        NavModule.uri = data.getData();
                    }
                }
                if (NavModule.uri != null) {
                    JSONObject imgUrl = new JSONObject();
                    try {
                        String realPath = FilePathResolver.getPath(this, NavModule.uri);
                        imgUrl.put("imageUrlStr",getCompressImage(realPath,false));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (NavModule.callback != null)
                        NavModule.callback.invoke(null, imgUrl.toString());
                }
                break;
            default:
                break;
        }
        // Runs for every request code once the cases above are done.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the image at full size, deletes the source if asked, then passes the bitmap to
     * PicUtils.compressImage with a new .jpg path built from externalPath and the current time in
     * milliseconds, and returns whatever that call returns.
     */
    private String getCompressImage(String realPath,boolean isDelete){
        Bitmap bitmap = BitmapFactory.decodeFile(realPath, getBitmapOption(1));
        // The delete comes after the decode, so the pixels are already in memory; a file that
        // does not decode is kept.
        if(isDelete && bitmap != null) {
            File fbase = new File(realPath);
            if (fbase.exists()) {
                fbase.delete();
            }
        }
        return PicUtils.compressImage(bitmap,externalPath+ new Date().getTime() + ".jpg");
    }

    /**
     * Runs a GC before the decode allocates memory; an inSampleSize of 1, the only value passed
     * here, decodes every pixel.
     */
    private BitmapFactory.Options getBitmapOption(int inSampleSize) {
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return options;
    }
    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy on every destroy, whether it comes from finishJudge,
        // handlePageStack or the system.
        ReactUtils.pop();
        super.onDestroy();
    }

    /**
     * Posts the change to the UI thread, so it may be called from any thread; it toggles only the
     * right text, not the image.
     */
    public void enabledRightBtn(final boolean flag){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigatorTitle.setRightTextVisible(flag ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * True only when both calendar read and calendar write are granted.
     */
    public boolean checkCalendarAuth(){
        boolean readAuth = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        boolean writeAuth = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        return readAuth && writeAuth;
    }

    /**
     * True only when both camera and external-storage read are granted.
     */
    public boolean checkCameraAuth(){
        boolean cameraAuth = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED;
        boolean readExtral = ActivityCompat.checkSelfPermission(this
                ,Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED;
        return cameraAuth && readExtral;
    }
}
