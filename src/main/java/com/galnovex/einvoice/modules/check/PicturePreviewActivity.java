/*
 * Shows a camera frame passed in through setImage, lets the user crop the part inside the
 * on-screen frame and send it to an OCR service, then opens the invoice check screen with the
 * result. setImage must be called before the activity starts. onCreate then finds the views, wires
 * the clicks and decodes the frame into picBitmap. Submitting crops picBitmap on the UI thread,
 * switches to the loading panel and runs the upload through MyThreadManager.startTask. The outcome
 * comes back through messageToHandler: success goes to toCheck, and any other code or exception
 * shows the error panel. Exactly one of the normal, loading and error panels is visible at a time.
 */
package com.galnovex.einvoice.modules.check;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.otaliastudios.cameraview.CameraUtils;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.modules.react.ReactNativeProps;
import com.galnovex.einvoice.response.CommonResponse;
import com.galnovex.einvoice.utils.FilePathResolver;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ReactUtils;
import com.galnovex.einvoice.utils.ScreenUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class PicturePreviewActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "PicturePreviewActivity";
    /**
     * Held only weakly. If the frame is collected before showImage reads it, the activity finishes
     * at once instead of showing anything.
     */
    private static WeakReference<byte[]> image;//传递数据
    private NavigatorTitle navigatorTitle;
    private AutoScannerView autoScannerView = null;
    private ImageView imageView = null;
    /**
     * Stays null until the decode callback in showImage fires. submitPhotoBtn ignores taps until
     * then.
     */
    private Bitmap picBitmap = null;//获取拍照图片
    private CameraManager mCameraManager = null;
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();

    private Button scanCodeBtn;//扫二维码按钮
    private Button scanCodeBtn_;//扫二维码按钮(OCR识别失败)
    private Button reTakePhotoBtn;//重拍按钮
    private Button reTakePhotoBtn_;//重拍按钮(OCR识别失败)
    private Button submitPhotoBtn;//提交按钮(提交给OCR识别)

    private LinearLayout pageNormalState;//正常页面
    private LinearLayout pageLoadingState;//正在识别
    private LinearLayout pageErrorState;//识别失败
    private LinearLayout pageErrorMask;//遮罩

    /**
     * A null frame clears the reference. A non-null one is wrapped, so the caller's array itself
     * is what gets decoded.
     */
    public static void setImage(@Nullable byte[] frame) {
        PicturePreviewActivity.image = frame == null ? null : new WeakReference<>(frame);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);

        mCameraManager = CameraManager.getInstance();

        //初始化所有UI
        initUI();

        //初始化所有事件
        initEvent();

        //显示图片
        showImage();
    }

    /**
     * 初始化所有UI
     */
    private void initUI() {
        // 标题栏
        navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_general_title);
        // 中间显示拍摄的图片
        imageView = (ImageView) findViewById(R.id.image);
        // 切图的框框
        autoScannerView = (AutoScannerView) findViewById(R.id.autoScannerView);
        // Shares the CameraManager instance that clipImage later reads the crop rectangle from.
        autoScannerView.setCameraManager(mCameraManager);

        // 扫码按钮
        scanCodeBtn = findViewById(R.id.scanCodeBtn);
        // 扫码按钮（OCR识别失败的时候）
        scanCodeBtn_ = findViewById(R.id.scanCodeBtn_);
        // 重新拍摄按钮
        reTakePhotoBtn = findViewById(R.id.reTakePhotoBtn);
        // 重新拍摄按钮（OCR识别失败的时候）
        reTakePhotoBtn_ = findViewById(R.id.reTakePhotoBtn_);
        // 提交照片按钮
        submitPhotoBtn = findViewById(R.id.submitPhotoBtn);

        // 页面正常状态
        pageNormalState = findViewById(R.id.pageNormalState);
        // 页面正在识别状态
        pageLoadingState = findViewById(R.id.pageLoadingState);
        // 页面识别失败状态
        pageErrorState = findViewById(R.id.pageErrorState);
        // 页面遮罩
        pageErrorMask = findViewById(R.id.pageErrorMask);
    }

    /**
     * 初始化所有事件
     */
    private void initEvent() {
        // 扫码按钮
        scanCodeBtn.setOnClickListener(this);
        // 扫码按钮(OCR识别失败)
        scanCodeBtn_.setOnClickListener(this);
        // 重拍按钮
        reTakePhotoBtn.setOnClickListener(this);
        // 重拍按钮(OCR识别失败)
        reTakePhotoBtn_.setOnClickListener(this);
        // 提交拍摄的照片
        submitPhotoBtn.setOnClickListener(this);
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回按钮直接关闭当前页面
                finish();
            }
        });
    }

    /**
     * Each pair of buttons (normal panel and error panel) goes to the same handler, so both panels
     * behave alike. Clicks on any other view fall through the switch and do nothing.
     */
    @Override
    public void onClick(View view) {
        /*
            扫码按钮、OCR识别失败时的扫码按钮：关闭当前页面回到上一界面
            重拍按钮、OCR识别失败时的重拍按钮：关闭当前页面回到上一界面
            提交按钮：切图、转换成base64提交给后台识别
         */
        switch (view.getId()) {
            // 扫码
            case R.id.scanCodeBtn:
                scanCodeBtn();
                break;
            case R.id.scanCodeBtn_:
                scanCodeBtn();
                break;
            // 重新拍摄
            case R.id.reTakePhotoBtn:
                reTakePhotoBtn();
                break;
            case R.id.reTakePhotoBtn_:
                reTakePhotoBtn();
                break;
            // 提交图片，OCR识别
            case R.id.submitPhotoBtn:
                submitPhotoBtn();
                break;
        }
    }

    /**
     * 点击扫码按钮，关闭当前界面返回上一个界面
     */
    private void scanCodeBtn() {
        // Nothing is returned to the previous screen; closing this one is the whole action.
        finish();
    }

    /**
     * 点击重新拍摄，关闭当前界面返回上一个界面
     */
    private void reTakePhotoBtn() {
        finish();
    }

    /**
     * 切图：按取景框在屏幕上的位置换算到图片坐标
     */
    private Bitmap clipImage() {
        // Maps the crop rectangle from screen pixels to bitmap pixels. The X scale is bitmap width
        // over screen width. The Y scale is bitmap height over screen height minus 60dp. Example:
        // a 2160x3000 bitmap on a 1080x1920 screen where 60dp is 180px gives scaleX 2.0 and scaleY
        // ≈1.724. A rect at left 100, top 200, 880x500 then becomes x=200, y=344, 1760x862. The
        // mapped rectangle must fit inside the bitmap, or Bitmap.createBitmap throws
        // IllegalArgumentException.
        Rect mCropRect = mCameraManager.getCenterRect();
        // Zero offsets mean the picture's top-left corner is taken to be the screen's top-left
        // corner.
        float mPicLeft = 0;
        float mPicTop = 0;
        float mScaleX = ((float) picBitmap.getWidth() - 0) / (int) (ScreenUtils.getScreenMetrics().x + 0.5f);
        float mScaleY = ((float) picBitmap.getHeight() - 0) / (ScreenUtils.getScreenMetrics().y - ScreenUtils.dip2px(60));

        // The casts truncate toward zero, so edges can lose up to one pixel.
        int width = (int) ((float) mCropRect.width() * mScaleX);
        int height = (int) ((float) mCropRect.height() * mScaleY);
        int x = (int) ((float) mCropRect.left * mScaleX + mPicLeft);
        int y = (int) ((float) mCropRect.top * mScaleY + mPicTop);
        return Bitmap.createBitmap(picBitmap, x, y, width, height);
    }

    /**
     * 页面正常状态
     */
    private void pageNormalState() {
        // The error mask is shown only together with the error panel. Each state method sets all
        // four views, so calling them in any order leaves one consistent state.
        pageNormalState.setVisibility(View.VISIBLE);
        pageLoadingState.setVisibility(View.GONE);
        pageErrorMask.setVisibility(View.GONE);
        pageErrorState.setVisibility(View.GONE);
    }

    /**
     * 页面正在加载
     */
    private void pageLoadingState() {
        pageLoadingState.setVisibility(View.VISIBLE);
        pageNormalState.setVisibility(View.GONE);
        pageErrorMask.setVisibility(View.GONE);
        pageErrorState.setVisibility(View.GONE);
    }

    /**
     * 页面识别失败
     */
    private void pageErrorState() {
        // The mask is shown together with the error panel; the other two panels are hidden.
        pageNormalState.setVisibility(View.GONE);
        pageLoadingState.setVisibility(View.GONE);
        pageErrorMask.setVisibility(View.VISIBLE);
        pageErrorState.setVisibility(View.VISIBLE);
    }

    /**
     * 切图，并提交给OCR识别
     */
    private void submitPhotoBtn() {
        // Until the decode callback has set picBitmap there is nothing to crop.
        if (picBitmap == null) return;
        // The crop is made once here on the UI thread, so the background task and toCheck both use
        // the same final bitmap.
        final Bitmap croppedBitmap = clipImage();
        // 正在识别
        pageLoadingState();
        // 提交给后台 OCR 识别
        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The login token goes in the query string. The URL is built on every run, so
                    // a token changed since the last submit is picked up.
                    String urlRes = "https://api.example".concat("/piaoeda-web/mobile/ocr/recognise?token=").concat(SaveLoginInfo.getToken());

                    JSONObject param = new JSONObject();
                    // The crop is sent as a Base64 JPEG string under the "file" key. A compress
                    // failure would make this null.
                    param.put("file", convertIconToString(croppedBitmap));
                    String result = HttpUtils.doPostJson(urlRes, param.toString());
                    final CommonResponse resp = CommonResponse.getCommonResponse(result);

                    // Only the code "0000" counts as success. Any other code logs the server
                    // message and shows the error panel.
                    if ("0000".equals(resp.getCode())) {
                        HandleMessageCallBack runnable = new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {
                                // The result data is flattened to a string before it is passed to
                                // the React screen.
                                toCheck(resp.getDatas().toString(), croppedBitmap);
                            }
                        };
                        // View changes are routed through messageToHandler rather than made
                        // directly inside this task.
                        myThreadManager.messageToHandler(runnable);
                    } else {
                        Log.d(TAG, "失败:" + resp.getMsg());
                        HandleMessageCallBack runnable = new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {
                                pageErrorState();
                            }
                        };
                        myThreadManager.messageToHandler(runnable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // No usable reply (network or reply failure) shows the error state too.
                    myThreadManager.messageToHandler(new HandleMessageCallBack() {
                        @Override
                        public void handleMessage() {
                            pageErrorState();
                        }
                    });
                }
            }
        };
        // submitPhotoBtn returns right away; the loading panel stays up until a handler message
        // switches the state.
        myThreadManager.startTask(searchRunnable);
    }

    /**
     * 跳转到查验页面
     */
    private void toCheck(String ocrRes, Bitmap croppedBitMap) {
        // Switching back to the normal panel first means that returning to this activity shows the
        // buttons, not the spinner.
        pageNormalState();

        // 提交ReactNative参数
        final Bundle bundle = new Bundle();
        // saveTempFile returns the file even when writing fails. The React screen receives its
        // absolute path as "file", next to the OCR text as "ocrResult".
        final String uri = saveTempFile(croppedBitMap).getAbsolutePath();
        bundle.putString("ocrResult", ocrRes);
        bundle.putString("file", uri);
        Intent intent = ReactUtils.createIntent(PicturePreviewActivity.this, new ReactNativeProps("InvoiceCheck", "InvoiceCheck", "发票查验", bundle));
        ReactUtils.push("InvoiceCheck");
        PicturePreviewActivity.this.startActivity(intent);
    }

    /**
     * 显示照片预览
     */
    private void showImage() {
        // The frame is null when setImage was never called, was called with null, or its array has
        // been collected. In each case there is nothing to preview.
        byte[] frame = image == null ? null : image.get();
        if (frame == null) {
            finish();
            return;
        }
        // Decoding completes in the callback, which sets picBitmap and shows the image. Until it
        // runs, picBitmap stays null.
        CameraUtils.decodeBitmap(frame, 4600, 3456, new CameraUtils.BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                picBitmap = bitmap;
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * 把图片转换成字符串
     *
     * @param bitmap Bitmap
     * @return 字符串
     */
    public String convertIconToString(Bitmap bitmap) {
        // Compresses to JPEG at quality 100 in memory. Base64.DEFAULT output contains line breaks.
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
        // The result is null only if an IOException is caught.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            baos.flush();
            baos.close();
            byte[] bitmapBytes = baos.toByteArray();
            result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 保存到临时文件
     */
    public File saveTempFile(Bitmap bitmap) {
        // Writes the bitmap as a JPEG at quality 100. An IOException is only printed, and the file
        // is returned either way.
        File imageFile = FilePathResolver.createTempFile();
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(imageFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }
}
