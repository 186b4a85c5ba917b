/*
 * Holds one eagerly created instance that owns a background task pool and a Handler on the main
 * looper. startTask hands work to the pool. messageToHandler wraps a callback in a Message so that
 * its handleMessage runs on the main thread.
 */
package com.galnovex.einvoice.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnovex.einvoice.interfaces.HandleMessageCallBack;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 线程池
 */

public class MyThreadManager {

    /**
     * This field must stay declared above sInstance. Static fields initialize in text order, and
     * the constructor reads this count through corePoolSize.
     */
    private static int NUMBER_OF_CORES =
            Runtime.getRuntime().availableProcessors();

    private final int corePoolSize = NUMBER_OF_CORES;//核心线程数量
    private final int maximumPoolSize = corePoolSize;//最大线程数量
    private final static int KEEP_ALIVE_TIME = 1;//保持线程存活时间
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;//保持存活时间单位 -- 秒

    public static MyThreadManager sInstance = new MyThreadManager();

    private BackgroudTaskThreadPool mBackgroundTaskThreadPool;

    private MyThreadManager() {
        LinkedBlockingDeque<Runnable> deque = new LinkedBlockingDeque<>();
        // Core and maximum sizes both equal the CPU count. LinkedBlockingDeque without a capacity
        // is bounded only by Integer.MAX_VALUE, so in practice the queue does not fill up.
        mBackgroundTaskThreadPool = new BackgroudTaskThreadPool(corePoolSize,
                maximumPoolSize, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, deque);
    }

    public static MyThreadManager getInstance() {
        return sInstance;
    }

    public void startTask(Runnable runnable) {
        sInstance.mBackgroundTaskThreadPool.execute(runnable);
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every message that reaches this handler must carry a callBack entry in its data.
            // messageToHandler is the sender here that always sets it.
            HandleMessageCallBack callBack = (HandleMessageCallBack) msg.getData().get("callBack");
            callBack.handleMessage();
            super.handleMessage(msg);
        }
    };

    public Handler getHandler() {
        return mHandler;
    }

    public void messageToHandler(HandleMessageCallBack callBack) {
        Message lMessage = new Message();
        Bundle lBundle = new Bundle();
        // putSerializable needs HandleMessageCallBack to be Serializable. The handler reads the
        // callback back under the same callBack key.
        lBundle.putSerializable("callBack", callBack);

        lMessage.setData(lBundle);
        lMessage.setTarget(mHandler);
        lMessage.sendToTarget();
    }
}
