/*
 * Plays through the mine tab of a logged-in main screen and the screens it leads to: profile, name
 * and avatar change, phone binding, password change, feedback, messages and logout. Each test taps
 * and types as a person would, then checks the toasts, the started screens and what the stub
 * server recorded. next and open build the activity a screen started, so the flow moves screen by
 * screen. Some tests keep ActivityControllers so they can later pause and resume earlier screens.
 * Native graphics mode lets decoded and drawn bitmaps be checked pixel by pixel.
 */
package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.nextStarted;
import static com.galnovex.einvoice.Harness.visibleTexts;
import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.modules.login.CheckUser;
import com.galnovex.einvoice.modules.login.LoginPage;
import com.galnovex.einvoice.modules.mine.FeedbackPage;
import com.galnovex.einvoice.modules.mine.GeneralPage;
import com.galnovex.einvoice.modules.mine.ModifyPasswordPage;
import com.galnovex.einvoice.modules.mine.MsgEinvoicePage;
import com.galnovex.einvoice.modules.mine.SetUserName;
import com.galnovex.einvoice.modules.mine.SetUserPortrait;
import com.galnovex.einvoice.modules.mine.UserProfileSettingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import server.StubServer;

/** What a person does from a logged-in main screen's mine tab, through the screens it opens. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineJobsTest {
    /**
     * Runs before every test so each starts from the install state Harness sets up.
     */
    @Before
    public void fresh() {
        Harness.freshInstall();
    }

    // ---- a person's hands and eyes --------------------------------------------------------------

    /** Logs in as Harness.login does, keeping the main screen's lifecycle to come back to it later. */
    static ActivityController<MainActivity> loggedIn(String account, String password) throws Exception {
        // Returns the controller rather than the activity, so tests can later pause and resume the
        // main screen to make it show updated data.
        return logIn(Harness.startLogin(new Intent(Intent.ACTION_MAIN)), account, password);
    }

    static ActivityController<MainActivity> logIn(LoginPage login, String account, String password) throws Exception {
        // Fills both fields before the tap; next then waits up to 15 s for the main screen's
        // start.
        type(login, R.id.et_login_username, account);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.btn_login_login).performClick();
        return next(login, MainActivity.class);
    }

    /** Taps the mine tab. */
    static MainActivity mineTab(MainActivity main) throws Exception {
        main.findViewById(R.id.ib_homepage_nav_mine).performClick();
        // The mine tab's views appear only after the tap is handled, so this waits up to 5 s for
        // the username view to exist.
        waitUntil(() -> main.findViewById(R.id.tv_setting_username) != null, 5000);
        return main;
    }

    /** Builds the screen the given one started, after checking it is of the given class. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) throws Exception {
        // Waits up to 15 s for a start from `from`, then checks the class before building the
        // activity and taking it through setup.
        Intent next = nextStarted(from, 15000);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
        return next(from, cls).get();
    }

    /** Taps the shown view whose text is the given one. */
    static void tap(Activity a, String label) {
        // Searches the whole window depth first and taps the first visible TextView whose text
        // equals the label exactly.
        View v = find(a.getWindow().getDecorView(), label);
        assertTrue("no " + label, v != null);
        v.performClick();
    }

    private static View find(View v, String label) {
        // A view that is invisible or gone hides its whole subtree, so a hidden label with the
        // same text is never tapped.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are tried in order, and the first match in any child is returned, so an
            // earlier sibling wins over a later one.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into an input row (RegisterInputItem) or a plain field. */
    static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        // A RegisterInputItem row holds its EditText under one inner id; a view that is neither
        // fails the cast.
        EditText field = v instanceof EditText ? (EditText) v : (EditText) v.findViewById(R.id.et_register_input_item);
        field.setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the toast with the given text. */
    static void toast(String expected) throws Exception {
        try {
            // Only the latest toast is compared, so a newer toast can hide an expected one; on
            // timeout the error names the toast that was shown.
            waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
        } catch (AssertionError e) {
            throw new AssertionError("toast " + expected + " not shown; latest: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The bitmap an image view shows, null when none. */
    static Bitmap shown(ImageView v) {
        // Drawables that are not BitmapDrawables, and an empty view, both give null, so callers
        // can wait for a loaded image.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** Sends the SMS code to the phone on a CheckUser screen, reads it as from the phone and taps 下一步. */
    static void smsCheck(CheckUser check, String phone) throws Exception {
        type(check, R.id.rii_register_username, phone);
        check.findViewById(R.id.btn_register_sendvertifyCode).performClick();
        // The code is read from the stub server's record of what it sent to that phone, after
        // waiting up to 10 s for it to exist.
        waitUntil(() -> StubServer.smsCode(phone) != null, 10000);
        type(check, R.id.rii_register_vertify_msg_code, StubServer.smsCode(phone));
        check.findViewById(R.id.btn_register_reg).performClick();
    }

    /** The general settings page, opened from the mine tab's 通用设置. */
    static GeneralPage generalPage() throws Exception {
        // Each call logs in again from the login screen and opens the mine tab before reaching the
        // general settings.
        MainActivity main = mineTab(loggedIn("demo", "demo1234").get());
        main.findViewById(R.id.mli_mine_general).performClick();
        return open(main, GeneralPage.class);
    }

    // ---- the screens ------------------------------------------------------------------------------

    @Test
    public void mineTabShowsProfileAndOpensItsScreens() throws Exception {
        MainActivity main = mineTab(loggedIn("demo", "demo1234").get());
        ImageView avatar = (ImageView) main.findViewById(R.id.iv_setting_item_portrait);
        // Waits for both the name and the avatar bitmap, since they arrive separately after the
        // tab shows.
        waitUntil(() -> "演示用户".equals(text(main, R.id.tv_setting_username)) && shown(avatar) != null, 5000);
        assertEquals("demo@einvoice.example", text(main, R.id.tv_setting_email));

        main.findViewById(R.id.ll_userprofile_item).performClick();
        assertEquals(UserProfileSettingActivity.class.getName(), nextStarted(main, 1000).getComponent().getClassName());
        main.findViewById(R.id.mli_mine_general).performClick();
        // The profile row starts its screen plainly, while the general settings are started for a
        // result with request code 0.
        ShadowActivity.IntentForResult general = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GeneralPage.class.getName(), general.intent.getComponent().getClassName());
        assertEquals(0, general.requestCode);
    }

    @Test
    public void profileShowsUserCompaniesAndBindsPhone() throws Exception {
        MainActivity main = mineTab(loggedIn("demo", "demo1234").get());
        main.findViewById(R.id.ll_userprofile_item).performClick();
        UserProfileSettingActivity profile = open(main, UserProfileSettingActivity.class);
        ListView corps = (ListView) profile.findViewById(R.id.corpList);
        // A set adapter means the company list has loaded; the portrait is awaited too before the
        // texts are read.
        waitUntil(() -> corps.getAdapter() != null && shown((ImageView) profile.findViewById(R.id.iv_portrait)) != null, 5000);
        assertTrue(visibleTexts(profile.getWindow().getDecorView()).containsAll(Arrays.asList(
                "演示用户", "demo", "demo@einvoice.example", "13800138000", "北京星河科技有限公司", "财务部", "研发部")));
        // Three rows of two companies: two groups.
        assertEquals(2, corps.getAdapter().getCount());

        // A user without companies or mobile (log out, log in as 李四): the empty marker, and the
        // bind-phone row binds one.
        main.findViewById(R.id.mli_mine_general).performClick();
        GeneralPage general = open(main, GeneralPage.class);
        // Logging out starts the login screen from the general page; nextStarted below picks up
        // that intent to log in as the second user.
        general.findViewById(R.id.btn_general_loginout).performClick();
        main = mineTab(logIn(Harness.startLogin(nextStarted(general, 1000)), "lisi", "lisi1234").get());
        main.findViewById(R.id.ll_userprofile_item).performClick();
        UserProfileSettingActivity bare = open(main, UserProfileSettingActivity.class);
        // The empty flag shows only once the profile has loaded and found no companies.
        waitUntil(() -> bare.findViewById(R.id.emptyFlag).isShown(), 5000);
        assertEquals("未绑定", text(bare, R.id.tv_bind_phone_number));
        bare.findViewById(R.id.ll_bind_phone).performClick();
        CheckUser check = open(bare, CheckUser.class);
        // The same CheckUser screen serves phone binding and password change; the "type" extra
        // tells them apart.
        assertEquals("bindPhone", check.getIntent().getStringExtra("type"));
        smsCheck(check, "13700137000");
        toast("绑定成功");
        assertTrue(check.isFinishing());
        // The server's own record confirms the bound number, not just the toast.
        assertEquals("13700137000", new JSONObject(StubServer.userJson("lisi")).getString("mobile"));
    }

    @Test
    public void changeUserName() throws Exception {
        ActivityController<MainActivity> mainCtl = loggedIn("demo", "demo1234");
        MainActivity main = mineTab(mainCtl.get());
        main.findViewById(R.id.ll_userprofile_item).performClick();
        ActivityController<UserProfileSettingActivity> profileCtl = next(main, UserProfileSettingActivity.class);
        profileCtl.get().findViewById(R.id.ll_profile_setting_username_item).performClick();
        SetUserName setName = open(profileCtl.get(), SetUserName.class);
        assertEquals("演示用户", text(setName, R.id.et_set_username));
        View ok = setName.findViewById(R.id.btn_set_username_finish);

        // A name of spaces only keeps the finish button disabled.
        type(setName, R.id.et_set_username, "  ");
        assertFalse(ok.isEnabled());
        // Each rule pairs an input with the toast the page shows; the button is enabled, but the
        // page refuses and stays open. Seven three-character names make 21 characters, one over
        // the limit.
        String[][] rules = {{"王 小明", "中间不能输入空格"}, {"王小明#", "不能包含特殊字符"},
                {"王小明王小明王小明王小明王小明王小明王小明", "请输入不超过20位"}};
        for (String[] rule : rules) {
            type(setName, R.id.et_set_username, rule[0]);
            assertTrue(ok.isEnabled());
            ok.performClick();
            toast(rule[1]);
            assertFalse(setName.isFinishing());
        }
        // The same name: nothing to send.
        type(setName, R.id.et_set_username, "演示用户");
        ok.performClick();
        toast("操作成功");
        assertTrue(setName.isFinishing());

        profileCtl.get().findViewById(R.id.ll_profile_setting_username_item).performClick();
        setName = open(profileCtl.get(), SetUserName.class);
        type(setName, R.id.et_set_username, "王小明");
        setName.findViewById(R.id.btn_set_username_finish).performClick();
        toast("修改成功");
        SetUserName renamed = setName; // its worker finishes it just after the toast
        waitUntil(renamed::isFinishing, 5000);
        assertEquals("王小明", new JSONObject(StubServer.userJson("demo")).getString("username"));
        // Back on the profile screen, then back on the mine tab.
        profileCtl.pause().resume();
        assertEquals("王小明", text(profileCtl.get(), R.id.tv_userprofile_username));
        profileCtl.pause().stop().destroy();
        mainCtl.pause().resume();
        assertEquals("王小明", text(main, R.id.tv_setting_username));
    }

    /** The avatar screen from the profile's avatar row; its title's more icon opens the panel. */
    static ActivityController<SetUserPortrait> portraitScreen(MainActivity main) throws Exception {
        main.findViewById(R.id.ll_userprofile_item).performClick();
        UserProfileSettingActivity profile = open(main, UserProfileSettingActivity.class);
        profile.findViewById(R.id.ll_user_profile_portrait).performClick();
        return next(profile, SetUserPortrait.class);
    }

    static void panel(SetUserPortrait portrait, int button) {
        // The title's more icon opens the panel, which is read as the latest popup of the app.
        portrait.findViewById(R.id.ib_navigator_title_edit).performClick();
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        panel.getContentView().findViewById(button).performClick();
        // The panel closes itself once a button is tapped.
        assertFalse(panel.isShowing());
    }

    /** The host answers the screen's last permission request. */
    static void answer(SetUserPortrait portrait, String permission, boolean grant) {
        // Only the first requested permission is checked; the grant is recorded before the answer
        // so the screen's own permission check also finds it held.
        ShadowActivity.PermissionsRequest asked = shadowOf(portrait).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        portrait.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    static boolean blue(Bitmap b) {
        // Checks only the centre pixel, with margins that tolerate JPEG loss: pure blue (0, 0,
        // 255) passes and red (255, 0, 0) fails.
        int centre = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.blue(centre) > 200 && Color.red(centre) < 60;
    }

    static Bitmap picture(int color) {
        // A 96 by 96 picture of one solid colour, enough for the centre-pixel check after a
        // decode.
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void changeAvatarByCameraAndAlbum() throws Exception {
        ActivityController<MainActivity> mainCtl = loggedIn("demo", "demo1234");
        MainActivity main = mineTab(mainCtl.get());
        // The phone has a camera app.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.android.camera";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        // Refusals close the screen with their message.
        SetUserPortrait portrait = portraitScreen(main).get();
        panel(portrait, R.id.btn_dialog_takephoto);
        answer(portrait, Manifest.permission.CAMERA, false);
        toast("请打开相机权限");
        assertTrue(portrait.isFinishing());
        portrait = portraitScreen(main).get();
        panel(portrait, R.id.btn_dialog_choosephoto);
        answer(portrait, Manifest.permission.READ_EXTERNAL_STORAGE, false);
        toast("请打开存储权限");
        assertTrue(portrait.isFinishing());

        // Take a photo: the camera permission is asked, then the camera app returns its picture, to
        // the screen recreated while the camera was open.
        ActivityController<SetUserPortrait> portraitCtl = portraitScreen(main);
        portrait = portraitCtl.get();
        panel(portrait, R.id.btn_dialog_takephoto);
        answer(portrait, Manifest.permission.CAMERA, true);
        ShadowActivity.IntentForResult camera = shadowOf(portrait).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The result goes to the recreated instance, so the screen must keep what it needs for the
        // camera result across recreation.
        portrait = portraitCtl.recreate().get();
        // The camera answers with a small bitmap in the "data" extra, the form
        // ACTION_IMAGE_CAPTURE uses when no output file is given.
        shadowOf(portrait).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.RED)));
        assertTrue(shown((ImageView) portrait.findViewById(R.id.iv_setting_portrait_preview)) != null);
        toast("头像上传成功");
        // The server now holds a non-empty logo, which the album step below must replace.
        String logo = new JSONObject(StubServer.userJson("demo")).getString("logo");
        assertFalse(logo.isEmpty());

        // Choose from the album: the storage permission is asked, then the gallery returns a picture's uri.
        portrait = portraitScreen(main).get();
        panel(portrait, R.id.btn_dialog_choosephoto);
        answer(portrait, Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ShadowActivity.IntentForResult gallery = shadowOf(portrait).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The parent directory may not exist yet, so it is created before the JPEG is written.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "blue.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The upload toast below has the same text as the one already shown, so clearing toasts
        // makes the wait see only the new one.
        ShadowToast.reset();
        // receiveResult matches the gallery intent to its request code, so the screen gets the
        // picture's uri as a normal album answer.
        shadowOf(portrait).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(blue(shown((ImageView) portrait.findViewById(R.id.iv_setting_portrait_preview))));
        toast("头像上传成功");
        String logo2 = new JSONObject(StubServer.userJson("demo")).getString("logo");
        assertFalse(logo.equals(logo2));
        // The new logo is also saved locally as the portrait, where the mine tab reads it.
        assertEquals(logo2, SaveLoginInfo.loginInfo.getString("portrait", ""));

        // Kept as the portrait and shown on the mine tab: its centre is blue.
        mainCtl.pause().resume();
        ImageView avatar = (ImageView) main.findViewById(R.id.iv_setting_item_portrait);
        waitUntil(() -> shown(avatar) != null && blue(shown(avatar)), 5000);
    }

    @Test
    public void changePasswordThenLogInWithIt() throws Exception {
        GeneralPage general = generalPage();
        general.findViewById(R.id.mli_general_modify_password).performClick();
        CheckUser check = open(general, CheckUser.class);
        // The "type" extra makes the shared CheckUser screen lead on to the password page.
        assertEquals("modifypassword", check.getIntent().getStringExtra("type"));
        smsCheck(check, "13800138000");
        ModifyPasswordPage modify = open(check, ModifyPasswordPage.class);

        // Each row gives old, new and confirm passwords and the toast expected; "ab12" has 4
        // characters, below the 6 the range needs.
        String[][] rules = {{"", "", "", "请输入旧密码"}, {"demo1234", "", "", "请输入新密码"},
                {"demo1234", "new'pass1", "new'pass1", "不能包含特殊字符（'）"},
                {"demo1234", "ab12", "ab12", "请输入6~20位字符"},
                {"demo1234", "newpass1", "", "请输入确认密码"},
                {"demo1234", "newpass1", "newpass2", "两次输入的密码不一致"},
                {"wrong123", "newpass1", "newpass1", "原密码错误"}};
        for (String[] rule : rules) {
            type(modify, R.id.rii_old_password, rule[0]);
            type(modify, R.id.rii_new_password, rule[1]);
            type(modify, R.id.rii_new_password_confirm, rule[2]);
            modify.findViewById(R.id.btn_modifypwd_commit).performClick();
            toast(rule[3]);
        }
        // After every refusal the server still accepts the old password, so no bad attempt changed
        // it.
        assertTrue(StubServer.checkPassword("demo", "demo1234"));

        type(modify, R.id.rii_old_password, "demo1234");
        type(modify, R.id.rii_new_password, "newpass1");
        type(modify, R.id.rii_new_password_confirm, "newpass1");
        modify.findViewById(R.id.btn_modifypwd_commit).performClick();
        toast("密码修改成功，请重新登录");
        // A successful change finishes the page and starts the login screen, which the next line
        // confirms.
        Intent back = nextStarted(modify, 10000);
        assertEquals(LoginPage.class.getName(), back.getComponent().getClassName());
        assertTrue(modify.isFinishing());
        assertTrue(StubServer.checkPassword("demo", "newpass1"));

        // Logging in with the new password must reach the main screen, or next fails.
        logIn(Harness.startLogin(back), "demo", "newpass1");
    }

    @Test
    public void feedbackIsCheckedThenSent() throws Exception {
        GeneralPage general = generalPage();
        general.findViewById(R.id.mli_general_feedback).performClick();
        FeedbackPage feedback = open(general, FeedbackPage.class);

        tap(feedback, "提交");
        toast("反馈意见不能为空");
        type(feedback, R.id.et_feedback_msg, "查验结果页希望能显示开票日期");
        // The counter shows the message's 14 characters against a limit of 200.
        assertEquals("14/200", text(feedback, R.id.tv_feedback_count));
        tap(feedback, "提交");
        toast("请输入您的联系方式");
        type(feedback, R.id.et_feedback_username, "12345");
        tap(feedback, "提交");
        toast("联系方式格式不正确");
        // None of the three refusals reached the server.
        assertTrue(StubServer.feedback().isEmpty());
        // Spaces pass the page's check; the server refuses them and the page says so.
        type(feedback, R.id.et_feedback_msg, "   ");
        type(feedback, R.id.et_feedback_username, "13800138000");
        tap(feedback, "提交");
        toast("请输入反馈内容");
        assertFalse(feedback.isFinishing());

        type(feedback, R.id.et_feedback_msg, "查验结果页希望能显示开票日期");
        tap(feedback, "提交");
        toast("操作成功");
        assertTrue(feedback.isFinishing());
        // The server records the contact and the message together, in that form.
        assertEquals("[13800138000: 查验结果页希望能显示开票日期]", StubServer.feedback().toString());
    }

    @Test
    public void messagesShowTheServiceNotice() throws Exception {
        GeneralPage general = generalPage();
        general.findViewById(R.id.mli_general_msg).performClick();
        MsgEinvoicePage msg = open(general, MsgEinvoicePage.class);
        waitUntil(() -> text(msg, R.id.t_v_msg).contains("升级维护"), 10000);
        assertTrue(msg.findViewById(R.id.t_v_hello).isShown());

        // Switches the stub server to having no notice, so the page shows the empty text and hides
        // the greeting.
        StubServer.notice("N");
        general.findViewById(R.id.mli_general_msg).performClick();
        MsgEinvoicePage none = open(general, MsgEinvoicePage.class);
        waitUntil(() -> "暂无消息。".equals(text(none, R.id.t_v_msg)), 10000);
        assertFalse(none.findViewById(R.id.t_v_hello).isShown());
    }

    @Test
    public void logOutReturnsToLoginForm() throws Exception {
        GeneralPage general = generalPage();
        // A password is stored before logout, so the empty value checked later shows logout
        // cleared it.
        assertFalse(SaveLoginInfo.getPassword().isEmpty());
        general.findViewById(R.id.btn_general_loginout).performClick();
        Intent out = nextStarted(general, 1000);
        assertEquals(LoginPage.class.getName(), out.getComponent().getClassName());
        // Exact equality means no flag is set beyond clearing the task and starting a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, out.getFlags());
        assertTrue(general.isFinishing());

        // No 3 s splash: the form is there well before.
        LoginPage login = Robolectric.buildActivity(LoginPage.class, out).setup().get();
        waitUntil(() -> login.findViewById(R.id.iv_splash_img).getVisibility() == View.GONE, 2000);
        // Logging out cleared the stored password.
        assertEquals("", SaveLoginInfo.getPassword());
        // The sleep takes the elapsed time past the 3 s a splash would last, so a delayed jump
        // from the login form would be queued by now.
        Thread.sleep(2000);
        waitUntil(() -> true, 0);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login_login).getVisibility());
    }
}
