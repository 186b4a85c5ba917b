/*
 * Tests of ScanPage's handling of camera frames. scene draws a QR code of a text (or a blank card)
 * into a PNG, scan points the stubbed camera at it through the "stubs.camera.scene" system
 * property and builds the page with optional type and title extras, and route waits for the page
 * to close and returns the intent it started. One test walks the camera permission, the result
 * returned to the wallet, the routing of scanned texts to React screens, browser or card editor,
 * the title-QR checksum, a blank frame and the manual-entry and cancel buttons. Native graphics
 * mode is used so the bitmap pixels and PNG encoding are real.
 */
package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galnovex.einvoice.entity.Invoicecard;
import com.galnovex.einvoice.modules.invoicecard.InvoiceCardEditActivity;
import com.galnovex.einvoice.modules.react.ReactBasicActivity;
import com.galnovex.einvoice.modules.scan.ScanPage;
import com.galnovex.einvoice.utils.CRCUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;


/** What ScanPage does with what the camera sees. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        Harness.freshInstall();
    }


    /** A PNG of what the camera is shown: a QR code of text, or a blank card when text is empty. */
    private static File scene(String text) throws Exception {
        int size = 300;
        // new BitMatrix(size) is a size by size matrix with no bits set, so the blank card comes
        // out all white; otherwise ZXing encodes the text at 300 by 300.
        BitMatrix m = text.isEmpty() ? new BitMatrix(size) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // A set module becomes a black pixel, an unset one white, one pixel per matrix
                // cell.
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File f = File.createTempFile("scene", ".png");
        // The PNG is removed when the JVM exits, so each call leaves a distinct temporary file
        // until then.
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Opens ScanPage as its callers do (type and title extras, or none), the camera shown text (null: nothing). */
    private ScanPage scan(String type, String title, String text) throws Exception {
        // With the property cleared the camera has no scene; scans with a null text are only used
        // to check the page's buttons and title.
        if (text == null) {
            System.clearProperty("stubs.camera.scene");
        } else {
            System.setProperty("stubs.camera.scene", scene(text).getPath());
        }
        Intent intent = new Intent(app, ScanPage.class);
        // The title extra is only put when a type is given, matching the two ways the page is
        // opened.
        if (type != null) {
            intent.putExtra(ScanPage.PYJ_NATIVE_SCANCAMEFROMTYPE, type);
            intent.putExtra(ScanPage.TITLE, title);
        }
        return Robolectric.buildActivity(ScanPage.class, intent).setup().get();
    }

    /** Scans text and returns what the page started, after it closed itself. */
    private Intent route(String text) throws Exception {
        final ScanPage page = scan(null, null, text);
        waitUntil(page::isFinishing, 5000);
        // getNextStartedActivity returns null when nothing was started, which the checksum case
        // relies on.
        return shadowOf(page).getNextStartedActivity();
    }

    /** The permission the page asked the phone for (the phone's dialog is the started activity). */
    private static String askedFor(Activity page) {
        // The permission request is taken off the started-activity queue here, so the next
        // getNextStartedActivity call on the page sees what the page starts afterwards. Only the
        // first requested permission is returned.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(page).getNextStartedActivity().getAction());
        return shadowOf(page).getLastRequestedPermission().requestedPermissions[0];
    }

    private static void assertReact(Intent intent, String screen, String title, String text) {
        assertEquals(ReactBasicActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(screen, intent.getStringExtra(ReactBasicActivity.INITIALSCREEN));
        assertEquals(title, intent.getStringExtra(ReactBasicActivity.TITLE));
        // The scanned text must arrive unchanged as "scanResult" inside the screen-props bundle.
        assertEquals(text, intent.getBundleExtra(ReactBasicActivity.SCREENPROPS).getString("scanResult"));
    }

    /** The "$01...$" invoice-title QR text: Base64 of the fields, "</>" after each, and their CRC. */
    private static String titleQr(String fields, String crc) {
        // With crc null the real CRC16 of fields is appended; a given crc replaces it, which
        // yields a mismatch. Example: titleQr("A</>", "0000") is "$01" followed by the Base64 of
        // "A</>0000", then "$".
        String text = fields + (crc == null ? CRCUtils.getCRC16(fields) : crc);
        return "$01" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "$";
    }

    @Test
    public void scannedTextIsRouted() throws Exception {
        // The camera permission comes first; refused, the page says so and closes.
        ScanPage page = scan(null, null, "https://www.example.com/");
        assertEquals(Manifest.permission.CAMERA, askedFor(page));
        // Request code 1 is passed back; a denied result must close the page and toast 请打开相机权限.
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(page.isFinishing());
        waitUntil(() -> "请打开相机权限".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // A cancelled request (no results) is a refusal too.
        ScanPage cancelled = scan(null, null, "https://www.example.com/");
        assertEquals(Manifest.permission.CAMERA, askedFor(cancelled));
        cancelled.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
        // Granted, the scanner opens and reads the frame.
        final ScanPage granted = scan(null, null, "https://www.example.com/a");
        assertEquals(Manifest.permission.CAMERA, askedFor(granted));
        // The grant is set on the shadow app before the callback, so the page's own permission
        // check succeeds when it opens the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        granted.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(granted::isFinishing, 5000);
        Intent browser = shadowOf(granted).getNextStartedActivity();
        // A plain web address is opened as ACTION_VIEW with the scanned URI.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/a"), browser.getData());

        // The wallet's scan gives the text back (result code 1); otherwise the text is routed.
        String invoice = "01,04,033001900111,12345678,100.00,20240105,12345678901234567890,";
        final ScanPage wallet = scan("wallet_scan", "扫一扫", invoice);
        waitUntil(wallet::isFinishing, 5000);
        // Opened with the wallet_scan type, the page returns the text with result code 1 instead
        // of routing it.
        assertEquals(1, shadowOf(wallet).getResultCode());
        assertEquals(invoice, shadowOf(wallet).getResultIntent().getStringExtra("result"));

        String link = "https://invoice.example/mobileinvoice/i?id=77";
        // Each scanned text chooses its React screen and title: the invoice link, the
        // comma-separated invoice line, the employee-join link and the print link.
        assertReact(route(link), "ScanInvoice", "扫码开票", link);
        assertReact(route(invoice), "InvoiceCheck", "发票查验", invoice);
        String join = "https://invoice.example/employeeJoin?corpId=9";
        assertReact(route(join), "ScanAddCorp", "员工邀请", join);
        String printer = "https://invoice.example/print?boxid=8&printer=1";
        assertReact(route(printer), "InvPrintList", "扫码打印", printer);

        // An invoice-title QR fills a new card in the editor; a wrong checksum is refused.
        String fields = "上海明远贸易有限公司</>91310115MA1KXYZW2P</>上海市浦东新区世纪大道100号 021-58881234</>招商银行上海浦东支行 121912345610001</>";
        // A valid title QR opens the card editor as a new card ("isAdd" Y). Fields are split at
        // "</>", and the third and fourth fields are split again at the space into address and
        // phone, bank name and account.
        Intent edit = route(titleQr(fields, null));
        assertEquals(InvoiceCardEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Y", edit.getStringExtra("isAdd"));
        Invoicecard card = (Invoicecard) edit.getSerializableExtra("invoicecard");
        assertEquals("上海明远贸易有限公司", card.getCorpName());
        assertEquals("91310115MA1KXYZW2P", card.getTaxPayerNo());
        assertEquals("上海市浦东新区世纪大道100号", card.getAddress());
        assertEquals("021-58881234", card.getPhone());
        assertEquals("招商银行上海浦东支行", card.getBankname());
        assertEquals("121912345610001", card.getBankAccount());
        // The editor built from that intent shows the type selector and the filled company name.
        Activity editor = Robolectric.buildActivity(InvoiceCardEditActivity.class, edit).setup().get();
        assertTrue(editor.findViewById(R.id.ll_type_selector).isShown());
        assertTrue(Harness.visibleTexts(editor.getWindow().getDecorView()).contains("上海明远贸易有限公司"));
        // A wrong checksum starts nothing and toasts 二维码校验失败.
        assertNull(route(titleQr(fields, "0000")));
        waitUntil(() -> "二维码校验失败".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // A frame with no code in it.
        final ScanPage blank = scan(null, null, "");
        waitUntil(blank::isFinishing, 5000);
        // A frame without a code still finishes with RESULT_OK and toasts 扫描错误！.
        assertEquals(Activity.RESULT_OK, shadowOf(blank).getResultCode());
        waitUntil(() -> "扫描错误！".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // From the invoice check (paper import): its title and the manual entry; 取消 closes.
        ScanPage check = scan("InvoiceCheck", "纸票采集", null);
        // From the invoice check the page uses the given title and shows the manual entry button,
        // which closes the page and opens the InvoiceCheck React screen.
        assertEquals("纸票采集", ((TextView) check.findViewById(R.id.tv_navigator_title)).getText().toString());
        View manual = check.findViewById(R.id.btn_scan_page_manualrecount);
        assertTrue(manual.isShown());
        manual.performClick();
        assertTrue(check.isFinishing());
        Intent react = shadowOf(check).getNextStartedActivity();
        assertEquals(ReactBasicActivity.class.getName(), react.getComponent().getClassName());
        assertEquals("InvoiceCheck", react.getStringExtra(ReactBasicActivity.INITIALSCREEN));
        assertEquals("发票查验", react.getStringExtra(ReactBasicActivity.TITLE));
        check = scan(null, null, null);
        // Opened with no type, the manual entry button is hidden.
        assertFalse(check.findViewById(R.id.btn_scan_page_manualrecount).isShown());
        ArrayList<View> cancel = new ArrayList<>();
        // The cancel button is found by its text 取消; at least one view with it must exist, or
        // get(0) throws.
        check.getWindow().getDecorView().findViewsWithText(cancel, "取消", View.FIND_VIEWS_WITH_TEXT);
        cancel.get(0).performClick();
        assertTrue(check.isFinishing());
    }
}
