package com.galnovex.einvoice;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.galnovex.einvoice.modules.react.EinvoiceReactPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.List;

/**
 * 应用入口：保存应用实例，注册微信，提供React Native宿主
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * The WeChat app id; SelectInvoiceFromWx signs its card request with the same id.
     */
    private static final String APP_ID = "YOUR_WX_APP_ID";
    private static Application application;
    public static IWXAPI api;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new EinvoiceReactPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        // Set before anything else: several classes read it in their static initializers.
        application = this;
        super.onCreate();
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);
    }

    public static Application getApplication() {
        return application;
    }
}
