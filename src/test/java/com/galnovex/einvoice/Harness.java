package com.galnovex.einvoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.modules.login.LoginPage;
import com.galnovex.einvoice.modules.react.NavModule;
import com.galnovex.einvoice.modules.react.ReactNativeFragment;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ReactUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import server.StubServer;

/** What the tests share: waiting as a person waits, and reading the screen as a person reads it. */
public final class Harness {
    private Harness() {
    }

    /**
     * The app as just installed, on a phone with its storage mounted: the server at its seed, no stored
     * login, and none of the app's static state (React context, page stack, pending JS callbacks)
     * left by an earlier test; Robolectric renews the application for each test, but not the app's statics.
     */
    public static void freshInstall() {
        StubServer.reset();
        SaveLoginInfo.loginInfo.edit().clear().commit();
        DeviceEventManagerModule.clearEmittedEvents();
        ReactNativeFragment.mainReactContext = null;
        ReactNativeFragment.isJsbundleCompleted = false;
        ReactNativeFragment.needSendEvent = false;
        ReactNativeFragment.hasEventSend = false;
        ReactUtils.clearPageStack();
        ReactUtils.targetScreenName = "";
        ReactUtils.reactBasicActivity = null;
        NavModule.callback = null;
        NavModule.scanCallback = null;
        NavModule.uri = null;
        System.clearProperty("stubs.camera.scene");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper (and the app's timers and worker threads in real time) until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the app's background tasks are all done and what they posted has run. */
    public static void settle() throws Exception {
        Field field = MyThreadManager.class.getDeclaredField("mBackgroundTaskThreadPool");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(MyThreadManager.getInstance());
        waitUntil(() -> pool.getCompletedTaskCount() == pool.getTaskCount(), 10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the login screen as the launcher does and waits through the splash and the first-run guide. */
    public static LoginPage startLogin(Intent intent) throws Exception {
        final LoginPage login = Robolectric.buildActivity(LoginPage.class, intent).setup().get();
        waitUntil(() -> login.findViewById(R.id.iv_splash_img).getVisibility() == View.GONE, 10000);
        View guide = login.findViewById(R.id.ib_guide_view1);
        if (guide != null) {
            guide.performClick();
        }
        return login;
    }

    /** Logs in as a person does (account, password, 登录) and returns the main screen the login started. */
    public static MainActivity login(String account, String password) throws Exception {
        LoginPage login = startLogin(new Intent(Intent.ACTION_MAIN));
        ((EditText) login.findViewById(R.id.et_login_username)).setText(account);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_login).performClick();
        Intent main = nextStarted(login, 15000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Waits for the next activity the given one starts, and returns its intent. */
    public static Intent nextStarted(Activity activity, long millis) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** The texts of the shown TextViews (buttons and fields included), in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0) {
                t = ((TextView) v).getHint();
            }
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs the NATIVE graphics mode). */
    public static File shot(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target", name + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }
}
