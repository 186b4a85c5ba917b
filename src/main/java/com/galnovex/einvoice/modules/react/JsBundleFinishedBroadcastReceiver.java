/*
 * Any broadcast that reaches this receiver sets the static ReactNativeFragment.isJsbundleCompleted
 * flag. If that class still wants a token event that has not been sent, the receiver also sends
 * the stored login token to JS as EVENT_GET_TOKEN. All coordination goes through static fields, so
 * no receiver instance state is involved.
 */
package com.galnovex.einvoice.modules.react;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.WritableNativeMap;
import com.galnovex.einvoice.details.SaveLoginInfo;

/**
 * @Description 消息接收器
 */

public class JsBundleFinishedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReactNativeFragment.isJsbundleCompleted = true;
        Log.d("ContentValues", "onReceive: ReactNativeFragment");
        if(ReactNativeFragment.needSendEvent && !ReactNativeFragment.hasEventSend){
            WritableNativeMap receiveParamsMap = new WritableNativeMap();
            receiveParamsMap.putString("token", SaveLoginInfo.getToken());

            ReactNativeFragment.sendEvent("EVENT_GET_TOKEN",receiveParamsMap);
        }
    }
}
