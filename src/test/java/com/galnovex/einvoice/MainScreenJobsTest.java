/*
 * Drives the logged-in main screen end to end: its tabs and title bar, the version prompt, the
 * collect popup, the wallet menu and the React screens opened through NavModule. Each test logs in
 * through Harness and then taps views as a person would. Robolectric shadows stand in for the
 * device: they supply the started intents, popups, dialogs, toasts and permission requests. Events
 * sent to JavaScript are read back from DeviceEventManagerModule's record. The helpers rely on
 * call order: started consumes the next queued intent, and popup sees only the latest popup
 * window.
 */
package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.visibleTexts;
import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.Event;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.modules.check.InvoiceCheckActivity;
import com.galnovex.einvoice.modules.invoicecard.InvoiceCardEditActivity;
import com.galnovex.einvoice.modules.pdf.PdfListViewActivity;
import com.galnovex.einvoice.modules.react.NavModule;
import com.galnovex.einvoice.modules.react.ReactBasicActivity;
import com.galnovex.einvoice.modules.scan.ScanPage;
import com.galnovex.einvoice.utils.ReactUtils;
import com.galnovex.einvoice.wxapi.SelectInvoiceFromWx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** The main screen, its collect popup and wallet menu, and the React screens. */
@RunWith(AppTestRunner.class)
public class MainScreenJobsTest {
    /**
     * The order matters: assertArrayEquals compares the requested permissions position by
     * position, and the same array is used to grant, deny and answer requests.
     */
    private static final String[] CAMERA_STORAGE = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Runs before every test so each one starts from the install state Harness sets up, whatever
     * earlier tests left behind.
     */
    @Before
    public void fresh() {
        Harness.freshInstall();
    }

    // ---- little helpers -----------------------------------------------------------------------

    /** The tokens sent with each event of that name, in order (null for an event without data). */
    static List<String> events(String name) {
        // Scans every event recorded so far, not just those since the last call, so counts grow
        // across a test unless clearEmittedEvents runs; two EVENT_HOME_WILL_APPEAR sends give a
        // two-element list.
        List<String> out = new ArrayList<>();
        for (Event e : DeviceEventManagerModule.getEmittedEvents()) {
            if (e.name.equals(name)) {
                // Any non-null event data is taken to be a map carrying a "token" string; other
                // data would fail the cast.
                out.add(e.data == null ? null : ((WritableMap) e.data).getString("token"));
            }
        }
        return out;
    }

    static String title(Activity a, int titleBar) {
        // The nested lookup limits the search to the given title bar, so screens with several bars
        // sharing child ids still read the right title.
        return ((TextView) a.findViewById(titleBar).findViewById(R.id.tv_navigator_title)).getText().toString();
    }

    /** Taps the right side of the title bar (its icon or its text, whichever shows). */
    static void tapRight(Activity a, int titleBar) {
        // isShown also checks every ancestor, so the icon is chosen only when it is really on
        // screen; otherwise the text view is tapped, even if that is hidden too.
        View bar = a.findViewById(titleBar);
        View icon = bar.findViewById(R.id.ib_navigator_title_edit);
        (icon.isShown() ? icon : bar.findViewById(R.id.tv_navigator_title_edit)).performClick();
    }

    static boolean rightShows(Activity a, int titleBar, String text) {
        // True only when the text is among the visible texts under the bar's right-hand area, so a
        // hidden label does not count.
        return visibleTexts(a.findViewById(titleBar).findViewById(R.id.ll_navigator_edit)).contains(text);
    }

