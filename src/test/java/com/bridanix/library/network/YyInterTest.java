/*
 * Robolectric tests for the network methods reached through BaseExternal by package and method
 * name. They cover httpApi and httpApi2 requests, plain POST and GET, messageId posts, uploads and
 * downloads. sync and async wrap a Request for NET and return its response data; the async helper
 * waits at most ten seconds. The test server echoes request bodies and records the last request,
 * so tests check both what came back and what was sent. Depending on the method, failures come
 * back as a -1 ApiRespons, the string fail, or an empty string.
 */
package com.bridanix.library.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.SdkTest;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.external.Response;
import com.bridanix.library.base.net.api.ApiModel;
import com.bridanix.library.base.net.api.ApiRespons;
import com.bridanix.library.base.net.api.ApiType;
import com.bridanix.library.base.net.api2.ApiModel2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YyInterTest extends SdkTest {
    /**
     * Passed as the first argument of every Request built here, alongside the method name.
     */
    private static final String NET = "com.bridanix.library.network";
    private String base;

    @Before
    public void initNetworkAndApi() throws Exception {
        initNetwork("YyInterTest", false);
        int posted = server().commonParams.size();
        assertTrue(initApi());
        // the common-params post runs on its own: let it land before tests look at lastRequest()
        waitFor(() -> server().commonParams.size() != posted);
        base = server().baseUrl();
    }

    private static Object sync(String method, Object params) {
        return BaseExternal.syncObtain(Request.newInstance(NET, method, params)).data;
    }

    private static Object async(String method, Object params) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        BaseExternal.asyncObtain(Request.newInstance(NET, method, params), r -> done.complete(r.data));
        return done.get(10, TimeUnit.SECONDS);
    }

    /**
     * Builds a map from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
     * ClassCastException.
     */
    private static HashMap<String, Object> map(Object... keyValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void httpApiSyncAndAsync() throws Exception {
        ApiModel echo = ApiModel.value("fizz", "/free/echo", ApiType.ACTION, "{\"a\":1}");
        ApiRespons sync = (ApiRespons) sync("httpApi", echo);
        assertEquals(200, sync.code);
        assertEquals("{\"a\":1}", sync.data);
        // The ACTION request goes to /action followed by the model's module and path, with the
        // params as its body.
        assertEquals("POST /action/fizz/free/echo {\"a\":1}", server().lastRequest().toString());

        // Even with short timeouts on the same model, the echo must still come through.
        echo.readTimeout = echo.writeTimeout = echo.connectTimeOut = 3;
        assertEquals("{\"a\":1}", ((ApiRespons) async("httpApi", echo)).data);

        ApiRespons fail = (ApiRespons) sync("httpApi", ApiModel.value("fizz", "/free/nope", ApiType.ACTION, "{}"));
        // A server error becomes code -1 carrying the server's message.
        assertEquals(-1, fail.code);
        assertEquals("unknown operation: nope", fail.message);
    }

    @Test
    public void httpApi2SendsQueryAndBody() throws Exception {
        ApiModel2 model = new ApiModel2();
        model.type = ApiType.DEFAULT;
        // A LinkedHashMap keeps insertion order, so the query is expected to be exactly a=1&b=2.
        model.queryParams = new LinkedHashMap<>();
        model.queryParams.put("a", 1);
        model.queryParams.put("b", 2);
        model.params = "{\"x\":1}";
        // Both the sync and the async result are checked, and each must have been the last request
        // the server saw.
        for (Object r : new Object[]{sync("httpApi2", model), async("httpApi2", model)}) {
            JSONObject data = JSON.parseObject(((ApiRespons) r).data);
            assertEquals("a=1&b=2", data.getString("query"));
            assertEquals("{\"x\":1}", data.getString("body"));
            assertEquals("POST /default?a=1&b=2 {\"x\":1}", server().lastRequest().toString());
        }
    }

    @Test
    public void httpPostAndGetReachTheEcho() throws Exception {
        HashMap<String, Object> post = map("url", base + "/echo", "data", Arrays.asList(1, "two"));
        // The list is sent as a JSON array and echoed back unchanged.
        assertEquals("[1,\"two\"]", sync("httpPost", post));
        assertEquals("[1,\"two\"]", async("httpPost", post));
        // With no data and an unknown route, the answer is the string fail.
        assertEquals("fail", async("httpPost", map("url", base + "/nothing")));
        // The echo route answers a GET with its query string.
        assertEquals("x=1", async("httpGet", base + "/echo?x=1"));
        assertEquals("fail", async("httpGet", base + "/nothing"));
    }

    @Test
    public void httpApiPostAndPluginUseMessageId() throws Exception {
        // httpApiPost wraps messageId and data into one JSON object posted to /default, keeping
        // data as a string, as the escaped body below shows.
        assertEquals("{\"k\":\"v\"}", async("httpApiPost", map("messageId", "echo", "data", "{\"k\":\"v\"}")));
        assertEquals("POST /default {\"messageId\":\"echo\",\"data\":\"{\\\"k\\\":\\\"v\\\"}\"}",
                server().lastRequest().toString());
        assertEquals("fail", async("httpApiPost", map("messageId", "nope", "data", "{}")));

        HashMap<String, String> plugin = new HashMap<>();
        plugin.put("messageId", "echo");
        plugin.put("data", "{\"k\":1}");
        // httpPlugin returns the whole envelope, not only its data.
        assertEquals("{\"msgCode\":0,\"message\":\"ok\",\"data\":{\"k\":1}}", sync("httpPlugin", plugin));
    }

    @Test
    public void uploads() throws Exception {
        ApiModel handle = ApiModel.value("fizz", "/free/upload/filehandle", ApiType.UPLOAD,
                "{\"fileName\":\"a.bin\",\"fileType\":\"tmp\"}");
        // The filehandle call returns the upload settings: the URL, key, encoded policy, access
        // key id and signature.
        JSONObject config = JSON.parseObject(((ApiRespons) sync("httpApi", handle)).data);
        byte[] bytes = {0, 1, (byte) 0xFF, '\r', '\n'};
        HashMap<String, Object> ali = map("url", config.getString("uploadUrl"),
                "filePath", file("a.bin", bytes).getPath(), "key", config.getString("key"),
                "policy", config.getString("encodePolicy"), "accessKeyId", config.getString("accessKeyId"),
                "signature", config.getString("signaturecom"));
        String key = config.getString("key");
        // The Ali upload answers with the served URL of the key, and the server must hold the
        // exact bytes.
        assertEquals(base + "/oss/" + key, sync("uploadAli", ali));
        assertArrayEquals(bytes, server().file(key));

        byte[] other = {9, 8, 7};
        ali.put("filePath", file("b.bin", other).getPath());
        // A second upload to the same key replaces the stored content.
        assertEquals(200, ((ApiRespons) async("uploadAli", ali)).code);
        assertArrayEquals(other, server().file(key));

        ali.put("signature", "forged");
        // With a wrong signature the server refuses the upload, and uploadAli answers an empty
        // string.
        assertEquals("", sync("uploadAli", ali));

        String echoed = (String) sync("asyncUpload", map("url", base + "/echo",
                "file", file("c.txt", "hello".getBytes()).getPath(), "fileType", "tmp"));
        // The multipart body must carry the fileType field before the part named file, which holds
        // the file name and its content.
        assertTrue(echoed, echoed.matches("(?s).*name=\"fileType\".*tmp.*name=\"file\"; filename=\"c.txt\".*hello.*"));
    }

    @Test
    public void downloads() throws Exception {
        byte[] bytes = new byte[20_000];
        new java.util.Random(1).nextBytes(bytes);
        server().putFile("dl/a.bin", bytes);
        String good = base + "/oss/dl/a.bin", missing = base + "/oss/dl/none.bin";
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The dl folder under the cache is not created here, so the download is expected to create
        // it.
        String goodPath = new File(dir, "dl/a.bin").getPath(), missingPath = new File(dir, "none.bin").getPath();
        // Insertion order keeps the good URL first and the missing one second.
        LinkedHashMap<String, Object> paths = new LinkedHashMap<>();
        paths.put(good, goodPath);
        paths.put(missing, missingPath);

        Bundle saved = (Bundle) sync("syncDownload", paths);
        // Only files that downloaded appear in paths; the missing URL is left out.
        assertEquals(Collections.singletonList(goodPath), saved.getStringArrayList("paths"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(goodPath).toPath()));

        // Deleting the file first proves that the async run writes it again.
        new File(goodPath).delete();
        // The list is synchronised because the callback may run on a thread other than the test's.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        CompletableFuture<Void> end = new CompletableFuture<>();
        BaseExternal.asyncObtain(Request.newInstance(NET, "asyncDownload", paths), r -> {
            Bundle b = (Bundle) r.data;
            int code = b.getInt("code");
            // Code 1 is progress, 3 a finished file, 4 a failed URL together with where it would
            // have gone, and 2 the end with the saved paths.
            if (code == 1) {
                events.add("1:" + b.getLong("downloadLength") + "/" + b.getLong("contentLength"));
            } else {
                events.add(code + ":" + (code == 2 ? b.getStringArrayList("paths") : b.getString("path"))
                        + (code == 4 ? ":" + b.getString("savePath") : ""));
            }
            if (code == 2) end.complete(null);
        });
        end.get(10, TimeUnit.SECONDS);
        int n = events.size();
        // Progress may be reported any number of times, so only the first event and the last four
        // are pinned.
        assertTrue(events.toString(), n > 4 && events.get(0).startsWith("1:"));
        assertEquals(Arrays.asList("1:20000/20000", "3:" + goodPath, "4:" + missing + ":" + missingPath,
                "2:[" + goodPath + "]"), events.subList(n - 4, n));
        assertArrayEquals(bytes, Files.readAllBytes(new File(goodPath).toPath()));
    }
}
