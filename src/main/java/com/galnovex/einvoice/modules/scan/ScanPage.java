/*
 * Shows a QR-code camera scanner once the camera permission is granted, then routes whatever text
 * it decodes. onCreate and the permission callback both run initScan, which builds the layout and
 * capture fragment and then has handleExtras apply the caller's type and title. The scan callback
 * tests the text against a fixed chain of checks and stops at the first match. Depending on the
 * match, it returns the text to the caller, opens a React screen through generateBundle, fills an
 * invoice card after analyzeResult parses and checksums the code, opens a URL, or just closes. The
 * type field is shared: handleExtras sets it and the callback reads it, then overwrites it with
 * the screen to open.
 */
package com.galnovex.einvoice.modules.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.entity.Invoicecard;
import com.galnovex.einvoice.modules.invoicecard.InvoiceCardEditActivity;
import com.galnovex.einvoice.modules.react.ReactBasicActivity;
import com.galnovex.einvoice.modules.react.ReactNativeProps;
import com.galnovex.einvoice.utils.CRCUtils;
import com.galnovex.einvoice.utils.ReactUtils;
import com.galnovex.einvoice.utils.ToastUtils;
import com.galnovex.einvoice.utils.ValidateUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫描页
 */
public class ScanPage extends AppCompatActivity{
    /**
     * Extra key whose value, stored in type, decides whether the manual button shows and whether a
     * scan is handed straight back to the caller.
     */
    public static final String PYJ_NATIVE_SCANCAMEFROMTYPE = "PYJ_Native_ScanCameFromType";
    public static final String TITLE = "title";

