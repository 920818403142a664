/*
 * Holds one lazily created thread pool that RouteContext shares for async routes and callbacks.
 */
package cn.solnolin.disroute.core;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 路由线程池
 */
public class RoutePool {

    public static ThreadPoolExecutor getPool() {
        return SingletonHolder.threadPoolTaskExecutor;
    }

    public static boolean isFree(){
        return SingletonHolder.threadPoolTaskExecutor.getActiveCount()==0;
    }

    public static void closePool(){
        SingletonHolder.threadPoolTaskExecutor.shutdown();
    }

    private static class SingletonHolder {
        /**
         * No core threads and a SynchronousQueue: each task gets an idle or new thread, up to
         * 5000, then execute rejects it.
         */
        private static final ThreadPoolExecutor threadPoolTaskExecutor = new ThreadPoolExecutor(0, 5000,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>());
    }
}
