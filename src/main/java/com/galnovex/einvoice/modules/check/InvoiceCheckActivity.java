/*
 * Lets the user check an invoice either by scanning its QR code or by photographing it for OCR,
 * then hands the result to a React Native "InvoiceCheck" screen. The tab buttons swap a scan
 * fragment or a photo fragment into one frame, and `checkTypeTab` records which tab is live so
 * that repeated taps are ignored. In photo mode, taking the picture freezes it. Submitting crops
 * the frame, Base64-encodes it as JPEG and posts it with the login token on a worker task. The
 * reply is routed back through the thread manager's handler to either launch the React screen or
 * show the error panel.
 */
package com.galnovex.einvoice.modules.check;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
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
import com.galnovex.einvoice.utils.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class InvoiceCheckActivity extends AppCompatActivity implements View.OnClickListener, CodeUtils.AnalyzeCallback{

    private static final String TAG = "InvoiceCheckActivity";
    private NavigatorTitle navigatorTitle;

    private Button scanCodeBtn;
    /**
     * Three scan buttons, one per panel layout, all route to the same `scanCodeBtn()`.
     */
    private Button scanCodeBtn_;
    private Button scanCodeBtn__;

    private Button capturePhotoBtn;
    private Button takePhotoBtn;
    private Button reTakePhotoBtn;
    private Button reTakePhotoBtn_;
    private Button submitPhotoBtn;

    /**
     * Panels toggled by the four page-state methods so that, except for the error mask, one is
     * visible at a time.
     */
    private LinearLayout pageTabChoiceState;
    private LinearLayout pageNormalState;
    private LinearLayout pageLoadingState;
    private LinearLayout pageErrorState;

    private LinearLayout pageErrorMask;

    /**
     * Current tab; null means no tab is locked in, which lets the next tab method rebuild its
     * fragment.
     */
    private CheckTypeTab checkTypeTab = null;
    /**
     * Set only by `capturePhotoBtn()`; the take, clip and submit steps all read it.
     */
    private CaptureCheckFragment captureCheckFragment = null;
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();

    private TextView errMsg;
    /**
     * Supplies the on-screen frame rectangle that `clipImage()` scales onto the captured picture.
     */
    private CameraManager mCameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_invoice_check);

        mCameraManager = CameraManager.getInstance();
        initUI();
        initEvent();
        // The screen opens in scan mode; `checkTypeTab` is still null here, so the guard in
        // `scanCodeBtn()` lets it run.
        scanCodeBtn();
    }

    private void initUI() {
        navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_general_title);
        errMsg = (TextView) findViewById(R.id.errMsg);

        scanCodeBtn = (Button) this.findViewById(R.id.scanCodeBtn);
        scanCodeBtn_ = (Button) this.findViewById(R.id.scanCodeBtn_);
        scanCodeBtn__ = (Button) this.findViewById(R.id.scanCodeBtn__);

        capturePhotoBtn = (Button) this.findViewById(R.id.capturePhotoBtn);
        takePhotoBtn = (Button) this.findViewById(R.id.takePhotoBtn);
        reTakePhotoBtn = (Button) this.findViewById(R.id.reTakePhotoBtn);
        reTakePhotoBtn_ = (Button) this.findViewById(R.id.reTakePhotoBtn_);
        submitPhotoBtn = (Button) this.findViewById(R.id.submitPhotoBtn);

        pageTabChoiceState = (LinearLayout) this.findViewById(R.id.pageTabChoiceState);
        pageNormalState = (LinearLayout) this.findViewById(R.id.pageNormalState);
        pageLoadingState = (LinearLayout) this.findViewById(R.id.pageLoadingState);
        pageErrorState = (LinearLayout) findViewById(R.id.pageErrorState);

        pageErrorMask = (LinearLayout) findViewById(R.id.pageErrorMask);

    }


    private void initEvent() {
        scanCodeBtn.setOnClickListener(this);
        scanCodeBtn_.setOnClickListener(this);
        scanCodeBtn__.setOnClickListener(this);
        capturePhotoBtn.setOnClickListener(this);
        takePhotoBtn.setOnClickListener(this);
        reTakePhotoBtn.setOnClickListener(this);
        reTakePhotoBtn_.setOnClickListener(this);
        submitPhotoBtn.setOnClickListener(this);
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; the duplicate scan and retake buttons share one handler each.
        switch (view.getId()) {
            case R.id.scanCodeBtn:
                scanCodeBtn();
                break;

            case R.id.scanCodeBtn_:
                scanCodeBtn();
                break;

            case R.id.scanCodeBtn__:
                scanCodeBtn();
                break;

            case R.id.capturePhotoBtn:
                capturePhotoBtn();
                break;

            case R.id.takePhotoBtn:
                takePhotoBtn();
                break;

            case R.id.reTakePhotoBtn:
                reTakePhotoBtn();
                break;

            case R.id.reTakePhotoBtn_:
                reTakePhotoBtn();
                break;

            case R.id.submitPhotoBtn:
                submitPhotoBtn();
                break;
        }
    }

    private void pageTabChoiceState () {
        pageTabChoiceState.setVisibility(View.VISIBLE);
        pageNormalState.setVisibility(View.GONE);
        pageLoadingState.setVisibility(View.GONE);
        pageErrorMask.setVisibility(View.GONE);
        pageErrorState.setVisibility(View.GONE);
    }

    private void pageNormalState () {
        pageNormalState.setVisibility(View.VISIBLE);
        pageTabChoiceState.setVisibility(View.GONE);
        pageLoadingState.setVisibility(View.GONE);
        pageErrorMask.setVisibility(View.GONE);
        pageErrorState.setVisibility(View.GONE);
    }

    private void pageLoadingState () {
        pageLoadingState.setVisibility(View.VISIBLE);
        pageTabChoiceState.setVisibility(View.GONE);
        pageNormalState.setVisibility(View.GONE);
        pageErrorMask.setVisibility(View.GONE);
        pageErrorState.setVisibility(View.GONE);
    }

    /**
     * Unlike the other states, the error state shows two views: the mask and the message panel.
     */
    private void pageErrorState () {
        pageNormalState.setVisibility(View.GONE);
        pageTabChoiceState.setVisibility(View.GONE);
        pageLoadingState.setVisibility(View.GONE);
        pageErrorMask.setVisibility(View.VISIBLE);
        pageErrorState.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to QR-scan mode and swaps the scanning library's `CaptureFragment` into the frame,
     * with this activity as its result callback.
     */
    private void scanCodeBtn () {
        Drawable bgDrawable= getResources().getDrawable(R.drawable.grey_deep_bg_4corner);
        // Tabs are compared by their code string, so a tap on the already active tab does nothing,
        // and the fragment is not rebuilt.
        if (checkTypeTab != null && checkTypeTab.getValue().equals(CheckTypeTab.ScanCode.getValue())) {
            return;
        }
        checkTypeTab = CheckTypeTab.ScanCode;
        pageTabChoiceState();
        scanCodeBtn.setBackground(bgDrawable);
        capturePhotoBtn.setBackground(null);
        capturePhotoBtn.setVisibility(View.VISIBLE);
        takePhotoBtn.setVisibility(View.GONE);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                CaptureFragment captureFragment = new CaptureFragment();
                // 为二维码扫描界面设置定制化界面
                CodeUtils.setFragmentArgs(captureFragment, R.layout.my_scanpage);

                captureFragment.setAnalyzeCallback(InvoiceCheckActivity.this);

                getSupportFragmentManager().beginTransaction().replace(R.id.checkTypeFrame, captureFragment).commit();
            }
        };
        // The fragment transaction is handed to the thread manager instead of being run inline
        // here.
        myThreadManager.startTask(r);
    }

    /**
     * Switches to photo mode: the capture tab button is hidden and the shutter button shown, and a
     * fresh `CaptureCheckFragment` replaces whatever is in the frame.
     */
    private void capturePhotoBtn () {
        Drawable bgDrawable= getResources().getDrawable(R.drawable.grey_deep_bg_4corner);
        if (checkTypeTab != null && checkTypeTab.getValue().equals(CheckTypeTab.CapturePhoto.getValue())) {
            return;
        }
        checkTypeTab = CheckTypeTab.CapturePhoto;
        pageTabChoiceState();
        capturePhotoBtn.setBackground(null);
        scanCodeBtn.setBackground(null);
        capturePhotoBtn.setVisibility(View.GONE);
        takePhotoBtn.setVisibility(View.VISIBLE);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                captureCheckFragment = new CaptureCheckFragment();
                // The commit is allowed after state loss, since `toCheck()` calls this method
                // right before starting another activity.
                getSupportFragmentManager().beginTransaction().replace(R.id.checkTypeFrame, captureCheckFragment).commitAllowingStateLoss();
            }
        };
        // On the UI thread, where takePhotoBtn reads captureCheckFragment.
        runOnUiThread(r);
    }

    /**
     * Freezes the photo and shows the normal panel with its retake and submit buttons.
     */
    private void takePhotoBtn () {
        if (captureCheckFragment == null) return;
        captureCheckFragment.capturePhoto();
        // Clearing the tab lets a later `capturePhotoBtn()` (retake, or the reset in `toCheck()`)
        // pass its guard and recreate the fragment.
        checkTypeTab = null;
        captureCheckFragment.hideTips();
        pageNormalState();
    }

    private void reTakePhotoBtn () {
        capturePhotoBtn();
    }

    /**
     * Maps the camera manager's on-screen frame onto the picture's pixel grid and crops it. The
     * view height is the screen height less 60 dp. For example, a 2160-wide picture on a 1080-wide
     * screen gives `wScale` 2, so a frame at left 100 and width 600 becomes a crop at x 200, width
     * 1200. Height is scaled the same way, on its own factor.
     */
    private Bitmap clipImage() {
        Rect rect = mCameraManager.getCenterRect();
        Bitmap bitmap = captureCheckFragment.outPutImage();

        // 图片尺寸与预览区域尺寸不同，需要进行比例缩放
        float picWidth = bitmap.getWidth();
        float picHeight = bitmap.getHeight();

        int viewW = (int) (ScreenUtils.getScreenMetrics().x + 0.5f);
        int viewH = ScreenUtils.getScreenMetrics().y - ScreenUtils.dip2px(60.0f);

        float wScale = (picWidth / viewW);
        float hScale = (picHeight / viewH);


        int clipWidth = (int) (rect.width() * wScale);
        int clipHeight = (int) (rect.height() * hScale);

        // `createBitmap` with an offset and a size returns a new bitmap holding just the scaled
        // frame region.
        bitmap = Bitmap.createBitmap(bitmap, (int) (rect.left * wScale), (int) (rect.top * hScale), clipWidth, clipHeight);
        return bitmap;
    }

    /**
     * Crops the frozen picture, shows the loading panel and, on a worker task, sends the crop for
     * OCR.
     */
    private void submitPhotoBtn () {
        // Until the picture is decoded there is nothing to submit.
        if (captureCheckFragment.outPutImage() == null) return;
        // The crop is made here, before the task starts, so the Runnable captures a fixed bitmap.
        final Bitmap bitmap = clipImage();
        pageLoadingState();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // The session token is appended as a query parameter, so the request needs a
                    // prior login.
                    String url = "https://einvoice.example".concat("/piaoeda-web/mobile/ocr/recognise?token=").concat(SaveLoginInfo.getToken());
                    JSONObject body = new JSONObject();
                    // The body is a single JSON field, "file", holding the Base64 JPEG from
                    // `convertIconToString()`.
                    body.put("file", convertIconToString(bitmap));
                    final CommonResponse response = CommonResponse.getCommonResponse(HttpUtils.doPostJson(url, body.toString()));
                    // Only the reply code "0000" counts as success. Any other code shows the
                    // server's message on the error panel.
                    if ("0000".equals(response.getCode())) {
                        final HandleMessageCallBack callBack = new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {
                                toCheck(response.getDatas().toString(), bitmap);
                            }
                        };

                        // View work and the activity launch are posted through the thread
                        // manager's handler rather than done inside this task.
                        myThreadManager.messageToHandler(callBack);
                    } else {
                        Log.d(TAG, "失败:" + response.getMsg());
                        final HandleMessageCallBack callBack = new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {
                                errMsg.setText(response.getMsg());
                                pageErrorState();
                            }
                        };

                        myThreadManager.messageToHandler(callBack);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // No usable reply (network or reply failure): the error panel, as for a refusal.
                    myThreadManager.messageToHandler(new HandleMessageCallBack() {
                        @Override
                        public void handleMessage() {
                            errMsg.setText("网络错误!");
                            pageErrorState();
                        }
                    });
                }
            }
        };

        myThreadManager.startTask(r);
    }

    /**
     * Writes the cropped bitmap to a temp file and opens the React screen with the OCR data and
     * the file path. Before leaving, it resets this screen to a fresh photo tab, so coming back
     * starts a new capture.
     */
    private void toCheck (String result, Bitmap bitmap) {
        Bundle bundle = new Bundle();
        File file = saveTempFile(bitmap);
        String filePath = file.getAbsolutePath();
        bundle.putString("ocrResult", result);
        bundle.putString("file",filePath);

        ReactNativeProps props = new ReactNativeProps("InvoiceCheck", "InvoiceCheck", "发票查验",bundle);
        Intent intent = ReactUtils.createIntent(this, props);
        ReactUtils.push("InvoiceCheck");
        // `checkTypeTab` was cleared by `takePhotoBtn()`, so this call rebuilds the camera
        // fragment rather than returning early.
        capturePhotoBtn();
        startActivity(intent);
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, then as Base64 with DEFAULT flags, which break
     * lines in the output. Returns null if the stream throws `IOException`.
     */
    public String convertIconToString(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = null;
        String icon = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            baos.flush();
            baos.close();

            byte[] bitmapBytes = baos.toByteArray();
            icon = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Compresses the bitmap as JPEG into a new temp file. The file is returned even if writing
     * threw and was only logged.
     */
    public File saveTempFile(Bitmap bitmap) {
        File file = FilePathResolver.createTempFile();
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        }catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Called by the scanning library with the decoded text. Text containing a comma is forwarded
     * as "scanResult" to the React check screen, and this activity finishes. Other text shows a
     * toast and leaves scanning open.
     */
    @Override
    public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
        if (result.contains(",")) {
            Bundle bundle = new Bundle();
            bundle.putString("scanResult", result);

            ReactNativeProps props = new ReactNativeProps("InvoiceCheck", "InvoiceCheck", "发票查验",bundle);
            Intent intent = ReactUtils.createIntent(this, props);
            ReactUtils.push("InvoiceCheck");
            startActivity(intent);
            finish();
        } else {
            ToastUtils.showToast("请扫描正确二维码");
        }
    }

    @Override
    public void onAnalyzeFailed() {
        ToastUtils.showToast("扫描错误！");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The two check modes. `value` ("01" or "02") is what the tab guards compare; `name` is a
     * label.
     */
    enum CheckTypeTab {
        ScanCode("扫码查验", "01"),
        CapturePhoto("OCR", "02");

        private String name;
        private String value;

        CheckTypeTab(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