    /**
     * Returns the resource id the button's drawable was built from, so tests can compare it with
     * R.drawable ids such as the blue and grey tab icons.
     */
    static int icon(Activity a, int button) {
        return shadowOf(((ImageButton) a.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Joins the visible texts into one string, so contains checks can match a substring of any
     * single text.
     */
    static String screenTexts(Activity a, int container) {
        return visibleTexts(a.findViewById(container)).toString();
    }

    /**
     * Only the most recently created popup window is returned; once a newer popup opens, older
     * ones can no longer be reached here.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the item of the popup shown now. */
    static void tapInPopup(int id) {
        // Checking first that the popup is showing makes a tap on an already dismissed popup fail
        // loudly instead of clicking a detached view.
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(id).performClick();
    }

    static Intent started(Activity from, Class<?> cls) {
        // Takes the next started intent off the activity's queue, so calls must follow the order
        // of the starts; with nothing queued the component lookup fails with a null pointer.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    static ReactContext reactContext(Activity a) throws Exception {
        final MainApplication app = (MainApplication) a.getApplication();
        // The React context is created asynchronously after login, so this waits up to 5 s for it
        // before returning.
        waitUntil(() -> app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null, 5000);
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /** JavaScript's NavModule.push from the screen shown now; returns the controller of the screen it opens. */
    static ActivityController<ReactBasicActivity> push(ReactContext js, String screen, String coordinator,
                                                      String title, WritableMap props) {
        // The calling screen must be read before push, because the intent to check is queued on
        // the activity that was current when JavaScript asked.
        Activity from = js.getCurrentActivity();
        js.getNativeModule(NavModule.class).push(screen, coordinator, title, props);
        // Robolectric does not launch started activities itself, so the new screen is built from
        // the queued intent and taken through setup.
        return Robolectric.buildActivity(ReactBasicActivity.class, started(from, ReactBasicActivity.class)).setup();
    }

    static void back(Activity a) {
        // Only the key-down is dispatched, which is enough for the screens here to act on back.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Runs r; true when it asked the JVM to exit. The exit is refused, as the test JVM must live on. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable r) {
        // The current manager is saved and put back in finally, so the JVM's exit behaviour is
        // restored even if r throws something else.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets every other check pass, including the restore in
            // finally; without it the replacement manager would refuse most operations.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Any exit request becomes a SecurityException, which the catch below reports as
                // true. A SecurityException thrown for any other reason is reported the same way.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Waits for the version prompt that follows the given dialog (null: the first one). */
    static AlertDialog versionPrompt(Dialog after) throws Exception {
        // Waits up to 10 s for an AlertDialog that is not `after`; with null, the first
        // AlertDialog shown satisfies the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != after, 10000);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("升级提示", ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().endsWith("2.5.0"));
        return prompt;
    }

    // ---- the main screen -----------------------------------------------------------------------

    @Test
    public void mainScreenTabsEventsVersionPromptAndBack() throws Exception {
        final MainActivity main = Harness.login("demo", "demo1234");
        // The stored token is read right after login and compared with the token carried by each
        // appear event below.
        String token = SaveLoginInfo.getToken();
        // The server has 2.5.0 (250) and the app is 243: the prompt comes; 忽略 closes it.
        AlertDialog prompt = versionPrompt(null);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !prompt.isShowing(), 1000);

        // The React context's start reaches the JS-bundle receiver, which sends the token asked for.
        waitUntil(() -> events("EVENT_GET_TOKEN").size() == 1, 5000);
        assertEquals(token, events("EVENT_GET_TOKEN").get(0));
        assertEquals("首页", title(main, R.id.nt_navigator_title));
        assertTrue(screenTexts(main, R.id.homepage_fragment_layout).contains("einvoice"));
        assertEquals(R.drawable.home_blue, icon(main, R.id.ib_homepage_nav_homepage));

        // The second tap lands on the tab that is already selected; the single
        // EVENT_INVOICELIST_WILL_APPEAR counted below shows it sends no second event.
        main.findViewById(R.id.ib_homepage_nav_wallet).performClick();
        main.findViewById(R.id.ib_homepage_nav_wallet).performClick();
        waitUntil(() -> screenTexts(main, R.id.homepage_fragment_layout).contains("initialScreen: InvoiceFolder"), 2000);
        assertEquals("票夹", title(main, R.id.nt_navigator_title));
        assertEquals(1, events("EVENT_INVOICELIST_WILL_APPEAR").size());
        assertEquals(token, events("EVENT_INVOICELIST_WILL_APPEAR").get(0));
        assertEquals(R.drawable.wallet_blue, icon(main, R.id.ib_homepage_nav_wallet));
        assertEquals(R.drawable.home_grey, icon(main, R.id.ib_homepage_nav_homepage));

        main.findViewById(R.id.ib_homepage_nav_homepage).performClick();
        // get(0) reads the first home-appear event.
        assertEquals(token, events("EVENT_HOME_WILL_APPEAR").get(0));
        assertEquals("首页", title(main, R.id.nt_navigator_title));
        assertEquals(R.drawable.wallet_grey, icon(main, R.id.ib_homepage_nav_wallet));

        main.findViewById(R.id.ib_homepage_nav_invoice_card).performClick();
        assertEquals("名片", title(main, R.id.nt_navigator_title));
        assertEquals(R.drawable.invoice_card_blue, icon(main, R.id.ib_homepage_nav_invoice_card));
        waitUntil(() -> screenTexts(main, R.id.homepage_fragment_layout).contains("北京星河科技有限公司"), 5000);
        // On the cards tab the title bar's right side opens the card editor, unlike the wallet
        // tab, where it opens a menu.
        tapRight(main, R.id.nt_navigator_title);
        started(main, InvoiceCardEditActivity.class);

        main.findViewById(R.id.ib_homepage_nav_mine).performClick();
        waitUntil(() -> screenTexts(main, R.id.homepage_fragment_layout).contains("演示用户"), 5000);
        assertEquals("我的", title(main, R.id.nt_navigator_title));
        assertEquals(R.drawable.mine_blue, icon(main, R.id.ib_homepage_nav_mine));
        assertEquals(R.drawable.invoice_card_grey, icon(main, R.id.ib_homepage_nav_invoice_card));

        // Back once: the hint; back again within 2 s: the main screen finishes and the process exits.
        back(main);
        // The first back only shows the hint toast; the screen stays open, as the next assertion
        // checks.
        waitUntil(() -> "再按一次退出程序".equals(ShadowToast.getTextOfLatestToast()), 1000);
        assertFalse(main.isFinishing());
        // The second back falls inside the 2 s window, so the app asks the JVM to exit; exits
        // refuses that and returns true, and the activity has already been told to finish.
        assertTrue(exits(() -> back(main)));
        assertTrue(main.isFinishing());
    }

    /** The version prompt's other buttons: 更新 opens the download address; a forced update has 退出 and no cancel. */
    @Test
    public void versionPromptUpdateAndForcedExit() throws Exception {
        // Set before login so the release the stub server offers is marked forced; this test
        // expects a prompt that cannot be cancelled and offers 退出.
        StubServer.releaseForce("Y");
        final MainActivity main = Harness.login("demo", "demo1234");
        final AlertDialog forced = versionPrompt(null);
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals("退出", forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(exits(() -> {
            forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling the main looper inside exits runs work the click posted, so an exit asked
            // from posted code is caught too.
            shadowOf(Looper.getMainLooper()).idle();
        }));

        // A second main screen is built from the same intent so a new version check runs;
        // versionPrompt(forced) skips the dialog already seen.
        Activity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        final AlertDialog prompt = versionPrompt(forced);
        assertEquals("更新", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The update button also ends in an exit request; the intent it started is still queued on
        // `again` and is checked after exits returns.
        assertTrue(exits(() -> {
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }));
        Intent view = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://updates.example/download/einvoice-2.5.0.apk", view.getDataString());
    }

    // ---- the collect popup ---------------------------------------------------------------------

    @Test
    public void collectPopup() throws Exception {
        final MainActivity main = Harness.login("demo", "demo1234");
        View collect = main.findViewById(R.id.ib_homepage_nav_invoice_collect);

        collect.performClick();
        assertTrue(visibleTexts(popup().getContentView()).contains("发票采集"));
        tapInPopup(R.id.ib_homepage_nav_scan_collect_img);
        assertFalse(popup().isShowing());
        // The scan started from the popup carries no title extra; the wallet menu's paper import,
        // checked in walletMenu, sets one.
        assertFalse(started(main, ScanPage.class).hasExtra("title"));
        collect.performClick();
        // Tapping the popup's close button dismisses it without starting anything.
        tapInPopup(R.id.ib_homepage_close);
        assertFalse(popup().isShowing());

        collect.performClick();
        tapInPopup(R.id.ib_homepage_nav_handle_collect_img);
        assertFalse(popup().isShowing());
        // The manual entry opens a React screen whose initial props carry empty file and ocrResult
        // values, as the screen text shows.
        ReactBasicActivity manual = Robolectric.buildActivity(ReactBasicActivity.class,
                started(main, ReactBasicActivity.class)).setup().get();
        assertEquals("发票查验", title(manual, R.id.nt_general_title));
        String screen = screenTexts(manual, R.id.fragment_content);
        assertTrue(screen, screen.contains("initialScreen: InvoiceCheck") && screen.contains("screenProps: {file=, ocrResult=}"));

        collect.performClick();
        tapInPopup(R.id.ib_homepage_nav_wechat_wallet_img);
        started(main, SelectInvoiceFromWx.class);
        collect.performClick();
        tapInPopup(R.id.ib_homepage_nav_pdf_input_img);
        started(main, PdfListViewActivity.class);

        // Photo: with camera and storage held, the photo check opens at once.
        shadowOf(main.getApplication()).grantPermissions(CAMERA_STORAGE);
        collect.performClick();
        tapInPopup(R.id.ib_homepage_nav_photo_collect_img);
        started(main, InvoiceCheckActivity.class);
        // Without them they are asked for; a grant of both opens the photo check; a denial of either,
        // or an interrupted request, shows the toast and keeps the main screen.
        shadowOf(main.getApplication()).denyPermissions(CAMERA_STORAGE);
        // Saves the toast count so the final check counts only the toasts from the answers below.
        int toasts = ShadowToast.shownToastCount();
        collect.performClick();
        tapInPopup(R.id.ib_homepage_nav_photo_collect_img);
        // Request code 200 belongs to the popup's photo item; the InvoiceCheck title bar uses 199
        // for the same permissions.
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(200, asked.requestCode);
        assertArrayEquals(CAMERA_STORAGE, asked.requestedPermissions);
        main.onRequestPermissionsResult(200, CAMERA_STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        started(main, InvoiceCheckActivity.class);
        // Clears the queue so the later null check sees only what the denials below might start.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(200, CAMERA_STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请打开相机和存储权限", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(200, CAMERA_STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        main.onRequestPermissionsResult(200, new String[0], new int[0]);
        // Three toasts: one for both denied, one for one of two denied, one for the empty result
        // arrays Android delivers when a request is interrupted.
        assertEquals(3, ShadowToast.shownToastCount() - toasts);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    // ---- the wallet menu -----------------------------------------------------------------------

    @Test
    public void walletMenu() throws Exception {
        final MainActivity main = Harness.login("demo", "demo1234");
        main.findViewById(R.id.ib_homepage_nav_wallet).performClick();

        // On the wallet tab the title bar's right side opens the import and transfer menu, not an
        // editor.
        tapRight(main, R.id.nt_navigator_title);
        tapInPopup(R.id.menu_pdf_import);
        started(main, PdfListViewActivity.class);
        tapRight(main, R.id.nt_navigator_title);
        tapInPopup(R.id.menu_pdf_paper_import);
        Intent paper = started(main, ScanPage.class);
        // The paper import marks its scan as coming from InvoiceCheck and gives it a title, unlike
        // the popup's scan.
        assertEquals("InvoiceCheck", paper.getStringExtra("PYJ_Native_ScanCameFromType"));
        assertEquals("纸票采集", paper.getStringExtra("title"));
        tapRight(main, R.id.nt_navigator_title);
        tapInPopup(R.id.menu_pdf_import_from_wx);
        started(main, SelectInvoiceFromWx.class);

        // Transfer: JS is told, and "取消" takes the "+" place until it is tapped.
        tapRight(main, R.id.nt_navigator_title);
        tapInPopup(R.id.menu_transfer_invoice);
        // Starting a transfer sends exactly one EVENT_TRANSFER_INVOICE to JavaScript and swaps the
        // "+" icon for the text "取消".
        assertEquals(1, events("EVENT_TRANSFER_INVOICE").size());
        assertTrue(rightShows(main, R.id.nt_navigator_title, "取消"));
        assertFalse(main.findViewById(R.id.ib_navigator_title_edit).isShown());
        tapRight(main, R.id.nt_navigator_title);
        assertEquals(1, events("EVENT_CANCLE_TRANSFER").size());
        assertFalse(rightShows(main, R.id.nt_navigator_title, "取消"));
        assertTrue(main.findViewById(R.id.ib_navigator_title_edit).isShown());
        // Once the transfer is cancelled, the restored "+" opens the menu again.
        tapRight(main, R.id.nt_navigator_title);
        assertTrue(visibleTexts(popup().getContentView()).contains("转移发票"));
    }

    // ---- the React screens ---------------------------------------------------------------------

    @Test
    public void reactScreensPushAndPop() throws Exception {
        MainActivity main = Harness.login("demo", "demo1234");
        ReactContext js = reactContext(main);
        WritableNativeMap props = new WritableNativeMap();
        // tagId comes back on the screen as screenProps {tagId=7}, showing the map reaches the
        // React props unchanged.
        props.putString("tagId", "7");

        ActivityController<ReactBasicActivity> tags = push(js, "InvoiceTag", "InvoiceTag", "标签管理", props);
        assertEquals("标签管理", title(tags.get(), R.id.nt_general_title));
        String screen = screenTexts(tags.get(), R.id.fragment_content);
        for (String option : new String[]{"initialScreen: InvoiceTag", "coordinator: InvoiceTag", "title: 标签管理", "screenProps: {tagId=7}"}) {
            assertTrue(screen, screen.contains(option));
        }
        // Each new screen is pushed before the previous one is paused and stopped, the order in
        // which a device starts one activity from another.
        ActivityController<ReactBasicActivity> verify = push(js, "MultipleVerify", "MultipleVerify", "批量查验", null);
        tags.pause().stop();
        ActivityController<ReactBasicActivity> search = push(js, "InvoiceFolderSearch", "InvoiceFolderSearch", "", null);
        verify.pause().stop();
        // An empty title hides the whole title bar on the pushed screen.
        assertEquals(View.GONE, search.get().findViewById(R.id.nt_general_title).getVisibility());

        // The native scan is pushed with its props as extras.
        WritableNativeMap scanProps = new WritableNativeMap();
        scanProps.putString("PYJ_Native_ScanCameFromType", "ScanAddCorp");
        // The name PYJ_Native_Scan opens the native ScanPage instead of a React screen, with each
        // prop copied into the intent's extras.
        js.getNativeModule(NavModule.class).push("PYJ_Native_Scan", "", "", scanProps);
        assertEquals("ScanAddCorp", started(search.get(), ScanPage.class).getStringExtra("PYJ_Native_ScanCameFromType"));

        // pop back to the tag screen: the top one finishes now, the one between as it resumes.
        js.getNativeModule(NavModule.class).pop("InvoiceTag", "", "", null);
        assertTrue(search.get().isFinishing());
        search.pause().stop().destroy();
        verify.restart().resume();
        assertTrue(verify.get().isFinishing());
        verify.pause().stop().destroy();
        tags.restart().resume();
        assertFalse(tags.get().isFinishing());
        // With the target screen reached, no target name is left pending for later resumes.
        assertNull(ReactUtils.getTargetScreenName());
    }

    @Test
    public void reactScreenTitleBarPerCoordinator() throws Exception {
        MainActivity main = Harness.login("demo", "demo1234");
        ReactContext js = reactContext(main);

        ReactBasicActivity tags = push(js, "InvoiceTag", "InvoiceTag", "标签管理", null).get();
        // Clears earlier events so the string below lists only the three title-bar actions.
        DeviceEventManagerModule.clearEmittedEvents();
        tapRight(tags, R.id.nt_general_title);
        tapInPopup(R.id.menu_add);
        tapRight(tags, R.id.nt_general_title);
        tapInPopup(R.id.menu_delete);
        assertTrue(rightShows(tags, R.id.nt_general_title, "完成"));
        tapRight(tags, R.id.nt_general_title);
        assertFalse(rightShows(tags, R.id.nt_general_title, "完成"));
        // Events sent without data show as "null" in each event's text form.
        assertEquals("[EVENT_ADD_TAG null, EVENT_DELETE_TAG null, EVENT_COMPLETE_TAG null]",
                DeviceEventManagerModule.getEmittedEvents().toString());

        ReactBasicActivity cards = push(js, "InvCardView", "InvCardView", "名片", null).get();
        assertTrue(rightShows(cards, R.id.nt_general_title, "新增"));
        tapRight(cards, R.id.nt_general_title);
        // The card editor is told it was opened from the React card view through a boolean extra.
        assertTrue(started(cards, InvoiceCardEditActivity.class).getBooleanExtra("fromInvCardView", false));

        ReactBasicActivity verify = push(js, "MultipleVerify", "MultipleVerify", "批量查验", null).get();
        tapRight(verify, R.id.nt_general_title);
        assertEquals(1, events("EVENT_VERIFY_INVOICE").size());

        // InvoiceCheck: its scan icon asks for camera and storage, then offers image or QR check.
        ReactBasicActivity check = push(js, "InvoiceCheck", "InvoiceCheck", "发票查验", null).get();
        tapRight(check, R.id.nt_general_title);
        PermissionsRequest asked = shadowOf(check).getLastRequestedPermission();
        // Code 199 is this title bar's request; the main screen's photo item uses 200.
        assertEquals(199, asked.requestCode);
        assertArrayEquals(CAMERA_STORAGE, asked.requestedPermissions);
        // The grant is recorded before the result arrives, so a later permission check on the
        // screen also finds it held.
        shadowOf(check.getApplication()).grantPermissions(CAMERA_STORAGE);
        check.onRequestPermissionsResult(199, CAMERA_STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        tapInPopup(R.id.menu_image_verify);
        started(check, InvoiceCheckActivity.class);
        tapRight(check, R.id.nt_general_title);
        tapInPopup(R.id.menu_qr_verify);
        assertEquals("扫码识别", started(check, ScanPage.class).getStringExtra("title"));

        // An image shown over the screen goes with the first back; then the title's back closes the screen.
        js.getNativeModule(NavModule.class).showImageWithFphm("00000101", "044031900111",
                "/piaoeda-web/mobile/bill/image?fpdm=044031900111&fphm=00000101");
        waitUntil(() -> check.findViewById(R.id.iv_show_png).isShown(), 10000);
        back(check);
        // The first back only hides the image; the screen stays open until the title bar's back
        // button is tapped.
        assertFalse(check.findViewById(R.id.iv_show_png).isShown());
        assertFalse(check.isFinishing());
        check.findViewById(R.id.ll_navigator_title_back).performClick();
        assertTrue(check.isFinishing());
    }
}
