/*
 * Robolectric tests that drive the app's PDF screens against the stub server: the folder browser
 * that uploads chosen PDFs (PdfListViewActivity), the storage-wide picker that hands one path back
 * to the JS NavModule call (PdfListActivity), and the viewer that shares or saves one invoice
 * (PdfPage). Each test starts from a fresh install and no kept picker list, then lays seed PDFs
 * and other files into the shadow external storage. The static helpers act as a small driver.
 * grantStorage and cancelStorage answer the storage request, rows, row and tap read and click the
 * pdfList rows by each row's first word, and titleBack and titleAction press the title bar.
 * Results are read from the upload button's label, the latest toast, finishing state, result
 * intents and StubServer.storedPdfCount.
 */
package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.nextStarted;
import static com.galnovex.einvoice.Harness.visibleTexts;
import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galnovex.einvoice.details.PdfDirInfo;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.modules.pdf.PdfListActivity;
import com.galnovex.einvoice.modules.pdf.PdfListViewActivity;
import com.galnovex.einvoice.modules.pdf.PdfPage;
import com.galnovex.einvoice.modules.react.NavModule;
import com.galnovex.einvoice.utils.ACache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** PDF folder import, the PDF picker, the PDF page. */
@RunWith(AppTestRunner.class)
public class PdfJobsTest {
    /**
     * The screens must request exactly these two permissions in this order, because grantStorage
     * compares its requested array to this one element by element; the same array is then granted
     * or denied on the shadow application.
     */
    static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Both fields are set anew before each test by fresh; root is the shadow external storage
     * directory that all test files are laid under, and the folder browser's top level.
     */
    Application app;
    File root;

    @Before
    public void fresh() {
        Harness.freshInstall();
        app = RuntimeEnvironment.getApplication();
        // With this entry gone, PdfListActivity cannot open with a list kept from an earlier test,
        // so pdfPickerFromJs sees the search that runs after the grant.
        ACache.get(app).remove("pdf_file_path_list");
        root = Environment.getExternalStorageDirectory();
    }

    /** Puts one of the server's seed PDFs at the given place. */
    static File pdf(String seed, File to) throws Exception {
        // mkdirs lets nested targets such as "x/y/b.pdf" work. Files.copy without options throws
        // if the target already exists, and throws NullPointerException if the seed resource is
        // not found (in is null).
        to.getParentFile().mkdirs();
        try (InputStream in = PdfJobsTest.class.getClassLoader().getResourceAsStream("server/data/" + seed)) {
            Files.copy(in, to.toPath());
        }
        return to;
    }

