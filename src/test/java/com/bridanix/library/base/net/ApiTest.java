/*
 * Robolectric tests for the Api request layer, run against the local test server from SdkTest.
 * They cover building the URL table at init, sending an ApiModel through async and sync calls with
 * a converter, and uploading files. startNetwork brings up the server and network before each
 * test, and each test then calls initApi, because requests read the URLs that initialisation
 * caches in NetCache. Async results become strings or futures and are awaited for at most ten
 * seconds, so a callback that never fires fails the test by timeout rather than hanging it.
 */
package com.bridanix.library.base.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bridanix.library.SdkTest;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.net.api.Api;
import com.bridanix.library.base.net.api.ApiCallback;
import com.bridanix.library.base.net.api.ApiConverter;
import com.bridanix.library.base.net.api.ApiModel;
import com.bridanix.library.base.net.api.ApiRespons;
import com.bridanix.library.base.net.api.ApiType;
import com.bridanix.library.base.net.api.NetCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class ApiTest extends SdkTest {

    @Before
    public void startNetwork() {
        server();
        initNetwork("ApiTest", false);
    }

    /** "ok:<converted>|<dataStr>" or "fail:<code>:<msg>". */
    private static String call(ApiModel model, ApiConverter<Object> converter)
            throws Exception {
        // The future lets the test thread block until either callback fires; whichever completes
        // it first wins, since complete ignores later values.
        CompletableFuture<String> done = new CompletableFuture<>();
        Api.api(model).setApiConverter(converter).async(new ApiCallback<Object>() {
            @Override
            public void onFail(int code, String msg) {
                done.complete("fail:" + code + ":" + msg);
            }

            @Override
            public void onSuccess(Object data, String dataStr, String originalData) {
                done.complete("ok:" + data + "|" + dataStr);
            }
        });
        // If neither callback arrives within ten seconds, get throws TimeoutException and the test
        // fails.
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void initCachesTheTableAndPostsCommonParams() throws Exception {
        int before = server().commonParams.size();
        assertTrue(initApi());
        assertEquals(server().baseUrl() + "/action", NetCache.getUrl(ApiType.ACTION));
        // The common params are posted in the background after initApi returns, so the test polls
        // until a new entry lands and checkInit is set instead of reading the list at once.
        waitFor(() -> server().commonParams.size() > before && Api.checkInit());
        // The newest entry is the one this init posted; earlier entries may come from inits in
        // other tests.
        JSONObject params = server().commonParams.get(server().commonParams.size() - 1);
        assertEquals(Build.BRAND, params.getString("brand"));
        assertEquals(USER_CODE, params.getString("userCode"));
        assertEquals(2, params.getIntValue("channelId"));
    }

    @Test
    public void initWithoutServerFailsAndLeavesCheckInit() throws Exception {
        // checkInit is static and only ever turns true, so another test may have set it already.
        boolean before = Api.checkInit();
        // With no server listening, initApi must report false.
        stopServer();
        try {
            assertFalse(initApi());
            assertEquals(before, Api.checkInit());
        } finally {
            // server() is called again so the tests that follow find a server running.
            server();
        }
    }

    @Test
    public void asyncConvertsDataAndReportsFailures() throws Exception {
        assertTrue(initApi());
        ApiModel echo = ApiModel.value("fizz", "/free/echo", ApiType.ACTION, "{\"n\":5}");
        // The converter reads n from the data object, so 5 becomes the converted value while
        // dataStr keeps the raw data JSON.
        assertEquals("ok:5|{\"n\":5}", call(echo, data -> JSON.parseObject(data).getInteger("n")));
        // A server-side error reaches onFail as code -1 with the server's message.
        assertEquals("fail:-1:unknown operation: nope",
                call(ApiModel.value("fizz", "/free/nope", ApiType.ACTION, "{}"), data -> data));
        // A converter that throws still ends in onFail, but with code 200, because the HTTP call
        // itself succeeded, and the exception message as msg.
        assertEquals("fail:200:bad", call(echo, data -> {
            throw new IllegalStateException("bad");
        }));

        ApiRespons sync = Api.api(echo).sync();
        assertEquals(200, sync.code);
        assertEquals("{\"n\":5}", sync.data);
        // data holds only the inner data object, while originalData is the whole envelope with
        // msgCode and message.
        assertEquals("{\"msgCode\":0,\"message\":\"ok\",\"data\":{\"n\":5}}", sync.originalData);
    }

    @Test
    public void uploadsStoreTheFileUnderItsKey() throws Exception {
        assertTrue(initApi());
        // The bytes include zero, 0xFF and CR LF, so any text decoding or line-ending change in
        // the upload path shows up as a mismatch.
        byte[] bytes = {0, 1, (byte) 0xFF, '\r', '\n', 'x'};
        File dotted = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.dir");
        dotted.mkdirs();
        // Uploaded files are expected to be served under this prefix; the rest of the returned URL
        // is the storage key.
        String oss = server().baseUrl() + "/oss/";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        // a name without a dot is sent with no suffix, even in a folder with a dot
        for (File f : new File[]{file, new File(dotted, "pic")}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(bytes);
            }
            ApiRespons sync = Api.syncUploadFile(f.getPath(), Api.UploadFileType.TMP);
            CompletableFuture<ApiRespons> async = new CompletableFuture<>();
            Api.asyncUploadFile(f.getPath(), Api.UploadFileType.TMP, async::complete);
            for (ApiRespons r : new ApiRespons[]{sync, async.get(10, TimeUnit.SECONDS)}) {
                assertEquals(200, r.code);
                // The key must be tmp/ plus digits, with .png appended only for the file whose own
                // name has that extension.
                assertTrue(r.data, r.data.matches(Pattern.quote(oss) + "tmp/\\d+" + (f == file ? "\\.png" : "")));
                // Each result is checked twice: against what the server stored under the key, and
                // below against what a plain GET of the returned URL returns.
                assertArrayEquals(bytes, server().file(r.data.substring(oss.length())));
                okhttp3.Request get = new okhttp3.Request.Builder().url(r.data).build();
                try (okhttp3.Response response = new OkHttpClient().newCall(get).execute()) {
                    assertArrayEquals(bytes, response.body().bytes());
                }
            }
        }

        // An empty path is rejected with this message before any request is made.
        assertEquals("filePath is null", Api.syncUploadFile("", Api.UploadFileType.TMP).message);
        // A path that names no file fails with code -1.
        assertEquals(-1, Api.syncUploadFile(file.getPath() + ".missing.png", Api.UploadFileType.TMP).code);
        CompletableFuture<ApiRespons> empty = new CompletableFuture<>();
        Api.asyncUploadFile("", Api.UploadFileType.TMP, empty::complete);
        assertEquals(-1, empty.get(10, TimeUnit.SECONDS).code);
        assertEquals("filePath is null", empty.get().message);

        // a filehandle answer of success without data fails both flows the same way
        HttpServer noData = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noData.createContext("/", ex -> {
            byte[] body = "{\"msgCode\":0,\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        noData.start();
        try {
            // Points the upload URL at that server for the rest of this test.
            NetCache.cacheUrl("{\"upload\":\"http://127.0.0.1:" + noData.getAddress().getPort() + "\"}");
            assertEquals("upload response is null", Api.syncUploadFile(file.getPath(), Api.UploadFileType.TMP).message);
            CompletableFuture<ApiRespons> none = new CompletableFuture<>();
            Api.asyncUploadFile(file.getPath(), Api.UploadFileType.TMP, none::complete);
            assertEquals("upload response is null", none.get(10, TimeUnit.SECONDS).message);
        } finally {
            noData.stop(0);
        }
    }
}
