package com.bridanix.library;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.net.api.Api;
import com.bridanix.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the SDK as an app does: BaseExternal.init with the user code, then the modules' "init".
 */
public abstract class SdkTest {
    public static final String USER_CODE = "u100";
    private static final String SERVER_STOP = "sdktest.server.stop";
    private static StubServer server;
    private static Runnable stop;

    /**
     * The server stand-in on the manifest's port 18931. Each Robolectric sandbox (e.g. another
     * GraphicsMode) has its own copy of this class, so the port is handed over through a JVM-wide
     * stop action: the sandbox that asks last owns the server.
     */
    public static synchronized StubServer server() {
        Object owner = System.getProperties().get(SERVER_STOP);
        if (server == null || owner != stop) {
            if (owner instanceof Runnable) ((Runnable) owner).run();
            StubServer s = StubServer.start(18931);
            server = s;
            stop = s::stop;
            System.getProperties().put(SERVER_STOP, stop);
        }
        return server;
    }

    /**
     * Stops the server stand-in; the next server() starts a fresh one.
     */
    public static synchronized void stopServer() {
        server().stop();
        System.getProperties().remove(SERVER_STOP);
    }

    /**
     * The network module's "init", as the host sends it.
     */
    public static void initNetwork(String logTag, boolean logSave) {
        JSONObject config = new JSONObject();
        config.put("logTag", logTag);
        config.put("logEnable", true);
        config.put("logSave", logSave);
        BaseExternal.syncObtain(Request.newInstance("com.bridanix.library.network", "init", config));
    }

    /**
     * Api.init's answer, waited for.
     */
    public static boolean initApi() throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        Api.init(done::complete);
        return done.get(10, TimeUnit.SECONDS);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private Thread.UncaughtExceptionHandler crashHandlerBefore;

    @Before
    public void startSdk() {
        crashHandlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        BaseExternal.init(RuntimeEnvironment.getApplication(), () -> USER_CODE);
    }

    /** An app starts the SDK once: each test's crash handler goes, so they don't pile up. */
    @After
    public void removeCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandlerBefore);
    }
}