    /** The host answers the storage request with a grant. */
    static void grantStorage(Activity a) {
        // Checks first that the screen asked for STORAGE. It then grants in the shadow
        // application, so later permission checks by the activity succeed, and only then delivers
        // the callback with the recorded request code and two GRANTED results.
        assertArrayEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    /** Asked again, the host cancels the request (no results): the screen closes as on a refusal. */
    static void cancelStorage(Activity a) {
        // An empty results array is how a cancelled request arrives; the assertion requires the
        // activity to treat it like a refusal and finish.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, STORAGE, new int[0]);
        assertTrue(a.isFinishing());
    }

    /** The texts of each row of the shown list. */
    static List<String> rows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.pdfList);
        List<String> out = new ArrayList<>();
        // A hidden list (for example while the empty page shows) yields no rows, so waitUntil
        // loops on rows(...).size() keep polling instead of reading stale adapter rows.
        if (list.isShown()) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row view is built fresh from the adapter with no convert view, and its
                // visible texts are joined with spaces, so the row's first text comes first; row()
                // depends on that order.
                out.add(String.join(" ", visibleTexts(list.getAdapter().getView(i, null, list))));
            }
        }
        return out;
    }

    /** Taps the row that shows the name, once it is listed. */
    static void tap(Activity a, String name) throws Exception {
        ListView list = (ListView) a.findViewById(R.id.pdfList);
        // Listings load asynchronously, so this polls up to 5000 ms for the row. It then clicks it
        // through performItemClick with the row index as both position and id, which runs the
        // list's item click listener as a real tap would.
        waitUntil(() -> row(a, name) >= 0, 5000);
        int p = row(a, name);
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
    }

    static int row(Activity a, String name) {
        List<String> rows = rows(a);
        for (int i = 0; i < rows.size(); i++) {
            // Only the text up to the first space is compared: a row joined as "b.pdf" followed by
            // other texts matches "b.pdf", and a folder row such as "发票" matches only that exact
            // name.
            if (rows.get(i).split(" ")[0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void titleBack(Activity a) {
        // The back area inside the navigator title bar; on the folder browser it goes up one
        // folder or, at the top, closes the screen.
        a.findViewById(R.id.nt_navigator_title).findViewById(R.id.ll_navigator_title_back).performClick();
    }

    static void titleAction(Activity a) {
        // The right-hand area of the title bar: 刷新 on PdfListActivity and 分享 on PdfPage in the
        // tests below.
        a.findViewById(R.id.nt_navigator_title).findViewById(R.id.ll_navigator_edit).performClick();
    }

    /** Logs in; like a fresh install, no upload folder is remembered (the app's database outlives a test in this JVM). */
    static MainActivity login() throws Exception {
        MainActivity main = Harness.login("demo", "demo1234");
        // An empty folder makes the import screen open at the top of storage; a test that needs
        // another start folder calls insertPdfDir after this.
        PdfDirInfo.insertPdfDir("");
        return main;
    }

    static PdfListViewActivity openImport(MainActivity main) throws Exception {
        // Opens the collect popup, then taps its PDF-import button inside the latest popup window.
        main.findViewById(R.id.ib_homepage_nav_invoice_collect).performClick();
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ib_homepage_nav_pdf_input_img).performClick();
        // Robolectric only records started activities, so the intent is taken within 1000 ms and
        // the activity is built from it by hand with setup().
        Intent start = nextStarted(main, 1000);
        return Robolectric.buildActivity(PdfListViewActivity.class, start).setup().get();
    }

    @Test
    public void pdfFolderImport() throws Exception {
        // The folder name is non-ASCII, so listing, tapping and the path label are exercised with
        // such names.
        File dir = new File(root, "发票");
        pdf("bill-1.pdf", new File(root, "a.pdf"));
        pdf("wxcard-1.pdf", new File(dir, "b.pdf"));
        // A non-PDF in the folder; the single-row assertion below shows it is not listed.
        Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes());
        MainActivity main = login();
        // The stub server may already hold PDFs for demo, so the upload is checked as a difference
        // from this count.
        int stored = StubServer.storedPdfCount("demo");

        final PdfListViewActivity a = openImport(main);
        grantStorage(a);
        tap(a, "a.pdf");
        // The label carries the count of chosen files: one chosen gives 上传（1）, none gives plain
        // 上传.
        assertEquals("上传（1）", text(a, R.id.upload_pdf_btn));
        // Into the folder: its PDFs only; the choice holds across folders.
        tap(a, "发票");
        waitUntil(() -> row(a, "b.pdf") >= 0, 5000);
        // Inside the folder only b.pdf is listed: notes.txt is filtered out and a.pdf from the
        // parent does not appear.
        assertEquals(1, rows(a).size());
        tap(a, "b.pdf");
        assertEquals("上传（2）", text(a, R.id.upload_pdf_btn));
        // A second tap on a chosen row unchooses it, so the count drops from 2 to 1 and a.pdf,
        // chosen in the parent, is still counted.
        tap(a, "b.pdf");
        assertEquals("上传（1）", text(a, R.id.upload_pdf_btn));
        // Clearing drops every choice, including a.pdf in another folder, as the return to plain
        // 上传 shows.
        a.findViewById(R.id.clear_pdf_btn).performClick();
        assertEquals("上传", text(a, R.id.upload_pdf_btn));
        // Back goes up, where a.pdf is no longer chosen.
        titleBack(a);
        // Going up reloads asynchronously, so this waits for both the path label and the a.pdf row
        // before tapping.
        waitUntil(() -> text(a, R.id.curr_dir).equals("当前路径：" + root.getAbsolutePath()) && row(a, "a.pdf") >= 0, 5000);
        tap(a, "a.pdf");
        tap(a, "发票");
        tap(a, "b.pdf");
        assertEquals("上传（2）", text(a, R.id.upload_pdf_btn));

        // Uploading both files must toast success, finish the screen, add exactly 2 PDFs on the
        // server and emit the refresh event to JS.
        a.findViewById(R.id.upload_pdf_btn).performClick();
        waitUntil(() -> "导入成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(a.isFinishing());
        assertEquals(stored + 2, StubServer.storedPdfCount("demo"));
        assertTrue(DeviceEventManagerModule.getEmittedEvents().toString().contains("EVENT_IMPORT_PDF_REFRESH"));

        // The next time it opens in the folder it uploaded from; back goes up, and at the top closes.
        final PdfListViewActivity again = openImport(main);
        waitUntil(() -> row(again, "b.pdf") >= 0, 5000);
        // The remembered folder is the one b.pdf came from, not the top level, though a.pdf was
        // uploaded in the same batch.
        assertEquals("当前路径：" + dir.getAbsolutePath(), text(again, R.id.curr_dir));
        // SaveLoginInfo keeps the account's folder too; another account on the phone has none yet.
        SaveLoginInfo.insertPdfDir(dir.getAbsolutePath());
        assertEquals(dir.getAbsolutePath(), SaveLoginInfo.getUserPdfPath());
        String token = SaveLoginInfo.getToken();
        SaveLoginInfo.setToken("other");
        SaveLoginInfo.insertProfile(new org.json.JSONObject().put("username", "lisi").put("usercode", "lisi"));
        assertEquals("", SaveLoginInfo.getUserPdfPath());
        SaveLoginInfo.setToken(token);
        titleBack(again);
        waitUntil(() -> row(again, "a.pdf") >= 0, 5000);
        // The first back only goes from the folder to the top level; only a back at the top closes
        // the screen.
        assertFalse(again.isFinishing());
        titleBack(again);
        assertTrue(again.isFinishing());
    }

    @Test
    public void folderGoneAndSameNamesElsewhere() throws Exception {
        // Two files with the same name in different folders; choices must be told apart by their
        // folder, as the count of 2 below shows.
        pdf("bill-1.pdf", new File(root, "A/发票.pdf"));
        pdf("wxcard-1.pdf", new File(root, "B/发票.pdf"));
        File big = new File(root, "C");
        big.mkdirs();
        // 2000 empty PDFs make reading C slow, so going back before it finishes checks that a late
        // result of C does not replace the top level's rows.
        for (int i = 0; i < 2000; i++) {
            new File(big, i + ".pdf").createNewFile();
        }
        MainActivity main = login();
        int stored = StubServer.storedPdfCount("demo");

        // The folder of the last upload is gone: the screen opens empty there, and back still lists the top.
        PdfDirInfo.insertPdfDir(new File(root, "gone").getPath());
        final PdfListViewActivity a = openImport(main);
        grantStorage(a);
        waitUntil(() -> a.findViewById(R.id.emptyPage).isShown(), 5000);
        titleBack(a);
        // Into a big folder and straight back up: the top's rows only.
        tap(a, "C");
        titleBack(a);
        waitUntil(() -> text(a, R.id.curr_dir).equals("当前路径：" + root.getAbsolutePath()), 5000);
        Thread.sleep(500); // both folders have been read
        // After the wait the list must show exactly the top's three entries A, B and C; a late
        // listing of C would give 2000 rows.
        waitUntil(() -> rows(a).size() == 3 && row(a, "C") >= 0, 5000);
        // Same-named PDFs in two folders are two choices.
        tap(a, "A");
        tap(a, "发票.pdf");
        titleBack(a);
        tap(a, "B");
        waitUntil(() -> text(a, R.id.curr_dir).endsWith("/B") && row(a, "发票.pdf") >= 0, 5000);
        tap(a, "发票.pdf");
        assertEquals("上传（2）", text(a, R.id.upload_pdf_btn));
        // One of them moved away meanwhile: the upload fails and says so; moved back, it goes.
        File chosen = new File(root, "B/发票.pdf");
        File moved = new File(root, "moved.pdf");
        // Renaming the chosen file away makes the upload fail with its toast while the screen
        // stays open; renaming it back lets the same choices upload, adding 2 PDFs.
        assertTrue(chosen.renameTo(moved));
        a.findViewById(R.id.upload_pdf_btn).performClick();
        waitUntil(() -> "文件上传失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(a.isFinishing());
        assertTrue(moved.renameTo(chosen));
        a.findViewById(R.id.upload_pdf_btn).performClick();
        waitUntil(() -> "导入成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(stored + 2, StubServer.storedPdfCount("demo"));
        shadowOf(app).denyPermissions(STORAGE);
        // Storage is now denied in the shadow app, so a fresh screen asks again, and a cancelled
        // answer must close it.
        cancelStorage(Robolectric.buildActivity(PdfListViewActivity.class).setup().get());
    }

    @Test
    public void pdfPickerFromJs() throws Exception {
        File a = pdf("bill-1.pdf", new File(root, "a.pdf"));
        pdf("wxcard-1.pdf", new File(root, "x/y/b.pdf"));
        Files.write(new File(root, "c.txt").toPath(), "x".getBytes());
        // Harness.login is called directly, so the remembered upload folder is left as it is; only
        // the picker is used here.
        MainActivity main = Harness.login("demo", "demo1234");
        // NavModule is fetched from the React context, which exists only once the React instance
        // has started, hence the wait.
        waitUntil(() -> ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null, 5000);
        NavModule nav = ((MainApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(NavModule.class);
        // The callback does nothing; the test follows the activity that the call starts instead.
        nav.getSeclectPDFFile(new Callback() {
            @Override
            public void invoke(Object... args) {
            }
        });
        Intent start = nextStarted(main, 1000);
        assertEquals(PdfListActivity.class.getName(), start.getComponent().getClassName());

        // After the grant it finds every PDF under the storage.
        final PdfListActivity p = Robolectric.buildActivity(PdfListActivity.class, start).setup().get();
        grantStorage(p);
        // Two PDFs, one at the top and one two folders deep; c.txt is not counted, so a third row
        // would mean non-PDFs are listed.
        waitUntil(() -> rows(p).size() == 2, 10000);
        assertTrue(row(p, "a.pdf") >= 0 && row(p, "b.pdf") >= 0);

        // A PDF put there later: the next opening lists the kept list, 刷新 searches again.
        File later = pdf("wxcard-2.pdf", new File(root, "later.pdf"));
        // The permission is already granted on the shadow app, so this opening shows the kept list
        // at once: exactly 2 rows with no wait, and later.pdf is missing.
        final PdfListActivity q = Robolectric.buildActivity(PdfListActivity.class, start).setup().get();
        assertEquals(2, rows(q).size());
        titleAction(q);
        waitUntil(() -> rows(q).size() == 3, 10000);

        // A file gone in the meantime is dropped instead of returned.
        assertTrue(later.delete());
        tap(q, "later.pdf");
        q.findViewById(R.id.uploadPDFBtn).performClick();
        waitUntil(() -> "文件已被移除，请重新选择".equals(ShadowToast.getTextOfLatestToast()), 2000);
        assertEquals(-1, row(q, "later.pdf"));
        assertEquals(2, rows(q).size());

        tap(q, "a.pdf");
        q.findViewById(R.id.uploadPDFBtn).performClick();
        assertTrue(q.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        // The picker returns the chosen file's absolute path under the extra "filePath" with
        // RESULT_OK.
        assertEquals(a.getAbsolutePath(), shadowOf(q).getResultIntent().getStringExtra("filePath"));

        // Storage not mounted: the empty page; once it is, 刷新 there finds the PDFs.
        ACache.get(app).remove("pdf_file_path_list");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        final PdfListActivity r = Robolectric.buildActivity(PdfListActivity.class, start).setup().get();
        waitUntil(() -> r.findViewById(R.id.emptyPage).isShown(), 10000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        titleAction(r);
        waitUntil(() -> rows(r).size() == 2, 10000);
        // With storage denied, a fresh picker asks again, and cancelStorage checks that the
        // cancelled answer closes it.
        shadowOf(app).denyPermissions(STORAGE);
        cancelStorage(Robolectric.buildActivity(PdfListActivity.class, start).setup().get());
    }

    @Test
    public void pdfPageViewShareUpload() throws Exception {
        Harness.login("demo", "demo1234");
        // The PDF sits under the external cache dir's "download" folder, the part the FileProvider
        // URI path is checked against below.
        File file = pdf("bill-1.pdf", new File(app.getExternalCacheDir(), "download/044031900111_00000303.pdf"));
        // One intent is reused for both screens below; only isShowBtn changes between them.
        Intent intent = new Intent(app, PdfPage.class)
                .putExtra("uri", file.getPath())
                .putExtra("url", "https://invoice-service.example/piaoeda-web/mobile/bill/pdf?fpdm=044031900111&fphm=00000303")
                .putExtra("fpdm", "044031900111")
                .putExtra("fphm", "00000303");

        // View and share: the file is offered through the FileProvider to a chooser.
        PdfPage view = Robolectric.buildActivity(PdfPage.class, intent.putExtra("isShowBtn", false)).setup().get();
        // The viewer shows the file's name and hides the bottom button when isShowBtn is false.
        assertTrue(visibleTexts(view.findViewById(R.id.pdfView)).contains(file.getName()));
        assertFalse(view.findViewById(R.id.btn_bottom_down).isShown());
        assertTrue(visibleTexts(view.findViewById(R.id.nt_navigator_title)).contains("分享"));
        titleAction(view);
        // Sharing starts a chooser wrapping an ACTION_SEND of type application/pdf whose stream is
        // a content URI.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galnovex.einvoice.fileprovider", stream.getAuthority());
        // The URI path is "/download/" plus the file name, so the file is reached by its place
        // under the cache dir, not by its absolute path.
        assertEquals("/download/" + file.getName(), stream.getPath());

        // Scanned invoice: the button saves it with its code and number, once.
        int stored = StubServer.storedPdfCount("demo");
        // The same intent now has isShowBtn true, so the page is titled 扫码开票 and shows the save
        // button.
        PdfPage save = Robolectric.buildActivity(PdfPage.class, intent.putExtra("isShowBtn", true)).setup().get();
        assertEquals("扫码开票", text(save, R.id.tv_navigator_title));
        Button button = (Button) save.findViewById(R.id.btn_bottom_down);
        button.performClick();
        waitUntil(() -> "保存发票成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(stored + 1, StubServer.storedPdfCount("demo"));
        // A second save of the same invoice must toast 发票已存在 and leave the server count at one
        // more than before.
        button.performClick();
        waitUntil(() -> "发票已存在".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(stored + 1, StubServer.storedPdfCount("demo"));
    }
}
