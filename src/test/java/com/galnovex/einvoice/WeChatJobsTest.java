/*
 * The test acts as WeChat towards the app's bundled WeChat SDK. installWeChat registers
 * com.tencent.mm with the signature the SDK expects, read by reflection from the SDK itself.
 * sentToWeChat takes the request the SDK started, and reply packs a response into a bundle and
 * sends it through the SDK's MMessageActV2 channel from a context that reports WeChat's package,
 * then builds the WXEntryActivity that this starts. WeChatProvider records the card-chooser
 * request the SDK passes as query arguments. The four tests cover login with phone binding, a bind
 * cancelled in WeChat, the signed card-chooser request and the import of two cards, checked
 * against the stub server.
 */
package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.nextStarted;
import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.modules.login.CheckUser;
import com.galnovex.einvoice.modules.login.LoginPage;
import com.galnovex.einvoice.modules.mine.UserProfileSettingActivity;
import com.galnovex.einvoice.modules.react.ReactNativeFragment;
import com.galnovex.einvoice.utils.LoginUtils;
import com.galnovex.einvoice.wxapi.SelectInvoiceFromWx;
import com.galnovex.einvoice.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Scanner;

import server.StubServer;

/**
 * WeChat login and binding, the card-package chooser and the card-package import.
 * The test plays the WeChat app: it installs com.tencent.mm, reads what the app's SDK sends it and
 * answers through the SDK's own channel to the app's WXEntryActivity.
 */
@RunWith(AppTestRunner.class)
public class WeChatJobsTest {
    /**
     * The app id written into replies and card items, and expected as the first field of the
     * card-chooser request.
     */
    private static final String APP_ID = "YOUR_WX_APP_ID";
    /**
     * The phone entered when binding; the stub server's SMS code and user record are looked up by
     * it.
     */
    private static final String PHONE = "13800138000";

    @Before
    public void fresh() {
        Harness.freshInstall();
    }

