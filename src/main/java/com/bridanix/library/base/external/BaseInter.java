package com.bridanix.library.base.external;

import com.bridanix.library.base.thread.ThreadPool;

/**
 * Each module's YyInter extends this. asyncObtain runs syncObtain on the pool unless the module
 * overrides it.
 */
public abstract class BaseInter {

    protected abstract Response syncObtain(Request request) throws Exception;

    public void asyncObtain(final Request request, final ObtainCallback callback) throws Exception {
        ThreadPool.get().execute(() -> {
            try {
                callback.callback(syncObtain(request));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
