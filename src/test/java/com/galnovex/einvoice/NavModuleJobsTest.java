/*
 * These tests call NavModule and PYJToastModule methods the way JavaScript would, using the module
 * instances held by the running React context. Each test then plays the other side of the
 * exchange: it builds the activity the call started with Robolectric, clicks its views, and passes
 * that activity's result back with receiveResult. Methods that answer through a callback get a
 * JsCallback, whose await blocks until invoke has stored arguments. The helpers jpeg and bounds
 * write test images and read their size and type back, so results are checked by dimensions rather
 * than pixels.
 */
package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.nextStarted;
import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.modules.login.LoginPage;
import com.galnovex.einvoice.modules.pdf.PdfListActivity;
import com.galnovex.einvoice.modules.pdf.PdfPage;
import com.galnovex.einvoice.modules.react.NavModule;
import com.galnovex.einvoice.modules.react.PYJToastModule;
import com.galnovex.einvoice.modules.react.ReactBasicActivity;
import com.galnovex.einvoice.modules.scan.ScanPage;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import calendar.CalendarProviderStandIn;

/** Each JavaScript call on NavModule and PYJToastModule, made on the modules the React context holds. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavModuleJobsTest {
    /**
     * These two keys go together to the show-with-Fphm methods and into each request path; the
     * FPHM 00000101 pair is the one whose download is compared with bill-1.pdf, while 00000999 is
     * used for the failing case.
     */
    static final String FPDM = "044031900111";
    static final String FPHM = "00000101";

    /**
     * Each test gets a fresh folder; newFile throws if the name already exists, so every file name
     * is used once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Cast to MainApplication in module() to reach the React host.
     */
    Application app;

    @Before
    public void fresh() {
        // The reset runs before app is read, so app always refers to the application state after
        // the reset.
        Harness.freshInstall();
        app = RuntimeEnvironment.getApplication();
    }

    /** A JavaScript function passed to a native method: keeps what it is called with. */
    static final class JsCallback implements Callback {
        /**
         * Volatile because the module may invoke the callback on another thread while the test
         * thread polls in await; null means it has not been called yet.
         */
        volatile Object[] args;

        @Override
        public void invoke(Object... a) {
            // A later call overwrites the earlier arguments, so each native call in the tests gets
            // its own JsCallback.
            args = a;
        }

        Object[] await() throws Exception {
            // waitUntil is given a 15 second limit, and args is never cleared, so a reused
            // instance would return at once with old arguments.
            waitUntil(() -> args != null, 15000);
            return args;
        }

        JSONObject json() throws Exception {
            // Index 1 must be a String holding JSON, or the cast fails; for example,
            // scanWithCallback answers with "" and then a JSON string with a scanResult field.
            return new JSONObject((String) await()[1]);
        }
    }

    <T extends com.facebook.react.bridge.NativeModule> T module(Class<T> cls) throws Exception {
        ReactInstanceManager m = ((MainApplication) app).getReactNativeHost().getReactInstanceManager();
        // The React context may not exist yet right after login, so this waits up to 5 seconds;
        // getNativeModule then returns the instance registered in that context, the same object
        // JavaScript calls.
        waitUntil(() -> m.getCurrentReactContext() != null, 5000);
        return m.getCurrentReactContext().getNativeModule(cls);
    }

    /** JavaScript on the main screen pushes a React screen; returns the activity the app starts for it. */
    ReactBasicActivity reactScreen(MainActivity main) throws Exception {
        module(NavModule.class).push("InvoiceDetail", "", "发票详情", null);
        // setup runs create, start and resume, so the screen's views exist for later findViewById
        // calls in the tests.
        return Robolectric.buildActivity(ReactBasicActivity.class, nextStarted(main, 1000)).setup().get();
    }

    File jpeg(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A gradient keeps the JPEG from being trivially small; the modulo keeps each
                // channel within 0 to 255, for example pixel (300, 2) gives rgb(44, 2, 88) since
                // 300 % 256 = 44 and 600 % 256 = 88.
                b.setPixel(x, y, Color.rgb(x % 256, y % 256, (x * y) % 256));
            }
        }
        // Needed for paths in subfolders; newFile parents already exist, so there it has no
        // effect.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    static BitmapFactory.Options bounds(byte[] image) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is read, filling outWidth, outHeight and outMimeType without building a
        // bitmap.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, o);
        return o;
    }

    @Test
    public void scanWithCallback() throws Exception {
        MainActivity main = Harness.login("demo", "demo1234");
        // The camera permission is granted before the call, so the module and the scan page are
        // not held back by a permission request.
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        BitMatrix m = new QRCodeWriter().encode("https://einvoice.example/wallet/join?c=42", BarcodeFormat.QR_CODE, 300, 300);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                if (m.get(x, y)) {
                    // The 300 by 300 code is drawn at offset 50 on a 400 by 400 white canvas,
                    // leaving a 50 pixel white margin on every side.
                    b.setPixel(50 + x, 50 + y, Color.BLACK);
                }
            }
        }
        File scene = tmp.newFile("qr.png");
        try (FileOutputStream out = new FileOutputStream(scene)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is published as a system property before ScanPage is built, so it is already in
        // place when the page starts its camera.
        System.setProperty("stubs.camera.scene", scene.getPath());

        JsCallback js = new JsCallback();
        module(NavModule.class).scanWithCallback("", js);
        Intent scan = nextStarted(main, 1000);
        assertEquals(ScanPage.class.getName(), scan.getComponent().getClassName());
        assertEquals("wallet_scan", scan.getStringExtra("PYJ_Native_ScanCameFromType"));
        ScanPage page = Robolectric.buildActivity(ScanPage.class, scan).setup().get();
        // The result code and intent are only final once the page finishes itself after decoding,
        // so the test waits for that before reading them.
        waitUntil(page::isFinishing, 5000);
        // Delivers the page's result to main for the scan intent; this is the step that completes
        // the pending JavaScript callback.
        shadowOf(main).receiveResult(scan, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // An empty string in the first slot marks success here, whereas getUserInfo answers with
        // null.
        assertEquals("", js.await()[0]);
        assertEquals("https://einvoice.example/wallet/join?c=42", js.json().getString("scanResult"));
    }

    @Test
    public void getSeclectPDFFile() throws Exception {
        MainActivity main = Harness.login("demo", "demo1234");
        // The file is placed under external storage's Download folder before the call, and storage
        // permissions are granted before the picker starts.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/发票.pdf");
        pdf.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/data/bill-1.pdf"), pdf.toPath());
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");

        JsCallback js = new JsCallback();
        module(NavModule.class).getSeclectPDFFile(js);
        Intent pick = nextStarted(main, 1000);
        PdfListActivity list = Robolectric.buildActivity(PdfListActivity.class, pick).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.pdfList);
        // Rows load asynchronously, so the test waits until exactly the one copied PDF is listed.
        waitUntil(() -> rows.isShown() && rows.getCount() == 1, 10000);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        list.findViewById(R.id.uploadPDFBtn).performClick();
        // Clicking upload finishes the list at once, which lets its result be read without
        // waiting.
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The callback receives "" and the absolute path of the selected file.
        assertArrayEquals(new Object[]{"", pdf.getPath()}, js.await());
    }

    @Test
    public void showPDFWithFphm() throws Exception {
        MainActivity main = Harness.login("demo", "demo1234");
        NavModule nav = module(NavModule.class);
        nav.showPDFWithFphm(FPHM, FPDM, "/piaoeda-web/mobile/bill/pdf?fpdm=" + FPDM + "&fphm=" + FPHM);
        // The PDF is downloaded before PdfPage starts, hence the longer 15 second limit.
        Intent open = nextStarted(main, 15000);
        assertEquals(PdfPage.class.getName(), open.getComponent().getClassName());
        // The "uri" extra holds a local file path, whose bytes must equal the server's copy.
        File local = new File(open.getStringExtra("uri"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/bill-1.pdf")), Files.readAllBytes(local.toPath()));
        PdfPage page = Robolectric.buildActivity(PdfPage.class, open).setup().get();
        assertTrue(Harness.visibleTexts(page.getWindow().getDecorView()).contains(local.getName()));

        // An invoice the server does not hold.
        nav.showPDFWithFphm("00000999", FPDM, "/piaoeda-web/mobile/bill/pdf?fpdm=" + FPDM + "&fphm=00000999");
        waitUntil(() -> "文件下载失败".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // For the missing invoice, the toast is the only visible outcome and no PdfPage is
        // started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void showImageWithFphm() throws Exception {
        // The image view only exists in ReactBasicActivity's layout, so a React screen is pushed
        // first.
        ReactBasicActivity screen = reactScreen(Harness.login("demo", "demo1234"));
        NavModule nav = module(NavModule.class);
        ImageView image = (ImageView) screen.findViewById(R.id.iv_show_png);
        nav.showImageWithFphm(FPHM, FPDM, "/piaoeda-web/mobile/bill/image?fpdm=" + FPDM + "&fphm=" + FPHM);
        waitUntil(image::isShown, 15000);
        // While the image is shown, the React fragment content is hidden.
        assertFalse(screen.findViewById(R.id.fragment_content).isShown());
        assertTrue(image.getDrawable().getIntrinsicWidth() > 0);

        // Clicking the image closes it before the failing request, so the last assertion checks
        // that a failed download does not reopen it.
        screen.findViewById(R.id.iv_show_png).performClick();
        nav.showImageWithFphm("00000999", FPDM, "/piaoeda-web/mobile/bill/image?fpdm=" + FPDM + "&fphm=00000999");
        waitUntil(() -> "图片下载失败".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertFalse(image.isShown());
    }

    @Test
    public void getUserInfo() throws Exception {
        Harness.login("demo", "demo1234");
        JsCallback js = new JsCallback();
        module(NavModule.class).getUserInfo(js);
        // A null first argument here stands for success, unlike the "" used by scan and PDF
        // selection.
        assertNull(js.await()[0]);
        JSONObject reply = js.json();
        assertFalse(reply.getString("token").isEmpty());
        // The token handed to JavaScript must be the one stored at login, not just any non-empty
        // value.
        assertEquals(SaveLoginInfo.getToken(), reply.getString("token"));
        assertEquals("demo", reply.getJSONObject("userInfo").getString("usercode"));
        assertEquals("13800138000", reply.getJSONObject("userInfo").getString("mobile"));
    }

    @Test
    public void convertToBase64() throws Exception {
        Harness.login("demo", "demo1234");
        // A photo taken with the phone turned: 400x300 pixels, to be shown rotated by 90 degrees.
        File photo = jpeg(tmp.newFile("photo.jpg"), 400, 300);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        JsCallback js = new JsCallback();
        module(NavModule.class).convertToBase64(photo.getPath(), js);
        byte[] image = Base64.decode(js.json().getString("baseImage"), Base64.NO_WRAP);
        BitmapFactory.Options o = bounds(image);
        assertEquals("image/jpeg", o.outMimeType);
        // The EXIF tag requests a 90 degree rotation, so the 400 by 300 source comes back 300 wide
        // and 400 tall, which shows the module applied the orientation.
        assertEquals(300, o.outWidth);
        assertEquals(400, o.outHeight);
    }

    @Test
    public void setAndDeleteCalendarReminder() throws Exception {
        // The calendar provider is registered under CalendarContract.AUTHORITY before any module
        // call queries it.
        Robolectric.buildContentProvider(CalendarProviderStandIn.class).create(CalendarContract.AUTHORITY);
        reactScreen(Harness.login("demo", "demo1234"));
        NavModule nav = module(NavModule.class);

        JsCallback denied = new JsCallback();
        nav.setCalendarReminder("1767225600000", "发票报销提醒", "inv-101", denied);
        // Without calendar permissions the reply is "2", not an event id.
        assertEquals("2", denied.json().getString("remindResponse"));

        shadowOf(app).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        JsCallback first = new JsCallback();
        nav.setCalendarReminder("1767225600000", "发票报销提醒", "inv-101", first);
        // With permissions granted, the reply is the new event's id, written as a decimal string.
        long id = Long.parseLong(first.json().getString("remindResponse"));
        // The key passed as the third argument is stored as the event description, which is how
        // this query finds the event.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART},
                CalendarContract.Events.DESCRIPTION + "=?", new String[]{"inv-101"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(id, c.getLong(0));
            assertEquals("发票报销提醒", c.getString(1));
            assertEquals(1767225600000L, c.getLong(2));
        }
        // The same key again replaces the reminder.
        JsCallback again = new JsCallback();
        nav.setCalendarReminder("1767312000000", "发票报销提醒", "inv-101", again);
        // Calling again with the same key yields a different event id.
        assertNotEquals(id, Long.parseLong(again.json().getString("remindResponse")));

        JsCallback deleted = new JsCallback();
        nav.deleteCalendarReminder("inv-101", deleted);
        assertEquals(1, deleted.json().getInt("remindResponse"));
        // Deleting by key also leaves the reminders table with no rows.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void actionSheetAndroid() throws Exception {
        Harness.login("demo", "demo1234");
        JsCallback js = new JsCallback();
        // Options are given as one comma-separated string, and each becomes a button in order.
        module(NavModule.class).ActionSheetAndroid("全部,已报销,未报销", js);
        PopupWindow sheet = shadowOf(app).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        LinearLayout buttons = (LinearLayout) sheet.getContentView();
        assertEquals("已报销", ((TextView) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        // selectResult is the zero-based index of the clicked button, so the second option gives
        // 1, and the click also dismisses the sheet.
        assertEquals(1, js.json().getInt("selectResult"));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void showActionSheetTakePhoto() throws Exception {
        ReactBasicActivity screen = reactScreen(Harness.login("demo", "demo1234"));
        NavModule nav = module(NavModule.class);
        JsCallback noAuth = new JsCallback();
        nav.showActionSheet(noAuth);
        // Before any permission is granted, the callback answers at once with null and "noAuth",
        // and no sheet action is needed.
        assertArrayEquals(new Object[]{null, "noAuth"}, noAuth.await());

        // The phone's camera app, and the permissions granted.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the capture intent resolve in
        // Robolectric's package manager.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE");

        // No folder can be made for the photo (a file has its name): nothing starts, the sheet closes.
        File ori = new File(Environment.getExternalStorageDirectory(), "OriPicture");
        assertTrue(ori.createNewFile());
        nav.showActionSheet(new JsCallback());
        PopupWindow failed = shadowOf(app).getLatestPopupWindow();
        // The queue head is peeked before the click, and reference equality afterwards proves no
        // new activity was queued for a result.
        ShadowActivity.IntentForResult before = shadowOf(screen).peekNextStartedActivityForResult();
        failed.getContentView().findViewById(R.id.btn_dialog_takephoto).performClick();
        assertFalse(failed.isShowing());
        assertTrue(before == shadowOf(screen).peekNextStartedActivityForResult());
        // The blocking file is removed so the next attempt can create the folder.
        assertTrue(ori.delete());

        JsCallback js = new JsCallback();
        nav.showActionSheet(js);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_dialog_takephoto).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera app writes its photo to the output it was given.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = jpeg(tmp.newFile("shot.jpg"), 640, 480);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(taken.toPath()));
        }
        // The result intent is null because the camera wrote the photo to EXTRA_OUTPUT rather than
        // returning data.
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);

        File compressed = new File(js.json().getString("imageUrlStr"));
        BitmapFactory.Options o = bounds(Files.readAllBytes(compressed.toPath()));
        assertEquals("image/jpeg", o.outMimeType);
        // The width of 640 is kept after compression.
        assertEquals(640, o.outWidth);
        // The uncompressed original under OriPicture is deleted once the compressed copy exists.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "OriPicture/" + output.getLastPathSegment()).exists());
    }

    @Test
    public void showActionSheetChoosePhoto() throws Exception {
        ReactBasicActivity screen = reactScreen(Harness.login("demo", "demo1234"));
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE");
        JsCallback js = new JsCallback();
        module(NavModule.class).showActionSheet(js);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_dialog_choosephoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The gallery answers with the media store's uri of a photo on the phone.
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_0001.jpg");
        photo.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        // The photo is inserted into the media store first, and then its bytes are written through
        // the returned uri.
        Uri chosen = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (OutputStream out = app.getContentResolver().openOutputStream(chosen)) {
            out.write(Files.readAllBytes(jpeg(tmp.newFile("gallery.jpg"), 480, 360).toPath()));
        }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));

        File compressed = new File(js.json().getString("imageUrlStr"));
        // The compressed copy keeps the 480 pixel width.
        assertEquals(480, bounds(Files.readAllBytes(compressed.toPath())).outWidth);
        try (InputStream kept = app.getContentResolver().openInputStream(chosen)) {
            // Unlike the camera case, the chosen gallery photo stays readable after processing.
            assertTrue(kept.read() >= 0);
        }
    }

    @Test
    public void presentLoginView() throws Exception {
        MainActivity main = Harness.login("demo", "demo1234");
        module(NavModule.class).presentLoginView();
        Intent login = nextStarted(main, 1000);
        assertEquals(LoginPage.class.getName(), login.getComponent().getClassName());
        assertEquals("logout", login.getStringExtra("source"));
        // The flags must match exactly, so any added flag fails the test; together with main
        // finishing, this shows the login page starts a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(main.isFinishing());
        LoginPage page = Harness.startLogin(login);
        assertTrue(page.findViewById(R.id.et_login_username).isShown());
    }

    @Test
    public void toastTextAndIcon() throws Exception {
        Harness.login("demo", "demo1234");
        PYJToastModule toast = module(PYJToastModule.class);
        // Duration 0 matches Toast.LENGTH_SHORT.
        toast.toastText("已复制", 0);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        toast.toastIcon("保存成功", "success", 1);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The icon toast uses a custom view, and the "success" name selects the btoast_success
        // drawable, checked through the resource id it was created from.
        View shown = ShadowToast.getLatestToast().getView();
        assertEquals("保存成功", ((TextView) shown.findViewById(R.id.tv_btoast_text)).getText().toString());
        assertEquals(R.drawable.btoast_success,
                shadowOf(((ImageView) shown.findViewById(R.id.iv_btoast_icon)).getDrawable()).getCreatedFromResId());
        // Duration 1 matches Toast.LENGTH_LONG.
        assertEquals(1, ShadowToast.getLatestToast().getDuration());
    }
}