    @Test
    public void weChatLoginBindsPhoneAndOpensMain() throws Exception {
        LoginPage login = Harness.startLogin(new Intent(Intent.ACTION_MAIN));
        login.findViewById(R.id.ll_login_from_wx).performClick();
        // Without the WeChat package installed the login button only toasts.
        toast("您未安装微信");

        installWeChat();
        login.findViewById(R.id.ll_login_from_wx).performClick();
        // The SDK request is rebuilt from the started intent's extras to read its scope and state.
        SendAuth.Req req = new SendAuth.Req(sentToWeChat().getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("einvoice_login", req.state);

        // The person agrees in WeChat; its reply carries a sign-in code and the request's state.
        SendAuth.Resp resp = new SendAuth.Resp();
        // nanoTime makes the sign-in code differ on each run; the state is echoed back as the
        // reply must carry the request's.
        resp.code = "wxcode" + System.nanoTime();
        resp.state = req.state;
        WXEntryActivity entry = reply(resp);
        // Handling the reply exchanges the code with the server, so up to 10000 ms is allowed
        // before the bind screen starts.
        Intent bind = nextStarted(entry, 10000);
        assertEquals(CheckUser.class.getName(), bind.getComponent().getClassName());
        assertEquals("bindWx", bind.getStringExtra("type"));
        assertTrue(entry.isFinishing());

        CheckUser check = Robolectric.buildActivity(CheckUser.class, bind).setup().get();
        type(check, R.id.rii_register_username, PHONE);
        check.findViewById(R.id.btn_register_sendvertifyCode).performClick();
        // The code sent by SMS is read back from the stub server once it exists and typed into the
        // bind form.
        waitUntil(() -> StubServer.smsCode(PHONE) != null, 10000);
        type(check, R.id.rii_register_vertify_msg_code, StubServer.smsCode(PHONE));
        check.findViewById(R.id.btn_register_reg).performClick();
        Intent main = nextStarted(check, 10000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // The account of that phone is now bound to this WeChat user, and had no avatar: it takes the
        // WeChat head image. The profile is stored on the phone.
        waitUntil(() -> !SaveLoginInfo.getUnionId().isEmpty(), 10000);
        JSONObject user = new JSONObject(StubServer.userJson(PHONE));
        assertEquals(user.getString("unionid"), SaveLoginInfo.getUnionId());
        // The server user now has a head image and the stored profile has a portrait, while the
        // usercode stays demo.
        assertFalse(user.getString("logo").isEmpty());
        assertFalse(SaveLoginInfo.loginInfo.getString("portrait", "").isEmpty());
        assertEquals("demo", SaveLoginInfo.getUsercode());
        // Main is set up before the profile screen, which must show the bound row and hide the
        // bind row.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Activity profile = Robolectric.buildActivity(UserProfileSettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_has_bind_wx).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.ll_bind_wx).getVisibility());
    }

    @Test
    public void profileBindRowAsksWeChatAndCancelCloses() throws Exception {
        Harness.login("demo", "demo1234");
        // The profile screen reads the stored usercode, so the test waits until login has stored
        // it.
        waitUntil(() -> "demo".equals(SaveLoginInfo.getUsercode()), 10000);
        Activity profile = Robolectric.buildActivity(UserProfileSettingActivity.class).setup().get();
        profile.findViewById(R.id.ll_bind_wx).performClick();
        // The profile screen's toast differs from the login screen's, ending with ！.
        toast("您未安装微信！");

        installWeChat();
        profile.findViewById(R.id.ll_bind_wx).performClick();
        SendAuth.Req req = new SendAuth.Req(sentToWeChat().getExtras());
        assertEquals("einvoice_bind", req.state);

        // The person cancels in WeChat: the reply closes the entry screen and opens nothing.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.state = req.state;
        WXEntryActivity entry = reply(resp);
        assertTrue(entry.isFinishing());
        // A cancel reply closes the entry screen and starts no activity, so the queue is empty.
        assertNull(shadowOf(entry).getNextStartedActivity());

        // WeChat refuses its profile (an expired token): the server's profile is still stored.
        SaveLoginInfo.setUserinfo(null);
        LoginUtils.fetchUserInfoWithWx("openid", "expired");
        waitUntil(() -> "demo".equals(SaveLoginInfo.getUserinfo().optString("usercode")), 10000);
    }

    @Test
    public void cardPackageChooserSendsSignedRequest() throws Exception {
        // The provider is registered at the SDK's authority before login, so the SDK's
        // card-chooser query lands in it.
        WeChatProvider weChat = Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        installWeChat();
        MainActivity main = Harness.login("demo", "demo1234");
        main.findViewById(R.id.ib_homepage_nav_invoice_collect).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ib_homepage_nav_wechat_wallet_img).performClick();
        Intent open = nextStarted(main, 5000);
        final SelectInvoiceFromWx select = Robolectric.buildActivity(SelectInvoiceFromWx.class, open).setup().get();
        // The selector shows its loading animation, then closes once the request is handed to
        // WeChat.
        assertEquals(View.VISIBLE, select.findViewById(R.id.avi_animation).getVisibility());
        waitUntil(select::isFinishing, 10000);

        // What WeChat received: app id, location, sign type, signature, time stamp, nonce, card id,
        // card type, multi-select, transaction.
        String[] req = weChat.chooseCard;
        assertEquals(APP_ID, req[0]);
        assertEquals("SHA1", req[2]);
        assertEquals("INVOICE", req[7]);
        assertEquals("1", req[8]);
        // WeChat checks the signature with the wx_card ticket its server issued for the app's token.
        String token = new JSONObject(get("https://wx-service.example/wxservice/weixin/oldToken?random_code=wechat")).getString("datas");
        String ticket = new JSONObject(get("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=" + token + "&type=wx_card")).getString("ticket");
        String[] signed = {ticket, APP_ID, req[4], req[5], req[7]};
        Arrays.sort(signed);
        assertEquals(sha1(String.join("", signed)), req[3]);
    }

    @Test
    public void cardPackageReplyImportsBothInvoices() throws Exception {
        Harness.login("demo", "demo1234");
        // The refresh event needs the main React context, so the reply is only sent once it
        // exists.
        waitUntil(() -> ReactNativeFragment.mainReactContext != null, 10000);
        int stored = StubServer.storedPdfCount("demo");

        ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
        // Two card items, each with a card id, an encrypted code and the app id, as the chooser's
        // reply carries them.
        resp.cardItemList = "[{\"card_id\":\"pWxInvoiceCard0001\",\"encrypt_code\":\"wxEnc0001AbCdEfGh\",\"app_id\":\"" + APP_ID + "\"},"
                + "{\"card_id\":\"pWxInvoiceCard0002\",\"encrypt_code\":\"wxEnc0002IjKlMnOp\",\"app_id\":\"" + APP_ID + "\"}]";
        final WXEntryActivity entry = reply(resp);
        // Both invoices are fetched and uploaded before the screen closes, which can take up to
        // 20000 ms.
        waitUntil(entry::isFinishing, 20000);
        assertEquals(stored + 2, StubServer.storedPdfCount("demo"));
        toast("成功导入2张发票");
        boolean refreshed = false;
        for (DeviceEventManagerModule.Event e : DeviceEventManagerModule.getEmittedEvents()) {
            // The event may be anywhere in the emitted list, so every event is checked by name.
            refreshed |= e.name.equals("EVENT_IMPORT_PDF_REFRESH");
        }
        assertTrue(refreshed);
    }

    // ---- WeChat's part --------------------------------------------------------------------------

    /** Puts WeChat on the phone: the package com.tencent.mm, signed as the SDK checks. */
    private static void installWeChat() throws Exception {
        // The signature WeChat must carry is read by reflection from the SDK's own constant, so
        // the installed package passes the SDK's check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        // The package is installed on the shadow package manager, so the SDK sees WeChat as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The request the app's SDK started in WeChat. */
    private static Intent sentToWeChat() {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The request must be addressed to the WeChat package; the intent is removed from the
        // queue as it is read.
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        return sent;
    }

    /** WeChat answers as its app does: the reply's bundle, sent through the SDK's channel to the app's entry. */
    private static WXEntryActivity reply(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        // Only getPackageName is overridden, so the SDK's channel sees the sender as WeChat while
        // everything else goes to the application.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=" + APP_ID;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The reply bundle carries the response fields written by toBundle plus this token key.
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // send must report that it started an activity; that activity must be the app's
        // WXEntryActivity, which is then built and set up here.
        assertTrue(MMessageActV2.send(weChat, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    /** WeChat's content provider: the SDK asks it for a token and hands it the card-package request. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Arguments of the last /chooseCardFromWX query; null until the SDK makes one.
         */
        String[] chooseCard;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only that path is recorded; every query returns null and the other operations do
            // nothing.
            if ("/chooseCardFromWX".equals(uri.getPath())) {
                chooseCard = args;
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- little helpers ---------------------------------------------------------------------------

    private static void toast(String text) throws Exception {
        try {
            // Harness.waitUntil signals a timeout with an AssertionError. It is caught so that
            // assertEquals fails instead, with a message naming the expected and the latest toast.
            waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 3000);
        } catch (AssertionError timedOut) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The register form's rows wrap their text field, so the field is found inside the row's view
     * by et_register_input_item.
     */
    private static void type(Activity a, int item, String text) {
        ((EditText) a.findViewById(item).findViewById(R.id.et_register_input_item)).setText(text);
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw.
            return s.useDelimiter("\\A").next();
        }
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
            // b & 0xff turns the signed byte into 0 to 255, and %02x pads it to two lowercase hex
            // digits, so byte -1 becomes "ff" and 10 becomes "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
