// A stand-in for the SDK's backend server, for tests and the example. It keeps everything in
// memory (users, SMS codes, issued upload keys, uploaded files, the requests it received) and
// runs on the JDK's com.sun.net.httpserver at http://127.0.0.1:PORT. It is not a real backend.
package com.bridanix.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class StubServer {

    /** One request as received: method, path with its query string, body text. */
    public static final class Recorded {
        public final String method, path, body;

        Recorded(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private static final class User {
        final long id;
        String userName, password, mobile, nickName, sex, birthday, userCommit, headUrl, unionId, openId;
        boolean disabled;

        User(long id, String userName) {
            this.id = id;
            this.userName = userName;
        }

        JSONObject json() {
            JSONObject o = new JSONObject(true);
            Object[] v = {id, userName, mobile, nickName, sex, birthday, userCommit, headUrl, unionId, openId, disabled};
            String[] k = {"userId", "userName", "mobile", "nickName", "sex", "birthday", "userCommit", "headUrl",
                    "unionId", "openId", "disabled"};
            for (int i = 0; i < k.length; i++) o.put(k[i], v[i]);
            return o;
        }
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Set<String> ROOTS = new HashSet<>(Arrays.asList(
            "", "default", "action", "upload", "pay", "plugin", "app_update", "fizz"));
    private static final Set<String> OPS = new HashSet<>(Arrays.asList("cnewurl", "filehandle", "echo",
            "register-with-password", "login-with-password", "send-sms-code", "login-with-val-code",
            "change-password", "disable-account", "account-bind-mobile", "account-bind-mobile-password",
            "modify-user-profile", "wechat-login", "wechat-login-um"));
    private static final String ACCESS_KEY = "STUB-ACCESS-KEY";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    /** Each common-params object received (the ACTION upload's array elements). */
    public final List<JSONObject> commonParams = new CopyOnWriteArrayList<>();
    /** Every request received, oldest first. */
    public final List<Recorded> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, String> activeCodes = new HashMap<>();
    private final Map<String, String[]> issued = new ConcurrentHashMap<>(); // key -> accessKeyId, policy, signature
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private User signedIn;
    private long nextId = 1;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        this.port = server.getAddress().getPort();
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public synchronized Recorded lastRequest() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    /** The SMS code last sent to mobile, or null. */
    public synchronized String smsCode(String mobile) {
        return sentCodes.get(mobile);
    }

    /** The user with that name or mobile as JSON (no password), or null. */
    public synchronized JSONObject user(String nameOrMobile) {
        User u = find(nameOrMobile);
        return u == null ? null : u.json();
    }

    public void putFile(String key, byte[] bytes) {
        files.put(key, bytes);
    }

    public byte[] file(String key) {
        return files.get(key);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18931);
        System.out.println("StubServer listening on " + s.baseUrl());
    }

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            // getPath() is the path also for an absolute-form request (one sent through a proxy).
            String path = ex.getRequestURI().getPath() == null ? "/" : ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] raw = readAll(ex.getRequestBody());
            String body = new String(raw, StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(new Recorded(method, path + (query == null ? "" : "?" + query), body));
            }
            boolean post = "POST".equals(method);
            if (path.equals("/echo") || path.startsWith("/echo/")) {
                send(ex, 200, "text/plain; charset=utf-8", post ? raw : bytes(query == null ? "" : query));
            } else if (path.startsWith("/oss/")) {
                String key = path.substring(5);
                byte[] f = files.get(key);
                if (post) {
                    upload(ex, raw);
                } else if (f == null) {
                    send(ex, 404, "text/plain", bytes("no file: " + key));
                } else {
                    send(ex, 200, "application/octet-stream", f);
                }
            } else if (post && path.equals("/api/Video/Extract")) {
                extract(ex, body);
            } else if (post) {
                api(ex, path, query, body);
            } else {
                send(ex, 404, "text/plain", bytes("not found: " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", bytes(String.valueOf(e)));
            } catch (Exception ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, String query, String body) throws IOException {
        String[] segs = path.replaceAll("^/+|/+$", "").split("/+");
        String first = segs[0], last = segs[segs.length - 1];
        Object parsed = null;
        boolean bad = false;
        if (!body.trim().isEmpty()) {
            try {
                parsed = JSON.parse(body);
            } catch (Exception e) {
                bad = true;
            }
        }
        JSONObject obj = parsed instanceof JSONObject ? (JSONObject) parsed : null;
        boolean hasMessageId = obj != null && obj.containsKey("messageId");
        if (!ROOTS.contains(first) && !OPS.contains(last) && !hasMessageId) {
            send(ex, 404, "application/json", bytes(wrap(404, "no route: " + path, null)));
            return;
        }
        if (bad) {
            reply(ex, 400, "body is not JSON", null);
            return;
        }
        if ("cnewurl".equals(last) && !hasMessageId) {
            if ("action".equals(first)) {
                for (Object o : parsed instanceof List ? (List<?>) parsed : Arrays.asList(parsed)) {
                    if (o instanceof JSONObject) {
                        commonParams.add((JSONObject) o);
                    }
                }
                reply(ex, 0, "ok", null);
            } else {
                JSONObject table = new JSONObject(true);
                for (String k : new String[]{"default", "action", "upload", "pay", "plugin", "app_update"}) {
                    table.put(k, baseUrl() + "/" + k);
                }
                reply(ex, 0, "ok", table);
            }
            return;
        }
        String op;
        Object data;
        if (hasMessageId) {
            op = obj.getString("messageId");
            data = obj.get("data");
            if (data instanceof String) {
                String s = ((String) data).trim();
                try {
                    data = s.isEmpty() ? new JSONObject() : JSON.parse(s);
                } catch (Exception e) {
                    // not JSON text: keep the string itself
                }
            } else if (data == null) {
                data = new JSONObject();
            }
        } else {
            op = last;
            data = parsed == null ? new JSONObject() : parsed;
        }
        JSONObject params = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        try {
            if ("echo".equals(op)) {
                reply(ex, 0, "ok", data);
            } else if ("filehandle".equals(op)) {
                reply(ex, 0, "ok", fileHandle(params));
            } else if (OPS.contains(op)) {
                reply(ex, 0, "ok", account(op, params));
            } else if (!hasMessageId && (query != null || (segs.length == 1 && ROOTS.contains(first)))) {
                JSONObject d = new JSONObject(true);
                d.put("query", query);
                d.put("body", body);
                reply(ex, 0, "ok", d);
            } else {
                reply(ex, 404, "unknown operation: " + op, null);
            }
        } catch (Fail f) {
            reply(ex, f.code, f.getMessage(), null);
        }
    }

    // ---- accounts

    private synchronized Object account(String op, JSONObject p) {
        User u;
        switch (op) {
            case "register-with-password": {
                String name = need(p, "userName"), pw = need(p, "password");
                if (!pw.equals(p.getString("confirmPassword"))) throw new Fail(400, "passwords differ");
                if (find(name) != null) throw new Fail(409, "user name taken: " + name);
                u = new User(nextId++, name);
                u.password = pw;
                if (name.matches("\\+?\\d+")) u.mobile = name;
                users.add(u);
                return u.json();
            }
            case "login-with-password":
                u = find(p.containsKey("mobile") ? need(p, "mobile") : need(p, "userName"));
                if (u == null || !need(p, "password").equals(u.password)) {
                    throw new Fail(403, "wrong user name or password");
                }
                return signIn(u);
            case "send-sms-code": {
                String m = need(p, "mobile"), code = String.format("%06d", random.nextInt(1000000));
                sentCodes.put(m, code);
                activeCodes.put(m, code);
                JSONObject d = new JSONObject();
                d.put("mobile", m);
                return d;
            }
            case "login-with-val-code": {
                String m = need(p, "mobile");
                useCode(m, p.getString("valCode"));
                u = find(m);
                if (u == null) {
                    u = new User(nextId++, m);
                    u.mobile = m;
                    users.add(u);
                }
                return signIn(u);
            }
            case "change-password": {
                String m = need(p, "mobile"), pw = need(p, "password");
                u = find(m);
                if (u == null) throw new Fail(404, "no such user: " + m);
                useCode(m, p.getString("valCode"));
                u.password = pw;
                return u.json();
            }
            case "disable-account":
                u = current();
                u.disabled = true;
                signedIn = null;
                return u.json();
            case "account-bind-mobile":
            case "account-bind-mobile-password": {
                u = current();
                String m = p.containsKey("mobile") ? need(p, "mobile") : need(p, "phone");
                String code = p.containsKey("valCode") ? p.getString("valCode") : p.getString("smsCode");
                String pw = op.endsWith("password") ? need(p, "password") : null;
                User other = find(m);
                if (other != null && other != u) throw new Fail(409, "mobile already bound: " + m);
                useCode(m, code);
                u.mobile = m;
                if (pw != null) u.password = pw;
                return u.json();
            }
            case "modify-user-profile":
                u = current();
                if (p.get("nickName") != null) u.nickName = p.getString("nickName");
                if (p.get("sex") != null) u.sex = p.getString("sex");
                if (p.get("birthday") != null) u.birthday = p.getString("birthday");
                if (p.get("userCommit") != null) u.userCommit = p.getString("userCommit");
                if (p.get("headUrl") != null) u.headUrl = p.getString("headUrl");
                return u.json();
            case "wechat-login":
            case "wechat-login-um": {
                String unionId = need(p, "unionId");
                u = null;
                for (User x : users) {
                    if (unionId.equals(x.unionId)) u = x;
                }
                if (u == null) {
                    u = new User(nextId++, "wx_" + unionId);
                    u.unionId = unionId;
                    users.add(u);
                }
                if (p.get("openId") != null) u.openId = p.getString("openId");
                if (p.get("name") != null) u.nickName = p.getString("name");
                if (p.get("userHeader") != null) u.headUrl = p.getString("userHeader");
                if (p.get("gender") != null) u.sex = p.getString("gender");
                return signIn(u);
            }
            default:
                throw new Fail(404, "unknown operation: " + op);
        }
    }

    private User find(String nameOrMobile) {
        for (User u : users) {
            if (nameOrMobile.equals(u.userName) || nameOrMobile.equals(u.mobile)) return u;
        }
        return null;
    }

    private JSONObject signIn(User u) {
        if (u.disabled) throw new Fail(403, "account disabled: " + u.userName);
        signedIn = u;
        return u.json();
    }

    private User current() {
        if (signedIn == null) throw new Fail(401, "nobody is signed in");
        return signedIn;
    }

    private void useCode(String mobile, String code) {
        String want = activeCodes.get(mobile);
        if (want == null || !want.equals(code)) throw new Fail(403, "wrong or expired SMS code");
        activeCodes.remove(mobile);
    }

    private static String need(JSONObject p, String key) {
        String v = p.getString(key);
        if (v == null || v.isEmpty()) throw new Fail(400, "missing " + key);
        return v;
    }

    // ---- files

    private JSONObject fileHandle(JSONObject p) {
        String name = need(p, "fileName"), type = p.getString("fileType");
        String prefix = type == null || type.isEmpty() ? "" : type + "/";
        String key = prefix + name;
        while (issued.containsKey(key)) key = prefix + random.nextInt(1000000) + "-" + name;
        JSONObject policy = new JSONObject(true);
        policy.put("key", key);
        // The expiration is written into the policy, but upload never checks it, whereas OSS
        // rejects a form whose policy has expired.
        policy.put("expiration", System.currentTimeMillis() + 3600_000L);
        // The signature is random bytes, not an HMAC-SHA1 of the policy as OSS computes it; upload
        // only compares it with the value issued for the key.
        byte[] sig = new byte[20];
        random.nextBytes(sig);
        String[] cred = {ACCESS_KEY, Base64.getEncoder().encodeToString(bytes(policy.toJSONString())),
                Base64.getEncoder().encodeToString(sig)};
        issued.put(key, cred);
        JSONObject d = new JSONObject(true);
        d.put("type", "1");
        d.put("accessKeyId", cred[0]);
        d.put("uploadUrl", baseUrl() + "/oss/");
        d.put("signaturecom", cred[2]);
        d.put("encodePolicy", cred[1]);
        d.put("key", key);
        d.put("imageUrl", baseUrl() + "/oss/" + key);
        return d;
    }

    private void upload(HttpExchange ex, byte[] raw) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = BOUNDARY.matcher(ct == null ? "" : ct);
        if (!m.find()) {
            send(ex, 400, "text/plain", bytes("not multipart"));
            return;
        }
        String delim = "--" + m.group(1), text = new String(raw, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> fields = new HashMap<>();
        int pos = text.indexOf(delim);
        while (pos >= 0 && !text.startsWith("--", pos + delim.length())) {
            int start = pos + delim.length(), next = text.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = text.substring(start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher n = NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (n.find()) fields.put(n.group(1), part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            pos = next + 2;
        }
        String key = field(fields, "key");
        String[] cred = key == null ? null : issued.get(key);
        String problem = cred == null ? "key not issued: " + key
                : !cred[0].equals(field(fields, "OSSAccessKeyId")) ? "bad OSSAccessKeyId"
                : !cred[1].equals(field(fields, "policy")) ? "bad policy"
                : !cred[2].equals(field(fields, "Signature")) ? "bad Signature"
                : !fields.containsKey("file") ? "no file part" : null;
        if (problem != null) {
            send(ex, 403, "text/plain", bytes(problem));
            return;
        }
        // The file part may stand anywhere in the form here, while OSS requires it to be the last
        // field.
        files.put(key, fields.get("file"));
        // Success answers 200 with no body, where OSS answers 204 unless the form sets
        // success_action_status.
        send(ex, 200, null, new byte[0]);
    }

    private static String field(Map<String, byte[]> fields, String name) {
        byte[] b = fields.get(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private void extract(HttpExchange ex, String body) throws IOException {
        JSONObject in;
        try {
            in = JSON.parseObject(body);
        } catch (Exception e) {
            in = null;
        }
        if (in == null) {
            reply(ex, 400, "body is not JSON", null);
            return;
        }
        String src = in.getString("srcUrl"), share = baseUrl() + "/share/", url = null;
        if (src != null && src.startsWith(share) && files.containsKey(src.substring(share.length()))) {
            url = baseUrl() + "/oss/" + src.substring(share.length());
        }
        JSONObject out = new JSONObject();
        out.put("videoUrl", url);
        send(ex, 200, "application/json; charset=utf-8",
                bytes(JSON.toJSONString(out, SerializerFeature.WriteMapNullValue)));
    }

    // ---- plumbing

    private static String wrap(int msgCode, String message, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("msgCode", msgCode);
        o.put("message", message);
        o.put("data", data);
        return o.toJSONString();
    }

    private static void reply(HttpExchange ex, int msgCode, String message, Object data) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(wrap(msgCode, message, data)));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
