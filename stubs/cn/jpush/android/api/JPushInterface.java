// Stand-in for cn.jpush.android.api.JPushInterface (JPush SDK): only the members this app calls.
// There is no push service here: setAlias answers success (0) with the alias through the callback
// on the main thread.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {

    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, null);
            }
        });
    }
}
