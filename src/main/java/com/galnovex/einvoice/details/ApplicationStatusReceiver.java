/*
 * Writes a debug log line tagged "receiver" when a package is added, changed or removed;
 * broadcasts with any other action are ignored.
 */
package com.galnovex.einvoice.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ApplicationStatusReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // The switch is on a String, so an intent with a null action would throw
        // NullPointerException here.
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED://添加
                Log.d("receiver","onReceive: action-package-add");
                break;
            case Intent.ACTION_PACKAGE_CHANGED://变化
                Log.d("receiver","onReceive: action-package-changed");
                break;
            case Intent.ACTION_PACKAGE_REMOVED://卸载
                Log.d("receiver","onReceive: action-package-removed");
                break;
        }
    }
}
