/*
 * A ThreadPoolExecutor that adds no behavior of its own: the constructor passes the sizes,
 * keep-alive time, unit and work queue straight to the superclass.
 */
package com.galnovex.einvoice.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务线程池,MyThreadManager的所有任务都在这里执行
 */

public class BackgroudTaskThreadPool extends ThreadPoolExecutor {

    public BackgroudTaskThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                   TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}
