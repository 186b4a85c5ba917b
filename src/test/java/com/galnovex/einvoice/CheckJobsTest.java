/*
 * Drives the invoice check screen end to end against the stub server: log in, open the
 * photo-collect entry from the main screen's popup, then use the scan tab and the photo tab. The
 * camera is fed through `scene()`, which writes a PNG and hands its path over in the
 * `stubs.camera.scene` system property. Each scene is set before the step that should see it.
 * `freshCamera()` waits for the new camera view after each retake. `nextStarted()` captures the
 * intents the screen launches, and their `screenProps` carry the OCR result or the scanned text.
 */
package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.nextStarted;
import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnovex.einvoice.modules.check.InvoiceCheckActivity;
import com.galnovex.einvoice.modules.react.ReactBasicActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;


/** The invoice check screen, its scan tab and its photo tab with the server's OCR. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckJobsTest {
    /**
     * The assertions below expect the OCR result to take the third field as fpdm, the fourth as
     * fphm, the fifth as hjje (256.5), the sixth as kprq and the seventh as jym. The scan tab
     * instead passes the whole string on as `scanResult`, trailing comma included.
     */
    static final String INVOICE = "01,04,044031900111,00000202,256.50,20240401,11223344556677889900,";

    /**
     * Holds the scene PNGs for one test; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void fresh() {
        // Runs before every test, so no static app state, stored login or scene property is
        // carried over from an earlier test.
        Harness.freshInstall();
    }


    /** Puts a white scene before the camera, with a QR code of the text (if any) in the middle of the frame. */
    void scene(String text) throws Exception {
        // The frame is 640×820. With a 260-pixel code drawn from x=190, the code spans x 190..450,
        // leaving 190 pixels on each side, and y 100..360.
        Bitmap b = Bitmap.createBitmap(640, 820, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        if (text != null) {
            // The loops read the matrix's own width and height, so they stay within the code even
            // if the writer's size differs from the requested 260.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 260, 260);
            for (int x = 0; x < m.getWidth(); x++) {
                for (int y = 0; y < m.getHeight(); y++) {
                    if (m.get(x, y)) {
                        b.setPixel(190 + x, 100 + y, Color.BLACK);
                    }
                }
            }
        }
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // `freshInstall` clears this property, so each test must set its own scene before the
        // camera needs one.
        System.setProperty("stubs.camera.scene", f.getPath());
    }

    /** Waits until the photo tab shows a camera other than the given one, and returns it. */
    static View freshCamera(InvoiceCheckActivity a, View old) throws Exception {
        // A one-element array lets the lambda keep the view it found, so the view can be returned
        // after the wait.
        final View[] cam = new View[1];
        // The view must be a different instance from `old`; after a retake the earlier camera view
        // could still be found, and returning it would make the next shot act on a stale view.
        waitUntil(() -> (cam[0] = a.findViewById(R.id.camera_cv)) != null && cam[0] != old
                && a.findViewById(R.id.takePhotoBtn).isShown(), 5000);
        return cam[0];
    }

    @Test
    public void photoCheckFromCollectPopup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Harness.login("demo", "demo1234");
        // Camera and storage permissions are granted on the shadow application before any camera
        // screen starts.
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        main.findViewById(R.id.ib_homepage_nav_invoice_collect).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ib_homepage_nav_photo_collect_img).performClick();
        // This only captures the intent; the test builds the check activity itself from it, as the
        // system would.
        Intent start = nextStarted(main, 1000);

        // It opens on the scan tab; a QR code that is no invoice's asks for the right one.
        scene("hello");
        // The non-invoice QR is in place before the activity is built, so the scan tab's first
        // frames show it.
        final InvoiceCheckActivity a = Robolectric.buildActivity(InvoiceCheckActivity.class, start).setup().get();
        waitUntil(() -> "请扫描正确二维码".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // Photo tab; a photo of it: the error panel with the server's message.
        a.findViewById(R.id.capturePhotoBtn).performClick();
        View camera = freshCamera(a, null);
        a.findViewById(R.id.takePhotoBtn).performClick();
        a.findViewById(R.id.submitPhotoBtn).performClick(); // before the picture is decoded: nothing yet
        // Both the submit and the retake buttons must be shown, which is the state after the
        // picture is ready.
        waitUntil(() -> a.findViewById(R.id.submitPhotoBtn).isShown() && a.findViewById(R.id.reTakePhotoBtn).isShown(), 2000);
        // No network: the error panel says so.
        String proxy = System.getProperty("https.proxyPort");
        // Port 0 binds a free port, and closing the socket leaves a port with nothing listening.
        // HTTPS through that proxy then fails to connect, and the screen reports a network error.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            a.findViewById(R.id.submitPhotoBtn).performClick();
            waitUntil(() -> a.findViewById(R.id.pageErrorState).isShown(), 10000);
        } finally {
            // Restored in `finally` so the next submits reach the stub server again even if the
            // wait timed out.
            System.setProperty("https.proxyPort", proxy);
        }
        assertEquals("网络错误!", ((TextView) a.findViewById(R.id.errMsg)).getText().toString());
        a.findViewById(R.id.reTakePhotoBtn_).performClick();
        camera = freshCamera(a, camera);
        a.findViewById(R.id.takePhotoBtn).performClick();
        waitUntil(() -> a.findViewById(R.id.submitPhotoBtn).isShown(), 2000);
        a.findViewById(R.id.submitPhotoBtn).performClick();
        // With the network back, the photo still holds only the "hello" code, and the error panel
        // shows the server's no-invoice message.
        waitUntil(() -> a.findViewById(R.id.pageErrorState).isShown(), 10000);
        assertEquals("未识别到发票", ((TextView) a.findViewById(R.id.errMsg)).getText().toString());

        // Retake: the camera again; now the invoice, whose QR the server reads.
        a.findViewById(R.id.reTakePhotoBtn_).performClick();
        camera = freshCamera(a, camera);
        // The invoice scene is set after the new camera is ready and before the shot, so that
        // photo carries the invoice QR.
        scene(INVOICE);
        a.findViewById(R.id.takePhotoBtn).performClick();
        waitUntil(() -> a.findViewById(R.id.submitPhotoBtn).isShown(), 2000);
        a.findViewById(R.id.submitPhotoBtn).performClick();
        Intent check = nextStarted(a, 10000);
        assertEquals(ReactBasicActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("InvoiceCheck", check.getStringExtra("initialScreen"));
        Bundle props = check.getBundleExtra("screenProps");
        JSONObject ocr = new JSONObject(props.getString("ocrResult"));
        assertEquals("044031900111", ocr.getString("fpdm"));
        assertEquals("00000202", ocr.getString("fphm"));
        assertEquals("20240401", ocr.getString("kprq"));
        // The text's "256.50" is compared as a number, so a tolerance is used instead of string
        // equality.
        assertEquals(256.5, ocr.getDouble("hjje"), 0.001);
        assertEquals("11223344556677889900", ocr.getString("jym"));
        byte[] jpeg = Files.readAllBytes(new File(props.getString("file")).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Both sides of the saved JPEG are smaller than the 640×820 scene, so the photo is scaled
        // down before it is saved.
        assertTrue(saved.getWidth() < 640 && saved.getHeight() < 820);

        // Back on this screen, the scan tab reads the invoice QR: React InvoiceCheck with the text, and it closes.
        freshCamera(a, camera);
        a.findViewById(R.id.scanCodeBtn).performClick();
        check = nextStarted(a, 5000);
        assertEquals("InvoiceCheck", check.getStringExtra("initialScreen"));
        assertEquals(INVOICE, check.getBundleExtra("screenProps").getString("scanResult"));
        // After handing the scan result on, the check screen finishes itself.
        assertTrue(a.isFinishing());
    }
}
