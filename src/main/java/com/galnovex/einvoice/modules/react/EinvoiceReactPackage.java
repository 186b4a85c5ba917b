/*
 * Supplies React Native with this app's native modules, creating a fresh NavModule and
 * PYJToastModule bound to the given context each time the bridge asks for them.
 */
package com.galnovex.einvoice.modules.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 向React Native注册原生模块
 */

public class EinvoiceReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NavModule(reactContext));
        modules.add(new PYJToastModule(reactContext));
        return modules;
    }
}
