/*
 * Lets JavaScript show toasts through BToast, either plain text or text with an icon name, under
 * the JS module name PYJToastModule. getConstants exports SHORT and LONG mapped to Toast's
 * duration values, so JS can pass them back as the duration argument.
 */
package com.galnovex.einvoice.modules.react;

import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.galnovex.einvoice.utils.BToast;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 开票到RN的报文封装通过Toast提示
 */

public class PYJToastModule extends ReactContextBaseJavaModule{

    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";

    public PYJToastModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void toastText(String msg,int duration){
        // The duration is passed through unchanged, so JS should send one of the exported
        // constants.
        BToast.showText(getReactApplicationContext(),msg,duration);
    }

    @ReactMethod
    public void toastIcon(String msg,String icon,int duration){
        // BToast.showImg takes the duration before the icon, the reverse of this method's
        // parameter order.
        BToast.showImg(getReactApplicationContext(),msg,duration,icon);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    @Override
    public String getName() {
        return "PYJToastModule";
    }
}
