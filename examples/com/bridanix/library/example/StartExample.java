/*
 * Runs the SDK start-up against a local server inside Robolectric, then a password registration
 * and a password login, and prints each answer. Each asynchronous step becomes a blocking wait on
 * a CompletableFuture. The steps therefore run strictly in order, and a step that never answers
 * ends the test with a TimeoutException after 10 seconds.
 */
package com.bridanix.library.example;

import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.account.Account;
import com.bridanix.library.account.AccountApiCallback;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.net.api.Api;
import com.bridanix.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The host's part: starts the server stand-in on the manifest's baseUrl port, starts the SDK as an
 * app does, then registers an account and logs in with it. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(18931);
        try {
            // Must come first: Request.newInstance captures YyInter.application when each request
            // is built, so a request built before init carries no Application.
            BaseExternal.init(RuntimeEnvironment.getApplication(), () -> "demo-user");
            JSONObject log = new JSONObject();
            log.put("logTag", "Network");
            log.put("logEnable", true);
            log.put("logSave", false);
            // The answers of both module inits are ignored; syncObtain returns null when the
            // module class cannot be loaded or the module throws.
            BaseExternal.syncObtain(Request.newInstance("com.bridanix.library.network", "init", log));
            JSONObject wx = new JSONObject();
            wx.put("wxAppId", "wx-demo");
            wx.put("wxSecret", "secret");
            BaseExternal.syncObtain(Request.newInstance("com.bridanix.library.account", "init", wx));

            CompletableFuture<Boolean> init = new CompletableFuture<>();
            // Api.init hands its result to the future's complete, so the get below returns that
            // value or times out.
            Api.init(init::complete);
            System.out.println("Api.init: " + init.get(10, TimeUnit.SECONDS));

            CompletableFuture<String> register = new CompletableFuture<>();
            Account.passwordRegister("alice", "secret", "secret", answer(register));
            System.out.println("register: " + register.get(10, TimeUnit.SECONDS));

            CompletableFuture<String> login = new CompletableFuture<>();
            Account.passwordLogin("fizz", "/user/login-with-password", "alice", "secret", answer(login));
            System.out.println("login: " + login.get(10, TimeUnit.SECONDS));
        } finally {
            // Runs even when a step throws, so the port is freed for the next run.
            server.stop();
        }
    }

    /**
     * Both outcomes complete the future, so a failed call prints as text starting with "failed: "
     * instead of ending in a 10-second timeout.
     */
    private static AccountApiCallback answer(CompletableFuture<String> future) {
        return new AccountApiCallback() {
            @Override
            public void onSuccess(String userInfo) {
                future.complete(userInfo);
            }

            @Override
            public void onFail(String msg) {
                future.complete("failed: " + msg);
            }
        };
    }
}
