/*
 * Runs login and account flows as a person would, against the stub server: each test starts from
 * `Harness.freshInstall`. It taps only views that are shown and clickable, and waits on toasts,
 * visibility or started intents instead of fixed sleeps. `next()` turns each started intent into a
 * set-up activity, so a flow walks from screen to screen, such as `LoginPage` → `CheckUser` →
 * `SettingInfo` → `ModifySuccess` → `MainActivity`. `StubServer` both seeds the server (notice,
 * users) and supplies the codes a person would read off an SMS or a picture.
 */
package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.nextStarted;
import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.details.ShortcutBadger;
import com.galnovex.einvoice.modules.login.AboutEinvoicePage;
import com.galnovex.einvoice.modules.login.CheckUser;
import com.galnovex.einvoice.modules.login.LoginPage;
import com.galnovex.einvoice.modules.login.ModifySuccess;
import com.galnovex.einvoice.modules.login.ProtocolPage;
import com.galnovex.einvoice.modules.login.SettingInfo;
import com.galnovex.einvoice.modules.mine.GeneralPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** Login and account jobs: start, log in, auto-login, register, forgot password, protocol and About pages. */
@RunWith(AppTestRunner.class)
public class LoginJobsTest {
    /**
     * A number not yet registered on the stub server, unlike the seeded 13800138000, which the
     * register flow rejects as taken.
     */
    private static final String NEW_PHONE = "13900139000";

    @Before
    public void fresh() {
        Harness.freshInstall();
    }


