/*
 * Stamps either a text label or a picture onto each image in a list on a background thread, then
 * reports the new file paths to a callback on the main thread. Callers set the watermark with
 * textWatermark or picWatermark before execute, because doInBackground reads those fields. Text
 * wins when both are set, and the input paths come back unchanged when neither is set. Every
 * result, and any downloaded remote watermark, is written under a download_temp folder at the
 * external storage root, named by the current millisecond time.
 */
package com.bridanix.library.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.bridanix.library.base.YyInter;
import com.bridanix.library.base.external.BaseExternal;
import com.bridanix.library.base.external.Request;
import com.bridanix.library.base.external.Response;
import com.bridanix.library.base.iml.Callback;
import com.bridanix.library.base.log.YyLog;
import com.nanchen.compresshelper.CompressHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加水印异步任务
 *
 */
public class WatermarkTask extends AsyncTask<Void, Void, List<String>> {


    /**
     * Holds the input paths. It is empty when the constructor got null, an empty list or an empty
     * string, and the task then returns an empty result.
     */
    private final List<String> mPath = new ArrayList<>();
    /**
     * Receives the result in onPostExecute. When it is null, the result is dropped.
     */
    private final Callback<List<String>> callback;

    /**
     * 文本水印
     */
    private String watermarkText;

    /**
     * 图片水印地址
     */
    private String watermarkPicPath;
    /**
     * 默认图片水印资源Id
     */
    private int defaultWatermarkPicId;


    public WatermarkTask(Callback<List<String>> callback, String path) {
        // Empty strings are skipped so a blank path never reaches the decoder.
        this.mPath.clear();
        if(!TextUtils.isEmpty(path)) {
            this.mPath.add(path);
        }
        this.callback = callback;
    }

    public WatermarkTask(Callback<List<String>> callback, List<String> path) {
        this.mPath.clear();
        if(path != null && !path.isEmpty()) {
            this.mPath.addAll(path);
        }
        this.callback = callback;
    }

    /**
     * 添加文本水印
     * @param txt 文本
     */
    public WatermarkTask textWatermark(String txt){
        watermarkText = txt;
        return this;
    }

    /**
     * 添加文本水印
     * @param txtId 文本
     */
    public WatermarkTask textWatermark(int txtId){
        // The string is resolved now, through the application's resources, rather than when the
        // task executes.
        watermarkText = YyInter.application.getString(txtId);
        return this;
    }

    /**
     * 添加图片水印
     *
     * @param picPath 自定义水印地址
     * @param picId 默认水印资源Id
     */
    public WatermarkTask picWatermark(String picPath, int picId){
        // picPath may be a local file or an http URL. picId is used whenever that path is empty,
        // fails to download or does not exist.
        watermarkPicPath = picPath;
        defaultWatermarkPicId = picId;
        return this;
    }

