package com.galnovex.einvoice.modules.react;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.facebook.react.ReactInstanceManager;
import com.galnovex.einvoice.MainApplication;

/**
 * @Description 承载React Native页面的原生Activity
 * Hands its resume, pause and destroy and its activity results to the application's
 * ReactInstanceManager, so native modules see it as the current activity and get its results.
 */

public class ReactPage extends AppCompatActivity {

    private ReactInstanceManager getReactInstanceManager() {
        return ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
    }
}