    private NavigatorTitle navigatorTitle;
    /**
     * Null when the activity was started without extras; otherwise "" when the key is absent,
     * which matches no special case.
     */
    private String type;
    private Button scanBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScan();
    }
    /**
     * Nothing is laid out until the permission is held, so after a request the screen stays empty
     * until onRequestPermissionsResult either finishes or calls this again.
     */
    private void initScan() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
        }else {
            setContentView(R.layout.activity_my_qd_page);

            CaptureFragment captureFragment = new CaptureFragment();
            // The fragment gets its own scan layout before it is attached.
            CodeUtils.setFragmentArgs(captureFragment, R.layout.my_scanpage);
            captureFragment.setAnalyzeCallback(analyzeCallback);
            scanBtn = (Button) findViewById(R.id.btn_scan_page_manualrecount);
            // Hidden by default; handleExtras reveals it only for the InvoiceCheck type.
            scanBtn.setVisibility(View.GONE);
            // commitAllowingStateLoss lets the attach go through even if state was already saved,
            // as can happen when this reruns from the permission callback.
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commitAllowingStateLoss();
            navigatorTitle = ((NavigatorTitle)findViewById(R.id.nt_navigator_title));
            navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanPage.this.finish();
                }
            });
            // Has to come after the findViewById calls because it uses scanBtn and navigatorTitle.
            handleExtras();
        }
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // 1 is the request code used in initScan. A cancelled request gives no results and counts
        // as denied.
        if (requestCode == 1) {
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastUtils.showToast("请打开相机权限");
                finish();
            }else {
                initScan();
            }
        }
    }


    /**
     * 处理打开方式
     */
    private void handleExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString(PYJ_NATIVE_SCANCAMEFROMTYPE, "");
            if ("InvoiceCheck".equals(type)) {
                scanBtn.setVisibility(View.VISIBLE);
            }
            // Falls back to the 扫一扫 title when the caller passes none.
            String title = bundle.getString(TITLE, "扫一扫");
            navigatorTitle.setTitle(title);
        }
    }

    public void back(View view) {
        finish();
    }
    /**
     * Opens the InvoiceCheck React screen directly, records it with ReactUtils.push first, and
     * finishes so back does not return to the scanner.
     */
    public void manual(View view) {
        // 发票查验
        ReactNativeProps props = new ReactNativeProps("InvoiceCheck","InvoiceCheck","发票查验", null);
        Intent intent = ReactUtils.createIntent(ScanPage.this, props);
        ReactUtils.push("InvoiceCheck");
        startActivity(intent);
        finish();
    }

    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            Intent intent = new Intent(ScanPage.this, ReactBasicActivity.class);
            String title = "";
            // For a wallet_scan caller every other rule is skipped and the raw text is returned
            // under "result" with result code 1.
            if (type != null && "wallet_scan".equals(type)) {
                Intent rs = new Intent();
                rs.putExtra("result", result);
                setResult(1, rs);
                finish();
                return;
            } else if(result.contains("mobileinvoice/i")){
                type = "ScanInvoice";
                title = "扫码开票";
            } else if (result.contains(",")) {
                type = "InvoiceCheck";
                title = "发票查验";

            } else if (result.contains("employeeJoin")) {
                type = "ScanAddCorp";
                title = "员工邀请";
            } else if (result.contains("?")
                    && result.contains("boxid")
                    && result.contains("printer")) {
                // ?boxid=8&printer=1
                // ?boxid=8&printer=
                // ?boxid=8&printer
                // ?boxid&printer=8
                String[] vk = result.substring(result.indexOf("?")).split("=");
                // "?boxid=8&printer=1" splits into three pieces and "?boxid=8&printer=" into two
                // (trailing empties drop), so both print; "?boxid&printer" has no "=" and gives
                // one piece, so it closes.
                if (vk != null && vk.length >= 2 && vk[0] != "") {
                    type = "InvPrintList";
                    title = "扫码打印";
                } else {
                    finish();
                    return;
                }
            }else if (result.startsWith("$") && result.endsWith("$")) {
                //发票抬头天下发票二维码
                HashMap<String, String> infoMap = analyzeResult(result);
                // analyzeResult returns null when the checksum does not match.
                if (infoMap == null) {
                    ToastUtils.showToast("二维码校验失败");
                    finish();
                    return;
                }
                Intent editIntent = new Intent(ScanPage.this, InvoiceCardEditActivity.class);
                Bundle bundle = new Bundle();
                Invoicecard invoicecard = new Invoicecard();
                invoicecard.setCorpName(infoMap.get("name"));
                invoicecard.setTaxPayerNo(infoMap.get("taxNumber"));
                invoicecard.setPhone(infoMap.get("phoneNumber"));
                invoicecard.setAddress(infoMap.get("address"));
                invoicecard.setBankname(infoMap.get("bankName"));
                invoicecard.setBankAccount(infoMap.get("bankAccount"));
                bundle.putSerializable("invoicecard", invoicecard);
                // The editor gets the prefilled card together with "Y" under isAdd.
                bundle.putString("isAdd", "Y");
                editIntent.putExtras(bundle);
                startActivity(editIntent);
                finish();
                return;
            }else if (ValidateUtils.isURL(result)) {
                Intent openIntent = new Intent();
                Uri content_url = Uri.parse(result);
                openIntent.setData(content_url);
                openIntent.setAction(Intent.ACTION_VIEW);
                startActivity(openIntent);
                finish();
                return;
            } else {
                finish();
                return;
            }
            // Only the ScanInvoice, InvoiceCheck, ScanAddCorp and InvPrintList branches get here,
            // and type now names the React screen to start on.
            String initialScreen = type;
            Bundle bundle = generateBundle(initialScreen, result, title);
            ReactUtils.push(initialScreen);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }

        @Override
        public void onAnalyzeFailed() {
            Intent rs = new Intent();
            ToastUtils.showToast("扫描错误！");
            // A failed decode reports RESULT_OK with an empty intent, unlike the wallet_scan
            // success, which uses code 1.
            setResult(RESULT_OK, rs);
            finish();
        }
    };

    /**
     * 生成react传参
     *
     * @param initialScreen
     * @param scanResult
     * @param title
     * @return
     */
    private Bundle generateBundle(String initialScreen, String scanResult, String title) {
        // The coordinator is always InvoiceCheck, and the raw scan text travels nested as
        // screenProps.scanResult.
        Bundle all = new Bundle();
        all.putString("coordinator", "InvoiceCheck");
        Bundle receiver = new Bundle();
        receiver.putString("scanResult", scanResult);
        all.putString("initialScreen", initialScreen);
        all.putString("title", title);
        all.putBundle("screenProps", receiver);
        return all;
    }

    /**
     * Returns null on a checksum mismatch; otherwise returns all six keys, with "" for any part
     * that could not be split out.
     */
    private HashMap<String, String> analyzeResult(String result){
        HashMap<String, String> infoMap = new HashMap<>();

        //解析
        String resultFirst = CRCUtils.Base64Decode(result.substring(3, result.length() - 1));

        //UTF-8转UTF-16
        String result16 = CRCUtils.Utf8to16(resultFirst);
        // The checksum is whatever follows the last "</>", and enStr keeps that delimiter, so the
        // CRC is computed over it too.
        int crcIndex = result16.lastIndexOf("</>") +3;
        //获取CRC
        String crcStr = result16.substring(crcIndex).toLowerCase();
        String enStr = result16.substring(0, crcIndex);

        if (!crcStr.equals(CRCUtils.getCRC16(enStr))) {
            return null;
        }

        // The -1 limit keeps empty trailing fields, and at least four fields are required: name,
        // tax number, address plus phone, and bank plus account.
        String[] strArr = enStr.split("</>", -1);
        String name = strArr[0];
        String taxNumber = strArr[1];
        String phoneNumber = "";
        String address = "";
        String bankName = "";
        String bankAccount = "";
        String addressAndPhone = strArr[2];
        String bankNameAndAccount = strArr[3];
        // When a space is present, only the first two space-separated pieces are used as address
        // and phone.
        String[] arr = addressAndPhone.split(" ");
        if (arr.length > 1) {
            address = arr[0];
            phoneNumber = arr[1];
        } else {
            // With no space, the first run of seven or more digits (optionally preceded by a
            // digits-and-dash prefix such as "010-") is taken as the phone, and address is the
            // text minus that many trailing characters: "MainSt010-12345678" gives phone
            // "010-12345678" and address "MainSt".
            Matcher matcher = Pattern.compile("\\d{7,}|(\\d{3,}-)?\\d{7,}").matcher(addressAndPhone);
            if (matcher.find()) {
                phoneNumber = matcher.group(0);
                address = addressAndPhone.substring(0, addressAndPhone.length() - phoneNumber.length());
            }
        }
        String[] bankArr = bankNameAndAccount.split(" ");
        if (bankArr.length > 1) {
            bankName = bankArr[0];
            bankAccount = bankArr[1];
        } else {
            // The first run of up to 31 digits becomes the account and the rest the bank name:
            // "Bank6222020000" gives "6222020000" and "Bank".
            Matcher matcher = Pattern.compile("\\d{1,31}").matcher(bankNameAndAccount);
            if (matcher.find()) {
                bankAccount = matcher.group(0);
                bankName = bankNameAndAccount.substring(0, bankNameAndAccount.length() - bankAccount.length());
            }
        }
        infoMap.put("name", name);
        infoMap.put("taxNumber", taxNumber);
        infoMap.put("phoneNumber", phoneNumber);
        infoMap.put("address", address);
        infoMap.put("bankName", bankName);
        infoMap.put("bankAccount", bankAccount);
        return infoMap;
    }
}