    /**
     * Processes paths in order and adds one output path per input. An entry is null when saving
     * that image failed.
     */
    @Override
    protected List<String> doInBackground(Void... params) {
        List<String> result = new ArrayList<>();
        if(mPath == null || mPath.isEmpty()){
            return result;
        }
        for (String path : mPath) {
            // Text takes precedence: when both text and picture are set, only the text is drawn.
            if(!TextUtils.isEmpty(watermarkText)) {
                Bitmap bitmap = CompressHelper.getDefault(YyInter.application).compressToBitmap(new File(path));
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                /**
                 * 创建一个新的和SRC长度宽度一样的位图
                 */
                Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(newBitmap);
                //在0，0坐标开始画入src
                cv.drawBitmap(bitmap, 0, 0, null);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Sizes follow the image width. For width 1000 and height 800, the text is 50 px
                // high, starts at x = 40 and sits on baseline y = 760, which is the bottom-left
                // corner with a 40 px margin.
                paint.setTextSize(width / 20);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setStyle(Paint.Style.FILL);
                //设置当前画笔的alpha值（则所绘制出来东西都是使用这个alpha）
                paint.setAlpha(255);
                paint.setColor(Color.WHITE);

                cv.drawText(watermarkText, width / 25, height - width / 25, paint);

                cv.save();
                cv.restore();
                result.add(saveMyBitmap(newBitmap, String.valueOf(System.currentTimeMillis())));
            }else if(!TextUtils.isEmpty(watermarkPicPath) || defaultWatermarkPicId > 0){
                String picPath = watermarkPicPath;
                // A remote watermark is first downloaded into download_temp. On failure picPath
                // becomes "", so the default resource is used instead.
                if(!TextUtils.isEmpty(picPath) && picPath.startsWith("http")){
                    File dir = new File(getDownloadTempPath());
                    File tmp = new File(dir,System.currentTimeMillis()+".png");
                    if(!downloadFile(picPath,tmp.getAbsolutePath())){
                        picPath = "";
                    }else{
                        picPath = tmp.getAbsolutePath();
                    }
                }
                Bitmap bmp = CompressHelper.getDefault(YyInter.application).compressToBitmap(new File(path));
                Bitmap wBmp = null;

                if(TextUtils.isEmpty(picPath)|| !new File(picPath).exists()){
                    wBmp = BitmapFactory.decodeResource(YyInter.application.getResources(),defaultWatermarkPicId);
                }else{
                    wBmp = CompressHelper.getDefault(YyInter.application).compressToBitmap(new File(picPath));
                }

                // No watermark could be read (download failed and no default resource): the
                // image is saved without one.
                if(wBmp != null){
                    bmp = addPicWatermark(bmp,wBmp);
                }
                result.add(saveMyBitmap(bmp, String.valueOf(System.currentTimeMillis())));
            }else {
                // Neither watermark is configured, so the original list is returned unchanged. The
                // check sits inside the loop, but it fires on the first path.
                return mPath;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        // AsyncTask calls this on the main thread after doInBackground, so the callback may touch
        // views.
        if(callback != null){
            callback.callback(result);
        }
    }

    /**
     * Writes JPEG at quality 100 and returns the file path. When getImageFile returns "" or the
     * file cannot be opened, the result is null. The stream is flushed and closed in every case.
     */
    private String saveMyBitmap(Bitmap mBitmap, String bitName)  {
        String filePath = getImageFile(bitName);
        File f = new File(filePath);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            filePath = null;
        } finally {
            if (fOut != null) {
                try {
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    /**
     * 获取图片保存文件
     *
     * @return 文件地址：如果是空的说明创建失败
     */
    private String getImageFile(String bitName) {
        String downloadTmpFilePath =getDownloadTempPath();
        File dirFile = new File(downloadTmpFilePath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The name is the caller's timestamp plus .jpg. An existing file with that name is reused
        // and then overwritten.
        File file = new File(downloadTmpFilePath, bitName+ ".jpg");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        return file.getAbsolutePath();
    }


    /**
     * Scales the source to screen width while keeping its aspect ratio. Then it pastes the
     * watermark, scaled to one fifth of that width, at the bottom-right with a 20 px margin.
     */
    private Bitmap addPicWatermark(Bitmap src, Bitmap watermark){
        int w = src.getWidth();
        int h = src.getHeight();
        YyLog.e("addPicWatermark w:"+w);
        YyLog.e("addPicWatermark h:"+h);
        float newImgWidth =  BaseUtils.getScreenWidth(YyInter.application);
        // srcScaleY works out equal to srcScaleX, so the scale is uniform: a 2160x1440 image on a
        // 1080 px screen scales by 0.5 to 1080x720.
        float srcScaleX = newImgWidth / w;
        float newImgHeight =  h * srcScaleX;
        float srcScaleY  = newImgHeight / h;
        //缩放
        Matrix srcMatrix = new Matrix();
        srcMatrix.postScale(srcScaleX, srcScaleY);

        Bitmap srcBitmap = Bitmap.createBitmap(src, 0, 0, w, h, srcMatrix, true);
         w = srcBitmap.getWidth();
         h = srcBitmap.getHeight();
        YyLog.i("新原图宽: " + srcBitmap.getWidth());
        YyLog.i("新原图高: " + srcBitmap.getHeight());

        int ww = watermark.getWidth();
        int wh = watermark.getHeight();
        YyLog.i("水印原图宽: " + watermark.getWidth());
        YyLog.i("水印原图高: " + watermark.getHeight());

        // On a 1080 px screen, a 400x100 watermark becomes 216x54, keeping its own ratio.
        float newWatermarkWidth =  newImgWidth/5F;
        float newWatermarkHeight =  newWatermarkWidth * wh / ww;
        YyLog.i("新水印原图宽: " + newWatermarkWidth);
        YyLog.i("新水印原图高: " + newWatermarkHeight);
        float scaleX = newWatermarkWidth / ww;
        float scaleY  = newWatermarkHeight/ wh;
        //缩放
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        Bitmap watermarkBitmap = Bitmap.createBitmap(watermark, 0, 0, ww, wh,matrix, true);

        YyLog.i("2水印原图宽: " + watermarkBitmap.getWidth());
        YyLog.i("2水印原图高: " + watermarkBitmap.getHeight());



        // create the new blank bitmap 创建一个新的和SRC长度宽度一样的位图
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // For the 1080x720 example, the watermark lands at (1080 - 216 - 20, 720 - 54 - 20) =
        // (844, 646). The offset uses the computed float size, not the rounded bitmap size.
        Canvas cv = new Canvas(newb);
        // draw src into
        cv.drawBitmap(srcBitmap, 0, 0, null);// 在 0，0坐标开始画入src
        // draw watermark into
        cv.drawBitmap(watermarkBitmap,w - newWatermarkWidth - 20, h - newWatermarkHeight - 20, null);// 在src的右下角画入水印

        cv.save();// 保存
        cv.restore();

        return newb;
    }


    /**
     * Sends a one-entry url-to-path map as a synchronous syncDownload request to the network
     * module. Success means the response data is a Bundle with a non-empty paths list; the caller
     * still checks that the file exists.
     */
    private boolean downloadFile(String url,String path){
        Map<String,String> map = new HashMap<>(1);
        map.put(url,path);
        Response rsp = BaseExternal.syncObtain(Request.newInstance("com.bridanix.library.network","syncDownload",map));
        if(rsp == null){
            return false;
        }

        if(rsp.data instanceof Bundle){
            List<String> paths = ((Bundle) rsp.data).getStringArrayList("paths");
            return paths != null && !paths.isEmpty();
        }

        return false;
    }
    private String getDownloadTempPath(){
        // Shared by downloaded watermarks and saved results. Only the path is built here;
        // getImageFile creates the directory.
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/download_temp";
    }
}
