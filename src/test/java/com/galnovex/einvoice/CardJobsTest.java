/*
 * Drives the invoice-title card screens end to end in Robolectric against the in-process test
 * server. It covers the card tab list and its swipe menu, the detail page and its clipboard share,
 * and the editor with type switching, server suggestions and validation. Each test starts fresh
 * and logs in as the demo user, whose list begins with one company card and one personal card.
 * Private helpers find the visible list, synthesize finger touches and open swipe menus. Through
 * hold and release, they also block the app's worker tasks to imitate a slow network; a test that
 * holds calls release before it ends.
 */
package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.nextStarted;
import static com.galnovex.einvoice.Harness.visibleTexts;
import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.galnovex.einvoice.customerviews.InvoiceCardInfoItem;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.response.CommonResponse;
import com.galnovex.einvoice.entity.Invoicecard;
import com.galnovex.einvoice.modules.invoicecard.InvoiceCardDetailActivity;
import com.galnovex.einvoice.modules.invoicecard.InvoiceCardEditActivity;
import com.galnovex.einvoice.modules.react.NavModule;
import com.galnovex.einvoice.modules.react.ReactBasicActivity;
import com.galnovex.einvoice.modules.react.ReactNativeFragment;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


/** The invoice-title cards of the card tab, their detail and their editor. */
@RunWith(AppTestRunner.class)
public class CardJobsTest {
    @Before
    public void fresh() {
        // Runs before each test, so no test starts from what the previous one left in the app or
        // on the shared server.
        Harness.freshInstall();
    }

    /** Logs in, taps the card tab and waits for the demo user's rows. */
    private static MainActivity cardTab(int rows) throws Exception {
        // The demo user's list starts with two cards, so most tests call cardTab(2).
        MainActivity main = Harness.login("demo", "demo1234");
        return openCardTab(main, rows);
    }

    private static MainActivity openCardTab(MainActivity main, int rows) throws Exception {
        main.findViewById(R.id.ib_homepage_nav_invoice_card).performClick();
        // Clicking only starts the fetch. The wait polls up to 10 seconds until the visible list
        // holds exactly rows children, so a hidden list from an earlier tab with the old count
        // cannot satisfy it.
        waitUntil(() -> list(main) != null && list(main).getChildCount() == rows, 10000);
        // The new card page fetches twice (onCreateView and onResume); a late reply closes a swipe menu.
        Harness.settle();
        return main;
    }

    /** The shown card list (the tab keeps earlier card fragments, hidden). */
    private static ListView list(MainActivity main) {
        ViewGroup host = main.findViewById(R.id.homepage_fragment_layout);
        // Scans from the last child back, so the newest visible page wins while earlier card pages
        // are still attached. Null means none is visible yet, which the waits tolerate.
        for (int i = host.getChildCount() - 1; i >= 0; i--) {
            View page = host.getChildAt(i);
            if (page.getVisibility() == View.VISIBLE && page.findViewById(R.id.listView) != null) {
                return page.findViewById(R.id.listView);
            }
        }
        return null;
    }

