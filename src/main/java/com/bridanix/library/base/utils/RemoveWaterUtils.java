/*
 * Resolves a share link into a direct video address through a JSON POST service, downloads that
 * video into external storage under the app's package folder, and can register it with the media
 * store. saveToCurrent is the download entry: it builds a timestamped path under
 * getPicOrVideoSavePath, streams the file with downFile and hands the path to AlbumNotifyUtil only
 * when the download succeeded. getVideoUrl works separately through postHttp, which returns null
 * on any failure, so callers see failures as empty strings or false rather than exceptions. The
 * network calls block and must run off the main thread.
 */
package com.bridanix.library.base.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.bridanix.library.base.iml.FileDownCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * 去水印工具
 *
 */
public class RemoveWaterUtils {

    /**
     * Returns the response body only for HTTP 200; any other status, a malformed URL or an I/O
     * error yields null. Both connecting and reading time out after 20 seconds.
     */
    public static String postHttp(String url, String json){
        URL u = null;
        HttpURLConnection con = null;
        InputStream inputStream = null;
        //尝试发送请求
        try {
            u = new URL(url);
            con = (HttpURLConnection) u.openConnection();

            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);

            // Getting the output stream starts the request, so the header, method and setDo*
            // settings above must come first. The JSON is encoded with the platform default
            // charset.
            con.getOutputStream().write(json.getBytes());

            if (con.getResponseCode() ==200){
                inputStream = con.getInputStream();
                byte[] buff = new byte[1024];
                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                int buffLen = 0;
                // Copies the body in 1 KB chunks until end of stream; toString then decodes it
                // with the platform default charset.
                while ((buffLen = inputStream.read(buff)) > -1) {
                    builder.write(buff, 0, buffLen);
                }
                return builder.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Runs whether the method returned a body or failed, disconnecting before the stream
            // is closed.
            if (con!=null){
                con.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Any existing file at path is deleted first, so a failed or cancelled download never leaves
     * an older file in its place. Returns false on any exception or cancellation, and true once
     * the whole stream has been copied.
     */
    public static boolean downFile(String urlStr, String path,FileDownCallback callback) {
        File destFile = new File(path);
        if(destFile.exists()){
            destFile.delete();
        }
        try {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            int length = conn.getContentLength();
            System.out.println("长度 :" + length);
            InputStream inStream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            int downloaded = 0;
            int lastStep = 0;
            OutputStream os = new FileOutputStream(destFile);
            Log.i("DyManager","down start");
            while ((len = inStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                downloaded += len;
                if(callback!=null){
                    // Progress bucket in 5% steps: with length 1000 and 260 bytes read, 26000 /
                    // 1000 = 26, then 26 / 5 = 5. The callback fires only when the bucket changes,
                    // about twenty times per download.
                    int step = downloaded*100/length/5;

                    if(lastStep!=step){
                        callback.downCallback(downloaded,length);
                        Thread.sleep(5);
                        lastStep = step;
                    }
                    // Checked after every chunk, not only on progress steps. When the callback
                    // reports it can no longer be used, both streams are closed and the partial
                    // file is deleted.
                    if(!callback.canUse()){
                        os.close();
                        inStream.close();
                        destFile.delete();
                        return false;
                    }
                }
            }
            Log.i("DyManager","down end");
            os.close();
            inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static String getPicOrVideoSavePath(Context context){
        // Builds <external storage root>/<package name>/video and creates missing directories. The
        // path is returned whether or not mkdirs succeeded.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+context.getPackageName();
        path = path+File.separator+"video";
        File file = new File(path);
        if(!file.exists()){
            file.mkdirs();
        }
        return path;
    }

    /**
     * Posts {"srcUrl": url} up to three times. Empty replies are skipped, as are replies whose
     * videoUrl is missing, empty or the literal text "null". Returns "" when every attempt fails;
     * the declared exception can only come from building the request JSON.
     */
    public static String getVideoUrl(String url) throws Exception{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("srcUrl",url);

        for (int i = 0; i <  3; i++) {
            String rspStr = postHttp("http://videotrans.example/api/Video/Extract",jsonObject.toString());
            Log.d("DyManager", "视频解析返回 ： " + rspStr);
            if(TextUtils.isEmpty(rspStr)){
                continue;
            }

            try{
                String videoUrl = new JSONObject(rspStr).getString("videoUrl");
                if(!TextUtils.isEmpty(videoUrl)&&!TextUtils.equals(videoUrl,"null")){
                    return videoUrl;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String saveToCurrent(Context context,String url,FileDownCallback callback,boolean add2gallery){
        String suffix = ".mp4";

        String name = System.currentTimeMillis()+suffix;
        String path = getPicOrVideoSavePath(context)+File.separator+name;

        // A failed or cancelled download turns path into "", which is the failure return value and
        // also the guard that skips media-store insertion.
        if(!downFile(url,path,callback)){
            path = "";
        }

        if(add2gallery && !TextUtils.isEmpty(path)){
            AlbumNotifyUtil.insertVideoToMediaStore(context,path,0,0);
        }

        return path;
    }
}
