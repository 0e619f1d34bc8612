/*
 * Stand-in for the WeChat and QQ sign-in services, which cannot run here. It refuses every app id
 * until a test's own call signs a user in for it; then each request answers a fresh login code.
 */
package com.bridanix.stub;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInService {

    private static final Map<String, String> users = new ConcurrentHashMap<>();

    /**
     * Test-only: signs user in on the service for appId.
     */
    public static void signIn(String appId, String user) {
        users.put(appId, user);
    }

    public static void signOut(String appId) {
        users.remove(appId);
    }

    /**
     * A fresh login code, or null when nobody is signed in for appId.
     */
    public static String requestLoginCode(String appId) {
        String user = users.get(appId);
        return user == null ? null : user + "-" + UUID.randomUUID();
    }
}