    private static SwipeMenuLayout row(MainActivity main, int i) {
        // The list's children are the SwipeMenuLayout wrappers, counted from the first visible
        // row.
        return (SwipeMenuLayout) list(main).getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void touch(View list, int action, long down, long at, float x, float y) {
        // down is shared by every event of one gesture and at is this event's time. The event
        // comes from MotionEvent's pool, so it is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger's tap on the row, or (dx > 0) a drag of dx dp to the left across it. */
    private static void drag(MainActivity main, int i, float dx) {
        View list = list(main);
        View row = row(main, i);
        float density = main.getResources().getDisplayMetrics().density;
        // Touches land at 70% of the list width and at the row's vertical middle, which keeps the
        // whole gesture inside the chosen row.
        float x = list.getWidth() * 0.7f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, t, t, x, y);
        if (dx > 0) {
            // Two moves, halfway then full, convert dp to pixels. For example, dx 80 at density 2
            // puts the finger 80 px left at 40 ms and 160 px left at 80 ms.
            touch(list, MotionEvent.ACTION_MOVE, t, t + 40, x - dx * density / 2, y);
            touch(list, MotionEvent.ACTION_MOVE, t, t + 80, x - dx * density, y);
        }
        // With dx 0, the up lands where the down did, 100 ms later, which the list takes as a tap
        // on the row.
        touch(list, MotionEvent.ACTION_UP, t, t + 100, x - dx * density, y);
        // Advances the main looper clock by 500 ms, so animations and posted work due in that
        // window run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void menu(MainActivity main, int i, int index) {
        // 80 dp is the drag used to open a row's menu. The assertion stops the test at once if the
        // gesture did not open it.
        drag(main, i, 80);
        assertTrue(row(main, i).isOpen());
        // The tests use index 0 for the edit item and index 1 for the delete item.
        row(main, i).getMenuView().getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Invoicecard card(Intent intent) {
        // Screens opened from a row receive the chosen card as a Serializable under the
        // "invoicecard" key.
        return (Invoicecard) intent.getSerializableExtra("invoicecard");
    }

    /** A slow network: every worker thread of the app waits; counting down gates[0] frees one, gates[1] the rest. */
    private static CountDownLatch[] hold() {
        final CountDownLatch[] gates = {new CountDownLatch(1), new CountDownLatch(1)};
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            // Math.min(i, 1) ties task 0 to gates[0] and every later task to gates[1]. With 4
            // processors, one task waits on gates[0] and three on gates[1].
            final CountDownLatch gate = gates[Math.min(i, 1)];
            MyThreadManager.getInstance().startTask(() -> {
                try {
                    // The 30-second timeout ends a blocked task even if a test never opens its
                    // gate.
                    gate.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, so the pool thread still
                    // sees it.
                    Thread.currentThread().interrupt();
                }
            });
        }
        return gates;
    }

    private static void release(CountDownLatch[] gates) {
        gates[0].countDown();
        // Counting down an already opened latch has no further effect, so release also works after
        // slow[0] was opened alone.
        gates[1].countDown();
    }

    private static void waitToast(String text) throws Exception {
        // Polls up to 10 seconds. ShadowToast only reports the text of the most recent toast.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /**
     * Checks the rows' texts and type icons, that a tap and the menu's edit item open their
     * screens with the chosen card, and that delete asks before removing the row here and on the
     * server.
     */
    @Test
    public void cardListOpensEditsAndDeletes() throws Exception {
        MainActivity main = cardTab(2);
        SwipeMenuLayout first = row(main, 0);
        assertEquals("北京星河科技有限公司", text(first, R.id.tv_invoice_card_item_name));
        assertEquals("91110108MA01ABCD1X", text(first, R.id.tv_invoice_card_item_tax_number));
        ImageView icon = first.findViewById(R.id.iv_invoice_card_image);
        // getCreatedFromResId tells which drawable resource set the icon: text_enterprise for the
        // company card, text_individual for the personal one.
        assertEquals(R.drawable.text_enterprise, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon = row(main, 1).findViewById(R.id.iv_invoice_card_image);
        assertEquals(R.drawable.text_individual, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A tap opens the detail; the swipe menu's first item the editor, both with the card.
        drag(main, 0, 0);
        Intent detail = nextStarted(main, 1000);
        assertEquals(InvoiceCardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("北京星河科技有限公司", card(detail).getCorpName());
        menu(main, 0, 0);
        Intent edit = nextStarted(main, 1000);
        assertEquals(InvoiceCardEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("91110108MA01ABCD1X", card(edit).getTaxPayerNo());

        // Delete asks first: cancel keeps the row, confirm deletes it on the server.
        menu(main, 1, 1);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定要删除吗？", shadowOf(ask).getMessage().toString());
        // Cancel must leave both rows in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> true, 0);
        assertEquals(2, list(main).getChildCount());
        menu(main, 1, 1);
        ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("删除成功");
        // The row goes from the shown list without reopening the tab. The reopening that follows
        // then proves the server list shrank too.
        waitUntil(() -> list(main).getChildCount() == 1, 5000);
        // A fresh card tab reads the server's list again.
        openCardTab(main, 1);
        assertEquals("北京星河科技有限公司", text(row(main, 0), R.id.tv_invoice_card_item_name));
        // A failure reply without datas still gives its code and message.
        CommonResponse failed = CommonResponse.getCommonResponse("{\"code\":\"1003\",\"msg\":\"请重新登录\"}");
        assertEquals("1003", failed.getCode());
        assertEquals("请重新登录", failed.getMsg());
    }

    /**
     * Uses hold to delay every server reply and checks two races. One is sharing a detail before
     * its data arrives. The other is two deletes, both confirmed before either answer.
     */
    @Test
    public void slowNetworkKeepsCardsRight() throws Exception {
        MainActivity main = cardTab(2);
        // 分享 before the detail has arrived copies the (still empty) fields.
        CountDownLatch[] slow = hold();
        // The tap starts the detail fetch while the workers are blocked, so the share below copies
        // what the page holds before any data.
        drag(main, 0, 0);
        InvoiceCardDetailActivity corp = open(nextStarted(main, 1000), InvoiceCardDetailActivity.class);
        corp.findViewById(R.id.btn_invoice_card__detial_shard).performClick();
        waitToast("名片内容已复制");
        release(slow);
        Harness.settle();

        // Two deletes confirmed before the server answers: each answer removes its own card.
        slow = hold();
        // Both rows get their delete confirmed while the server is held, so no removal has come
        // back when the second one is confirmed.
        for (int i = 0; i < 2; i++) {
            menu(main, i, 1);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Opening only gates[0] frees one held task first, so the replies are not let go all at
        // once. The list must still end empty, each reply removing its own card.
        slow[0].countDown();
        waitUntil(() -> list(main).getChildCount() == 0, 10000);
        release(slow);
    }

    private static <T extends android.app.Activity> T open(Intent intent, Class<T> cls) {
        // Checks that the intent targets cls before building, so a wrong screen fails on this
        // assertion rather than on a cast.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The window manager gives the new top window the focus (the suggestions need it).
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
    }

    private static InvoiceCardInfoItem info(InvoiceCardDetailActivity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Reads the company detail's keys and values and checks the shared clipboard text exactly. It
     * opens the editor from the title, then checks that a personal card hides its company rows and
     * shows them after a server-side change and a resume.
     */
    @Test
    public void cardDetailShowsSharesAndEdits() throws Exception {
        MainActivity main = cardTab(2);
        drag(main, 0, 0);
        final InvoiceCardDetailActivity corp = open(nextStarted(main, 1000), InvoiceCardDetailActivity.class);
        final InvoiceCardInfoItem name = info(corp, R.id.icii_invoice_card_detial_name);
        // Values load asynchronously, so the name is awaited before the other rows are read.
        waitUntil(() -> "北京星河科技有限公司".equals(name.getValue()), 10000);
        assertEquals("购方名称", name.getKey());
        assertEquals("购方税号", info(corp, R.id.icii_invoice_card_detial_tax_number).getKey());
        assertEquals("010-62345678", info(corp, R.id.icii_invoice_card_detial_phone_number).getValue());
        // The recipient phone is shown on the page, but the clipboard text checked below does not
        // contain it.
        assertEquals("13800138000", info(corp, R.id.icii_invoice_card_detial_recieve_phone_number).getValue());
        assertNotNull(((ImageView) corp.findViewById(R.id.iv_invoice_card_detial_image)).getDrawable());

        // 分享 copies the card as key:value lines.
        corp.findViewById(R.id.btn_invoice_card__detial_shard).performClick();
        waitToast("名片内容已复制");
        ClipboardManager clip = (ClipboardManager) corp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("购方名称:北京星河科技有限公司\n购方税号:91110108MA01ABCD1X\n地址:北京市海淀区中关村大街1号\n"
                        + "电话:010-62345678\n开户银行:中国工商银行北京中关村支行\n银行账号:0200001234567890123\n",
                clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The title's 编辑 opens the editor with the card.
        ((NavigatorTitle) corp.findViewById(R.id.nt_navigator_title)).getEditView().performClick();
        Intent edit = nextStarted(corp, 1000);
        assertEquals(InvoiceCardEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("91110108MA01ABCD1X", card(edit).getTaxPayerNo());

        // A personal card keeps only its name row.
        drag(main, 1, 0);
        Intent personIntent = nextStarted(main, 1000);
        // The controller is kept so the test can pause and resume this same activity later.
        ActivityController<InvoiceCardDetailActivity> personCtl = Robolectric.buildActivity(InvoiceCardDetailActivity.class, personIntent).setup();
        final InvoiceCardDetailActivity person = personCtl.get();
        final InvoiceCardInfoItem personName = info(person, R.id.icii_invoice_card_detial_name);
        waitUntil(() -> "张明".equals(personName.getValue()) && "名称".equals(personName.getKey()), 10000);
        assertFalse(info(person, R.id.icii_invoice_card_detial_tax_number).isShown());
        assertFalse(info(person, R.id.icii_invoice_card_detial_bank_account).isShown());
        person.findViewById(R.id.btn_invoice_card__detial_shard).performClick();
        waitUntil(() -> true, 0);
        // A personal card copies only its name, under the personal label 名称.
        assertEquals("名称:张明\n", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Made a company's card elsewhere, it shows its rows again when the screen comes back.
        Invoicecard edited = card(personIntent);
        edited.setType("1");
        edited.setTaxPayerNo("91110105MA02EFGH3K");
        // The changed card goes straight to the server's modify endpoint on the test thread,
        // without the editor.
        HttpUtils.doPostJson("https://fapiao.example/piaoeda-web/mobile/invcard/modify?token=" + SaveLoginInfo.getToken(), new Gson().toJson(edited));
        // pause then resume makes the page load the card again. It must now show the tax row it
        // hid before.
        personCtl.pause().resume();
        final InvoiceCardInfoItem personTax = info(person, R.id.icii_invoice_card_detial_tax_number);
        waitUntil(() -> personTax.isShown() && "91110105MA02EFGH3K".equals(personTax.getValue()), 10000);
    }

    /** The shown value field of an editor row (plain or with suggestions). */
    private static EditText field(InvoiceCardEditActivity a, int id) {
        View item = a.findViewById(id);
        View auto = item.findViewById(R.id.et_invoice_card_editor_item_value_autocomplete);
        // Each editor row holds both a plain EditText and an AutoCompleteTextView. The shown one
        // is the one that takes input, such as the name row with suggestions.
        return (EditText) (auto.isShown() ? auto : item.findViewById(R.id.et_invoice_card_editor_item_value));
    }

    private static List<String> shown(InvoiceCardEditActivity a, int id) {
        return visibleTexts(a.findViewById(id));
    }

    private static void save(InvoiceCardEditActivity a, String toast) throws Exception {
        a.findViewById(R.id.btn_invoice_card_edit_save).performClick();
        waitToast(toast);
    }

    /** Saves with success: the server's message, and the editor closes. */
    private static void saved(InvoiceCardEditActivity a, String toast) throws Exception {
        save(a, toast);
        // isFinishing turns true once the editor has called finish after its success toast.
        waitUntil(a::isFinishing, 5000);
    }

    /**
     * Exercises the editor in three ways: a new card from the card tab title, an existing card
     * from the swipe menu, and a new card from the React InvCardView screen. It checks type
     * buttons, server suggestions, validation toasts and the refresh event sent to React.
     */
    @Test
    public void cardEditorAddsAndModifies() throws Exception {
        MainActivity main = cardTab(2);
        ((NavigatorTitle) main.findViewById(R.id.nt_navigator_title)).getEditView().performClick();
        final InvoiceCardEditActivity a = open(nextStarted(main, 1000), InvoiceCardEditActivity.class);
        int name = R.id.icei_invoice_card_edit_purchase_name;
        int tax = R.id.icei_invoice_card_edit_purchase_tax_number;

        // 企业 is chosen at first; the type buttons switch labels, hints and rows.
        assertEquals(Color.WHITE, ((Button) a.findViewById(R.id.btn_invoice_card_edit_item_corp)).getCurrentTextColor());
        a.findViewById(R.id.btn_invoice_card_edit_item_individual).performClick();
        assertEquals(Arrays.asList("名称", "请输入姓名(必填)"), shown(a, name));
        assertFalse(a.findViewById(tax).isShown());
        a.findViewById(R.id.btn_invoice_card_edit_item_organization).performClick();
        assertEquals(Arrays.asList("单位税号", "请输入单位税号"), shown(a, tax));
        a.findViewById(R.id.btn_invoice_card_edit_item_corp).performClick();
        assertEquals(Arrays.asList("购方名称", "请输入购方名称(必填)"), shown(a, name));
        save(a, "请输入购方名称");

        // Two characters bring the server's suggestions; choosing one fills the tax number.
        final AutoCompleteTextView auto = (AutoCompleteTextView) field(a, name);
        auto.requestFocus();
        auto.setText("北京");
        // Two typed characters bring two server suggestions. The tax field then gets "123", three
        // characters, which fits none of 15, 18 or 20, so the save is refused.
        waitUntil(() -> auto.getAdapter().getCount() == 2, 10000);
        field(a, tax).setText("123");
        save(a, "请输入正确的15位或18位或20位纳税人识别号");
        // The old adapter is kept so the wait below only ends on a new adapter with one entry.
        final ListAdapter before = auto.getAdapter();
        auto.requestFocus();
        auto.setText("北京星辰");
        waitUntil(() -> auto.getAdapter() != before && auto.getAdapter().getCount() == 1, 10000);
        // The phone now drops the list down; Robolectric's window never counts as visible for it
        // (robolectric#6912), so the test shows it for the phone. Then a tap on the suggestion.
        auto.showDropDown();
        waitUntil(() -> true, 0);
        ListView drop = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // Clicking the first row of the latest popup list picks the only suggestion, which fills
        // the name and, through the server, the tax number.
        drop.performItemClick(drop.getChildAt(0), 0, 0);
        waitUntil(() -> "91110105MA02EFGH3K".equals(field(a, tax).getText().toString()), 10000);
        assertEquals("北京星辰网络科技有限公司", auto.getText().toString());
        // Typed on a slow network, the earlier suggestions show filtered; the pick is the one shown.
        Harness.settle();
        auto.setText("北京");
        waitUntil(() -> auto.getAdapter().getCount() == 2, 10000);
        // With the workers held, the new text cannot get fresh suggestions. The single entry below
        // must come from the two already loaded.
        CountDownLatch[] slow = hold();
        auto.setText("北京星辰");
        waitUntil(() -> auto.getAdapter().getCount() == 1, 10000);
        auto.showDropDown();
        waitUntil(() -> true, 0);
        drop = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        drop.performItemClick(drop.getChildAt(0), 0, 0);
        release(slow);
        waitUntil(() -> "91110105MA02EFGH3K".equals(field(a, tax).getText().toString()), 10000);

        // "li@" has no domain, so the email check fails and the save stops with its toast.
        field(a, R.id.icei_invoice_card_edit_recieve_email).setText("li@");
        save(a, "收票邮箱格式不正确");
        field(a, R.id.icei_invoice_card_edit_recieve_email).setText("li@einvoice.example");
        // Seven digits are not an 11-digit mobile number, so the recipient phone check fails.
        field(a, R.id.icei_invoice_card_edit_recieve_phone_number).setText("1380013");
        save(a, "收票手机格式不正确");
        field(a, R.id.icei_invoice_card_edit_recieve_phone_number).setText("13900001111");
        saved(a, "添加成功");
        // The tab is reopened and must now hold three rows, with the new card last.
        openCardTab(main, 3);
        assertEquals("北京星辰网络科技有限公司", text(row(main, 2), R.id.tv_invoice_card_item_name));

        // A card being edited (the swipe menu's edit) keeps its type and is saved by modify.
        menu(main, 0, 0);
        InvoiceCardEditActivity b = open(nextStarted(main, 1000), InvoiceCardEditActivity.class);
        assertEquals("91110108MA01ABCD1X", field(b, tax).getText().toString());
        // An existing card's type cannot be switched: the selector row is hidden when editing.
        assertFalse(b.findViewById(R.id.ll_type_selector).isShown());
        field(b, R.id.icei_invoice_card_edit_phone_number).setText("010-88886666");
        saved(b, "修改成功");
        openCardTab(main, 3);

        // From React's InvCardView (JavaScript pushes it): 新增 adds, and the view is told to refresh.
        waitUntil(() -> ReactNativeFragment.mainReactContext != null, 10000);
        // Calls NavModule.push directly, as JavaScript would, to open the InvCardView screen
        // titled 发票抬头.
        ReactNativeFragment.mainReactContext.getNativeModule(NavModule.class).push("InvCardView", "InvCardView", "发票抬头", null);
        ReactBasicActivity cards = open(nextStarted(main, 1000), ReactBasicActivity.class);
        ((NavigatorTitle) cards.findViewById(R.id.nt_general_title)).getEditView().performClick();
        InvoiceCardEditActivity c = open(nextStarted(cards, 1000), InvoiceCardEditActivity.class);
        c.findViewById(R.id.btn_invoice_card_edit_item_individual).performClick();
        field(c, name).setText("王芳");
        field(c, R.id.icei_invoice_card_edit_recieve_email).setText("wang@einvoice.example");
        field(c, R.id.icei_invoice_card_edit_recieve_phone_number).setText("13900001111");
        saved(c, "添加成功");
        // The first EVENT_VIEW_WILL_APPEAR among the emitted device events must carry the login
        // token. get() fails the test if no such event was sent.
        DeviceEventManagerModule.Event event = DeviceEventManagerModule.getEmittedEvents().stream()
                .filter(e -> e.name.equals("EVENT_VIEW_WILL_APPEAR")).findFirst().get();
        assertEquals(SaveLoginInfo.getToken(), ((WritableNativeMap) event.data).getString("token"));
    }
}
