/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AppExecutorUtil {
    private static final ScheduledExecutorService SCHEDULED = Executors.newScheduledThreadPool(1, AppExecutorUtil::daemon);
    private static final ExecutorService POOLED = Executors.newCachedThreadPool(AppExecutorUtil::daemon);

    private AppExecutorUtil() {}

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "app-pool");
        t.setDaemon(true);
        return t;
    }

    public static ScheduledExecutorService getAppScheduledExecutorService() {
        return SCHEDULED;
    }

    public static ExecutorService getAppExecutorService() {
        return POOLED;
    }
}