    @Test
    public void startShowsGuideOnceOverlayWithoutNetworkAndHidesNoticeN() throws Exception {
        // State before the first launch: a stored user name, a badge count of 3, a server notice
        // of "N" and no active network.
        SaveLoginInfo.setUsername("demo");
        ShortcutBadger.setNumber(3);
        StubServer.notice("N");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        // Only `create()` runs here, so the hierarchy listener can be set on `rl_login_main`
        // before the rest of the lifecycle; every child added from then on is recorded.
        ActivityController<LoginPage> controller = Robolectric.buildActivity(LoginPage.class, launcher()).create();
        LoginPage first = controller.get();
        List<View> added = new ArrayList<>();
        ((ViewGroup) first.findViewById(R.id.rl_login_main)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        controller.start().postCreate(null).resume().visible();
        toast("当前网络不可用");
        assertTrue(first.findViewById(R.id.rl_main_reload).isShown());
        // Starting the login screen resets the launcher badge from 3 to 0.
        assertEquals(0, ShortcutBadger.getNumber());
        // The first run shows the guide over everything; a tap (or its own 5 s) closes it for good.
        waitUntil(() -> added.stream().anyMatch(v -> v instanceof ViewPager), 10000);
        View guide = first.findViewById(R.id.ib_guide_view1);
        // The guide may already have closed on its own 5 s timer, so it is tapped only if still
        // there. The wait below allows 6 s to cover that timer.
        if (guide != null) {
            tap(guide);
        }
        waitUntil(() -> first.findViewById(R.id.ib_guide_view1) == null, 6000);
        // The guide flag is now false, which is why the second launch at the end shows no guide.
        assertFalse(SaveLoginInfo.getGuidePage());
        // 重新加载 and 检查网络 while still offline keep the one overlay; once a network is up it goes.
        int toasts = ShadowToast.shownToastCount();
        tap(first.findViewById(R.id.ll_main_refresh));
        tap(first.findViewById(R.id.ll_main_checkNetwork));
        // Each tap while offline shows exactly one more toast and leaves the overlay up.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertTrue(first.findViewById(R.id.rl_main_reload).isShown());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The expected toast names WIFI, so the shadow network info gets that type name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the name a phone gives Wi-Fi
        shadowOf(cm).setActiveNetworkInfo(wifi);
        tap(first.findViewById(R.id.ll_main_refresh));
        toast("当前是WIFI网络");
        // The overlay is removed from the hierarchy, not merely hidden, so it can no longer be
        // found.
        assertNull(first.findViewById(R.id.rl_main_reload));
        // The form: last user name filled in; the server's notice says N, so its button goes.
        assertEquals("demo", text(first, R.id.et_login_username));
        waitUntil(() -> first.findViewById(R.id.btn_user_msg).getVisibility() == View.GONE, 10000);

        // A second launcher start of the same install, which must skip the guide.
        LoginPage second = launch();
        waitUntil(() -> second.findViewById(R.id.iv_splash_img).getVisibility() == View.GONE, 10000);
        assertNull(second.findViewById(R.id.ib_guide_view1));
    }

    @Test
    public void logInStoresProfileAndOpensMain() throws Exception {
        LoginPage login = Harness.startLogin(new Intent(Intent.ACTION_MAIN));
        type(login, R.id.et_login_username, "demo");
        tap(login.findViewById(R.id.btn_login_login));
        toast("请输入密码");
        assertEquals("", SaveLoginInfo.getPassword()); // no request: login stores the password before sending
        type(login, R.id.et_login_password, "wrong-pass");
        ((EditText) login.findViewById(R.id.et_login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        toast("用户名或密码错误");

        type(login, R.id.et_login_password, "demo1234");
        tap(login.findViewById(R.id.btn_login_login));
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
        // The stored profile is checked field by field against the stub server's JSON for the same
        // user.
        JSONObject user = new JSONObject(StubServer.userJson("demo"));
        assertEquals("demo", SaveLoginInfo.getUsercode());
        assertEquals(user.getString("mobile"), SaveLoginInfo.getMobile());
        assertEquals(user.getString("logo"), SaveLoginInfo.loginInfo.getString("portrait", null));
        assertEquals(user.getString("unionid"), SaveLoginInfo.getUnionId());
    }

    @Test
    public void nextStartLogsInByItselfButNotAfterLogout() throws Exception {
        Harness.login("demo", "demo1234");
        String token = SaveLoginInfo.getToken();

        LoginPage again = launch();
        next(again, MainActivity.class);
        assertTrue(again.isFinishing());
        // A new token shows that the second start made a fresh login request by itself.
        assertNotEquals(token, SaveLoginInfo.getToken());

        GeneralPage general = Robolectric.buildActivity(GeneralPage.class).setup().get();
        tap(general.findViewById(R.id.btn_general_loginout));
        LoginPage afterLogout = next(general, LoginPage.class);
        // Real time passes with the looper running, to give any auto-login the chance to start
        // `MainActivity`. None may start after logout, and the stored password is emptied.
        pause(4000);
        assertNull(shadowOf(afterLogout).getNextStartedActivity());
        assertFalse(afterLogout.isFinishing());
        assertEquals("", SaveLoginInfo.getPassword());
    }

    @Test
    public void registerBySmsCodeThenLogInFromSuccess() throws Exception {
        LoginPage login = Harness.startLogin(new Intent(Intent.ACTION_MAIN));
        tap(login.findViewById(R.id.btn_login_register));
        CheckUser check = next(login, CheckUser.class);
        TextView send = (TextView) check.findViewById(R.id.btn_register_sendvertifyCode);
        tap(send);
        toast("请输入手机号");
        // Validation order: an empty number, then a 10-digit one, then the already registered one,
        // each with its own toast.
        input(check, R.id.rii_register_username, "1380013800");
        tap(send);
        toast("请输入正确的手机号");
        input(check, R.id.rii_register_username, "13800138000");
        tap(send);
        toast("该手机号已注册");

        input(check, R.id.rii_register_username, NEW_PHONE);
        tap(send);
        waitSent(check, NEW_PHONE);
        assertEquals("60s", send.getText().toString());
        assertFalse(send.isClickable());
        // `idleFor` advances the main looper's clock, so the countdown runs without real waiting:
        // 60s, then 59s after one second, then the resend label once 61 seconds have passed in
        // all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", send.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("再次发送", send.getText().toString());
        // Asking again within the server's window brings the picture code.
        tap(send);
        View picture = check.findViewById(R.id.ib_vertify_code);
        waitUntil(picture::isShown, 10000);
        assertFalse(check.findViewById(R.id.tv_has_send_message).isShown());
        input(check, R.id.rii_register_vertify_pic_code, "####");
        tap(send);
        toast("图形验证码错误");
        // A used picture is spent: a tap on it draws a new one, whose code a person reads off it.
        String oldUuid = ReflectionHelpers.getField(check, "UUID");
        tap(picture);
        waitUntil(() -> !oldUuid.equals(ReflectionHelpers.getField(check, "UUID")), 10000);
        input(check, R.id.rii_register_vertify_pic_code, StubServer.pictureCode(ReflectionHelpers.getField(check, "UUID")));
        tap(send);
        waitSent(check, NEW_PHONE);

        tap(check.findViewById(R.id.btn_register_reg));
        toast("请输入验证码");
        String code = StubServer.smsCode(NEW_PHONE);
        // A wrong code that is sure to differ from the real one: 111111 if the real code is
        // 000000, else 000000.
        input(check, R.id.rii_register_vertify_msg_code, code.equals("000000") ? "111111" : "000000");
        tap(check.findViewById(R.id.btn_register_reg));
        toast("短信验证码错误");
        input(check, R.id.rii_register_vertify_msg_code, code);
        tap(check.findViewById(R.id.btn_register_reg));
        toast("验证成功");
        SettingInfo setting = next(check, SettingInfo.class);
        assertTrue(check.isFinishing());
        input(setting, R.id.rii_new_password, "fresh123");
        tap(setting.findViewById(R.id.btn_register_setting_password_finish));
        ModifySuccess success = next(setting, ModifySuccess.class);
        assertEquals("注册成功", text(success, R.id.tv_registered_successful));
        // The stub server confirms that the new account now has the password set on `SettingInfo`.
        assertTrue(StubServer.checkPassword(NEW_PHONE, "fresh123"));

        tap(success.findViewById(R.id.btn_to_main_activity));
        next(success, MainActivity.class);
        assertTrue(success.isFinishing());
    }

    @Test
    public void forgotPasswordSetsNewPasswordAndReturnsToLogin() throws Exception {
        LoginPage login = Harness.startLogin(new Intent(Intent.ACTION_MAIN));
        tap(login.findViewById(R.id.btn_login_forget_pwd));
        CheckUser check = next(login, CheckUser.class);
        // Uses the seeded registered number, since the forgot-password path needs an existing
        // account.
        input(check, R.id.rii_register_username, "13800138000");
        tap(check.findViewById(R.id.btn_register_sendvertifyCode));
        waitSent(check, "13800138000");
        input(check, R.id.rii_register_vertify_msg_code, StubServer.smsCode("13800138000"));
        tap(check.findViewById(R.id.btn_register_reg));
        SettingInfo setting = next(check, SettingInfo.class);
        input(setting, R.id.rii_new_password, "renewed99");
        tap(setting.findViewById(R.id.btn_register_setting_password_finish));
        toast("操作成功");
        LoginPage back = next(setting, LoginPage.class);

        // The login screen started after the reset shows its splash again, so the form is used
        // only once the splash is gone.
        waitUntil(() -> back.findViewById(R.id.iv_splash_img).getVisibility() == View.GONE, 10000);
        type(back, R.id.et_login_username, "13800138000");
        type(back, R.id.et_login_password, "demo1234");
        tap(back.findViewById(R.id.btn_login_login));
        // The seed password no longer works; only the new one reaches `MainActivity`.
        toast("用户名或密码错误");
        type(back, R.id.et_login_password, "renewed99");
        tap(back.findViewById(R.id.btn_login_login));
        next(back, MainActivity.class);
    }

    @Test
    public void protocolPageClosesAndAboutShowsVersion() throws Exception {
        LoginPage login = Harness.startLogin(new Intent(Intent.ACTION_MAIN));
        tap(login.findViewById(R.id.btn_user_protocol));
        ProtocolPage protocol = next(login, ProtocolPage.class);
        // Reads the page as a person does; the title text is among the visible texts.
        assertTrue(Harness.visibleTexts(protocol.getWindow().getDecorView()).contains("用户协议"));
        tap(protocol.findViewById(R.id.ll_generaltitle_back));
        assertTrue(protocol.isFinishing());

        GeneralPage general = Robolectric.buildActivity(GeneralPage.class).setup().get();
        tap(general.findViewById(R.id.mli_general_about));
        AboutEinvoicePage about = next(general, AboutEinvoicePage.class);
        // The About page labels both its version and publish-time lines, and both are checked as
        // full strings.
        assertEquals("版本信息：2.4.3", text(about, R.id.tv_about_version));
        assertEquals("发布时间：2019-11-27", text(about, R.id.tv_about_publictime));
    }

    // ---- what a person does ---------------------------------------------------------------------

    /** What the phone's launcher starts the app with. */
    private static Intent launcher() {
        // The same intent the phone's launcher sends, taken from the package manager for this
        // package.
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the app as the launcher does. */
    private static LoginPage launch() {
        return Robolectric.buildActivity(LoginPage.class, launcher()).setup().get();
    }

    /** A tap on a view a person can see and tap. */
    private static void tap(View v) throws Exception {
        // Fails the test instead of clicking a view a person could not see or tap.
        assertTrue(v.isShown() && v.isClickable());
        v.performClick();
        // A condition that is already true with no wait runs the main looper once, so whatever the
        // click posted has run before the next step.
        waitUntil(() -> true, 0);
    }

    /**
     * Sets the text directly; no key events or input-method calls are made.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types into a RegisterInputItem's field. */
    private static void input(Activity a, int id, String text) {
        ((EditText) a.findViewById(id).findViewById(R.id.et_register_input_item)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so if the same text is already the latest, the wait
     * passes at once.
     */
    private static void toast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    private static void waitSent(CheckUser check, String phone) throws Exception {
        TextView sent = (TextView) check.findViewById(R.id.tv_has_send_message);
        // The sent message must be shown and must be exactly the fixed prefix followed by the
        // phone number.
        waitUntil(() -> sent.isShown() && ("我们已发送短信至" + phone).equals(sent.getText().toString()), 10000);
    }

    /** The screen the given one started, created as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        Intent intent = nextStarted(from, 15000);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The started activity is built with the very intent that was sent, so its extras reach
        // it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void pause(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The limit is one second longer than the pause, so the condition becomes true before the
        // timeout can fire, while the looper keeps running throughout.
        waitUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
    }
}
