package com.dalmeto.util.threadpool;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared background executor of the app: server requests, downloads, unzipping and other
 * slow work run here, never on the main thread. A few threads stay ready; more are added when
 * all are busy (a task may block, e.g. while polling), and idle extra threads end after a minute.
 * The threads are daemons, so they never keep the process alive.
 */
public final class ThreadPoolManager {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ThreadPoolManager.class);

    private static final int CORE_POOL_SIZE = 5;

    private static final long KEEP_ALIVE_SECONDS = 60L;

    private static ThreadPoolManager sInstance = null;

    private final ThreadPoolExecutor mExecutor;

    private ThreadPoolManager() {
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "dalmeto-pool-" + mCount.getAndIncrement());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    /**
     * Created lazily on the first call.
     */
    public static synchronized ThreadPoolManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadPoolManager();
        }
        return sInstance;
    }

    /**
     * Runs the task on a pool thread and returns at once. A null task is ignored. An exception
     * thrown by the task is logged and does not end the pool.
     */
    public void execute(final Runnable task) {
        if (task == null) {
            LOGGER.w("execute: task is null");
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.e("task failed on " + Thread.currentThread().getName(), e);
                }
            }
        });
    }
}
