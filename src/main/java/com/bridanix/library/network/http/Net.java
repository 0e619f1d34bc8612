/*
 * Sends plain HTTP requests through one shared OkHttp client. Each factory returns a builder that
 * gathers parameters; sync() blocks and returns a NetSyncRequest, while async() hands the answer
 * to a NetCallback on OkHttp's threads. The upload, post and get builders all go through request,
 * execute and enqueue, so a bad url, an I/O error and a non-2xx answer are handled alike for all
 * three. The download builder makes its own calls and saves files one at a time.
 */
package com.bridanix.library.network.http;

import com.bridanix.library.base.thread.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain HTTP calls: multipart upload, JSON post, get and file download. The answers are passed on
 * raw, without msgCode parsing.
 */
public class Net {

    /**
     * The one client of the module; requests that need other timeouts derive from it.
     */
    static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Package-visible so NetApi posts its JSON with the same type.
     */
    static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Fallback for uploads whose file name gives no known content type.
     */
    private static final MediaType FILE_TYPE = MediaType.get("application/octet-stream");

    public static FileBuilder file(String url) {
        return new FileBuilder(url);
    }

    public static PostBuilder post(String url) {
        return new PostBuilder(url);
    }

    public static GetBuilder get(String url) {
        return new GetBuilder(url);
    }

    public static DownLoadBuilder downLoad() {
        return new DownLoadBuilder();
    }

    /**
     * A GET when body is null, else a POST of body. A bad url throws IllegalArgumentException.
     */
    static Request request(String url, RequestBody body) {
        // OkHttp's url builder throws IllegalArgumentException for text that is not an http or
        // https url; every caller catches it.
        Request.Builder builder = new Request.Builder().url(url);
        if (body != null) {
            builder.post(body);
        }
        return builder.build();
    }

