/*
 * Builds the initial props for the React root view from the hosting activity's intent extras.
 * screenName, coordinatorName and title become initialScreen, coordinator and navigator, and
 * screenProps is passed through as a nested bundle.
 */
package com.galnovex.einvoice.modules.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactActivityDelegate;

import javax.annotation.Nullable;

/**
 * @Description React Activity 打开处理逻辑
 */

public class MainReactActivityDelegate extends ReactActivityDelegate {

    private Activity mainActivity ;

    public MainReactActivityDelegate(Activity mainActivity, String mainComponentName) {
        super(mainActivity, mainComponentName);
        this.mainActivity = mainActivity;
    }

    @Nullable
    @Override
    protected Bundle getLaunchOptions() {

        // The extras are read each time the launch options are requested, not in the constructor.
        Bundle reactNativeIntent = mainActivity.getIntent().getExtras();
        String screenName = "";
        String coordinatorName = "";
        String title = "";
        Bundle screenProps = new Bundle();

        // With no extras, the three strings stay empty and screenProps is an empty bundle. With
        // extras, a missing key gives null: an intent carrying only screenName "Home" yields
        // initialScreen "Home" with null coordinator and navigator.
        if(reactNativeIntent != null){
            screenName = reactNativeIntent.getString("screenName");
            coordinatorName = reactNativeIntent.getString("coordinatorName");
            title = reactNativeIntent.getString("title");
            screenProps = reactNativeIntent.getBundle("screenProps");
        }

        Bundle initialProps = new Bundle();
        initialProps.putString("coordinator", coordinatorName);
        initialProps.putString("navigator", title);
        initialProps.putString("initialScreen", screenName);
        initialProps.putBundle("screenProps", screenProps);
        return initialProps;
    }
}
