/*
 * Sends requests through BaseExternal, keyed by module package name, to the storage module and
 * back, both synchronously and asynchronously. An unknown package gives null from syncObtain, and
 * the async callback gets a Response whose data is null.
 */
package com.bridanix.library.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.bridanix.library.SdkTest;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.external.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest extends SdkTest {

    /**
     * Every request uses the "dispatch" preferences file with default "none", so a key never saved
     * reads back as "none".
     */
    private static Bundle sp(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("fileName", "dispatch");
        bundle.putString("key", key);
        bundle.putString("value", value);
        bundle.putString("defaultValue", "none");
        return bundle;
    }

    @Test
    public void syncAndAsyncReachTheModule() throws Exception {
        // saveToSp only applies its write, yet the read right after it already sees "v".
        BaseExternal.syncObtain(Request.newInstance("com.bridanix.library.yystorage", "saveToSp", sp("k", "v")));
        Response sync = BaseExternal.syncObtain(Request.newInstance("com.bridanix.library.yystorage", "getToSp", sp("k", null)));
        assertEquals("v", sync.data);

        CompletableFuture<Object> async = new CompletableFuture<>();
        // The callback may run on another thread, so its data is handed over through a future,
        // with a 5 second limit.
        BaseExternal.asyncObtain(Request.newInstance("com.bridanix.library.yystorage", "getToSp", sp("other", null)),
                response -> async.complete(response.data));
        assertEquals("none", async.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void missingModuleGivesNull() throws Exception {
        assertNull(BaseExternal.syncObtain(Request.newInstance("com.example.none", "x", null)));
        CompletableFuture<Response> async = new CompletableFuture<>();
        BaseExternal.asyncObtain(Request.newInstance("com.example.none", "x", null), async::complete);
        assertNull(async.get(5, TimeUnit.SECONDS).data);
    }
}