    /**
     * Runs the request blocking; a bad url or an I/O error gives data null and isSuccess false.
     */
    static NetSyncRequest execute(OkHttpClient client, String url, RequestBody body) {
        NetSyncRequest result = new NetSyncRequest();
        // try-with-resources closes the response and frees its connection even when reading the
        // body fails.
        try (Response response = client.newCall(request(url, body)).execute()) {
            // The body is read for a non-2xx answer too, so data holds the server's error text
            // while isSuccess is false.
            result.data = response.body().string();
            result.isSuccess = response.isSuccessful();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs the request on OkHttp's threads: a bad url, an I/O error or a non-2xx answer gives
     * onFail, else onSuccess(url, body, body).
     */
    static void enqueue(OkHttpClient client, final String url, RequestBody body,
                        final NetCallback<String> callback) {
        Request request;
        try {
            // Built before enqueuing, so a bad url reaches onFail on the caller's thread instead
            // of being thrown.
            request = request(url, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            callback.onFail(-1, message(e), e.toString());
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures, timeouts and cancellation all report code -1.
                callback.onFail(-1, message(e), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String data;
                // The body is read and closed before the status check, so every path frees the
                // connection.
                try (ResponseBody responseBody = response.body()) {
                    data = responseBody.string();
                } catch (IOException e) {
                    callback.onFail(-1, message(e), e.toString());
                    return;
                }
                if (!response.isSuccessful()) {
                    String msg = response.message();
                    // HTTP/2 answers carry no reason phrase, so a 404 then reports "HTTP 404".
                    callback.onFail(code, msg.isEmpty() ? "HTTP " + code : msg, null);
                    return;
                }
                // Without parsing, the body serves as both the data and the raw answer.
                callback.onSuccess(url, data, data);
            }
        });
    }

    /**
     * The exception's message, or its text when it has none.
     */
    static String message(Exception e) {
        // e.g. a NullPointerException without a message gives "java.lang.NullPointerException".
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * multipart/form-data POST: the fields in the order added, then the file part "file".
     */
    public static class FileBuilder {
        private final String url;
        /**
         * A list rather than a map, so repeated keys are all sent, in the order added.
         */
        private final List<String[]> fields = new ArrayList<>();
        /**
         * Only one file part; a later addFile replaces the earlier file.
         */
        private File file;

        private FileBuilder(String url) {
            this.url = url;
        }

        public FileBuilder addFile(File file) {
            this.file = file;
            return this;
        }

        public FileBuilder add(String key, Object value) {
            // String.valueOf turns a null value into the text "null".
            fields.add(new String[]{key, String.valueOf(value)});
            return this;
        }

        public NetSyncRequest sync() {
            return execute(CLIENT, url, body());
        }

        public void async(NetCallback<String> callback) {
            enqueue(CLIENT, url, body(), callback);
        }

        /**
         * Built anew for each call, so the file is read when the request is sent.
         */
        private RequestBody body() {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] field : fields) {
                builder.addFormDataPart(field[0], field[1]);
            }
            if (file != null) {
                // Guessed from the name alone, e.g. "photo.png" gives image/png; an unknown
                // extension falls back to FILE_TYPE.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = type != null ? MediaType.parse(type) : null;
                builder.addFormDataPart("file", file.getName(),
                        RequestBody.create(file, mediaType != null ? mediaType : FILE_TYPE));
            }
            return builder.build();
        }
    }

    /**
     * POST of a JSON text as application/json.
     */
    public static class PostBuilder {
        private final String url;
        /**
         * Empty body when setJsonData is never called.
         */
        private String json = "";

        private PostBuilder(String url) {
            this.url = url;
        }

        /**
         * null sends an empty body.
         */
        public PostBuilder setJsonData(String json) {
            this.json = json == null ? "" : json;
            return this;
        }

        public NetSyncRequest sync() {
            // The body is made from json at call time, so a later setJsonData affects only later
            // calls.
            return execute(CLIENT, url, RequestBody.create(json, JSON_TYPE));
        }

        public void async(NetCallback<String> callback) {
            enqueue(CLIENT, url, RequestBody.create(json, JSON_TYPE), callback);
        }
    }

    /**
     * Plain GET.
     */
    public static class GetBuilder {
        private final String url;

        private GetBuilder(String url) {
            this.url = url;
        }

        public NetSyncRequest sync() {
            return execute(CLIENT, url, null);
        }

        public void async(NetCallback<String> callback) {
            enqueue(CLIENT, url, null, callback);
        }
    }

    /**
     * Downloads each url to its save path, one after another. A failed download leaves no file at
     * its save path.
     */
    public static class DownLoadBuilder {
        /**
         * LinkedHashMap keeps the order of addPath, which is the download order; adding a url
         * again replaces its save path.
         */
        private final Map<String, String> paths = new LinkedHashMap<>();
        private NetCallbackDown callback;

        private DownLoadBuilder() {
        }

        /**
         * Adds url to save path pairs; values are taken with String.valueOf, a null one fails.
         */
        public DownLoadBuilder addPath(Map<String, ?> urlToSavePath) {
            if (urlToSavePath != null) {
                for (Map.Entry<String, ?> entry : urlToSavePath.entrySet()) {
                    Object value = entry.getValue();
                    // A null save path is kept, so that entry fails in downloadOne and is reported
                    // through onOneFail.
                    paths.put(entry.getKey(), value == null ? null : String.valueOf(value));
                }
            }
            return this;
        }

        public DownLoadBuilder setCallback(NetCallbackDown callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Downloads blocking; successPath lists the saved paths, isSuccess tells whether all were.
         */
        public NetSyncRequest sync() {
            NetSyncRequest result = new NetSyncRequest();
            // Starts true and turns false on the first failure; with no paths it stays true and
            // onComplete gets an empty list.
            result.isSuccess = true;
            // One download at a time; every callback runs on the thread that called sync().
            for (Map.Entry<String, String> entry : paths.entrySet()) {
                String url = entry.getKey();
                String savePath = entry.getValue();
                if (downloadOne(url, savePath)) {
                    result.successPath.add(savePath);
                    if (callback != null) {
                        callback.onOneSuccess(url, savePath);
                    }
                } else {
                    result.isSuccess = false;
                    if (callback != null) {
                        callback.onOneFail(url, savePath);
                    }
                }
            }
            // Called once, after every entry, whether or not any failed.
            if (callback != null) {
                callback.onComplete(result.successPath);
            }
            return result;
        }

        /**
         * Runs sync() on a background thread; the callback gets the events.
         */
        public void async() {
            // The NetSyncRequest from sync() is dropped, so only the callback learns the outcome;
            // without one nothing is reported.
            ThreadPool.get().execute(new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            });
        }

        private boolean downloadOne(String url, String savePath) {
            // Counted as a failure without making any request.
            if (url == null || savePath == null) {
                return false;
            }
            File target = new File(savePath);
            boolean written = false;
            try (Response response = CLIENT.newCall(request(url, null)).execute()) {
                // A non-2xx answer leaves any file already at savePath untouched.
                if (!response.isSuccessful()) {
                    return false;
                }
                ResponseBody body = response.body();
                // OkHttp gives -1 when the server sends no length, so progress then reports max
                // -1.
                long max = body.contentLength();
                File parent = target.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.exists()) {
                    // If the folders cannot be made, opening the output below throws and the
                    // download counts as failed.
                    parent.mkdirs();
                }
                long current = 0;
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(target)) {
                    // Set only once the output is open, since opening it truncates savePath; from
                    // here on a failure deletes the file, before this the old file stays.
                    written = true;
                    byte[] buffer = new byte[8192];
                    int read;
                    // e.g. a 20000-byte body read in full buffers reports progress at 8192, 16384
                    // and 20000; a read may return fewer bytes and so give more calls.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        current += read;
                        if (callback != null) {
                            callback.onOneProgress(url, savePath, current, max);
                        }
                    }
                }
                // Leaving the blocks closes both streams and the response.
                return true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                if (written) {
                    target.delete();
                }
                return false;
            }
        }
    }
}
