package com.galnovex.einvoice;

import static com.galnovex.einvoice.Harness.visibleTexts;
import static com.galnovex.einvoice.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start: what the phone's launcher does. The README's start command runs this class; it saves
 * the login screen as target/start.png and prints the texts a person sees on it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Before
    public void fresh() {
        Harness.freshInstall();
    }

    @Test
    public void launcherReachesLoginForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity a = Robolectric.buildActivity(start, launch).setup().get();

        // The splash passes by itself; the first-run guide goes with a tap.
        waitUntil(() -> a.findViewById(R.id.iv_splash_img).getVisibility() == View.GONE, 10000);
        View guide = a.findViewById(R.id.ib_guide_view1);
        if (guide != null) {
            guide.performClick();
        }
        waitUntil(() -> a.findViewById(R.id.ib_guide_view1) == null, 1000);
        // The server's notice says Y: its button stays, and once the notice is in, a tap shows it.
        final View notice = a.findViewById(R.id.btn_user_msg);
        waitUntil(() -> {
            notice.performClick();
            return ShadowDialog.getLatestDialog() != null;
        }, 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertFalse(message.getText().toString().isEmpty());
        dialog.dismiss();
        waitUntil(() -> true, 0);

        File png = Harness.shot(a, "start");
        System.out.println("START " + start.getName() + " -> " + png.getPath());
        for (String text : visibleTexts(a.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.et_login_username).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.et_login_password).getVisibility());
        assertTrue(a.findViewById(R.id.btn_login_login).isShown());
        assertTrue(a.findViewById(R.id.btn_user_msg).isShown());
    }
}
