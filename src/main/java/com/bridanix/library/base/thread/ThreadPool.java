/*
 * Process-wide cached thread pool behind a lazy singleton. A task runs on an idle thread or on a
 * new one, with no limit on their number.
 */
package com.bridanix.library.base.thread;

import com.bridanix.library.base.singleton.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final Singleton<ThreadPool> ISingleton = new Singleton<ThreadPool>() {
        @Override
        protected ThreadPool create() {
            return new ThreadPool();
        }
    };

    /**
     * Nothing here shuts it down; idle threads end after a minute without work.
     */
    private final ExecutorService service = Executors.newCachedThreadPool();

    public static ThreadPool get() {
        return ISingleton.get();
    }

    public void execute(Runnable runnable) {
        service.execute(runnable);
    }
}
