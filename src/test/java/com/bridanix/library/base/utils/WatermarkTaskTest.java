/*
 * Robolectric tests for WatermarkTask, run with native graphics so that bitmaps really encode,
 * decode and draw. They cover a text watermark, a picture watermark from a file or a URL, a
 * drawable resource as fallback, no watermark at all, and two images at once. Source images are
 * solid-colour PNGs written under download_temp on external storage. run executes a task and
 * returns the output paths its callback received, and each result is checked by decoding the
 * output and sampling pixels where the watermark should land.
 */
package com.bridanix.library.base.utils;

import static com.bridanix.library.SdkTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.bridanix.library.SdkTest;
import com.bridanix.library.base.iml.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkTaskTest extends SdkTest {
    private static final int STAR = android.R.drawable.btn_star_big_on;
    private final File dir = new File(Environment.getExternalStorageDirectory(), "download_temp");

    @Before
    public void startNetwork() {
        initNetwork("wm", false);
    }

    private static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the solid colours survive exactly.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String file(String name, byte[] bytes) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f.getPath();
    }

    private String black() throws Exception {
        return file("src.png", png(400, 300, Color.BLACK));
    }

    private static List<String> run(Function<Callback<List<String>>, WatermarkTask> make) throws Exception {
        AtomicReference<List<String>> out = new AtomicReference<>();
        // The callback is only expected once the main looper has been idled below, so out stays
        // empty right after get returns.
        make.apply(out::set).execute().get(10, TimeUnit.SECONDS); // rethrows what doInBackground threw
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no callback", out.get());
        return out.get();
    }

    /** The one output's pixel in the middle of the bottom-right picture watermark, one fifth as wide. */
    private static int watermarkCentre(List<String> out) {
        assertEquals(1, out.size());
        Bitmap b = BitmapFactory.decodeFile(out.get(0));
        // The watermark is expected as a square one fifth of the image width, 20 pixels in from
        // the right and bottom edges; for the 400 by 300 source, side is 80 and the sampled pixel
        // is (340, 240).
        int side = b.getWidth() / 5;
        return b.getPixel(b.getWidth() - 20 - side / 2, b.getHeight() - 20 - side / 2);
    }

    private static void assertRed(int c) {
        // The loose thresholds allow for JPEG output shifting pure red slightly.
        assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
    }

    @Test
    public void textWatermarkGivesJpegOfSourceSizeWithTextBottomLeft() throws Exception {
        String src = black();
        List<String> out = run(cb -> new WatermarkTask(cb, src).textWatermark("WATERMARK"));
        assertEquals(1, out.size());
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap b = BitmapFactory.decodeFile(out.get(0), o);
        // The output is JPEG even though the source is PNG.
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(Arrays.asList(400, 300), Arrays.asList(b.getWidth(), b.getHeight()));
        int bright = 0;
        // Scans the left half of the bottom quarter (y from 225 of 300) for bright pixels, which
        // the black source itself does not have.
        for (int x = 0; x < 200; x++) {
            for (int y = 225; y < 300; y++) {
                if (Color.red(b.getPixel(x, y)) > 128) bright++;
            }
        }
        assertTrue("text pixels: " + bright, bright > 20);
    }

    @Test
    public void pictureWatermarkFromLocalFile() throws Exception {
        String src = black(), wm = file("wm.png", png(50, 50, Color.RED));
        assertRed(watermarkCentre(run(cb -> new WatermarkTask(cb, src).picWatermark(wm, 0))));
    }

    @Test
    public void pictureWatermarkFromUrlIsDownloaded() throws Exception {
        String src = black();
        server().putFile("wm-red.png", png(50, 50, Color.RED));
        String url = server().baseUrl() + "/oss/wm-red.png";
        assertRed(watermarkCentre(run(cb -> new WatermarkTask(cb, src).picWatermark(url, 0))));
    }

    @Test
    public void defaultResourceServesWithoutPathAndWhenDownloadFailsElseNoWatermark() throws Exception {
        String src = black(), missing = server().baseUrl() + "/oss/no-such.png";
        int star = watermarkCentre(run(cb -> new WatermarkTask(cb, src).picWatermark(null, STAR)));
        // btn_star_big_on is orange, so a high red value and a low blue value set it apart from
        // the black source.
        assertTrue("orange star, not the black source", Color.red(star) > 200 && Color.blue(star) < 60);
        // A failed download falls back to the default resource and gives the same pixel.
        assertEquals(star, watermarkCentre(run(cb -> new WatermarkTask(cb, src).picWatermark(missing, STAR))));
        // with no default resource either, the image comes out without a watermark
        assertEquals(Color.BLACK, watermarkCentre(run(cb -> new WatermarkTask(cb, src).picWatermark(missing, 0))));
    }

    @Test
    public void withoutWatermarkTheInputPathsComeBack() throws Exception {
        String src = black();
        // With no watermark set, the callback returns the input path itself.
        assertEquals(Collections.singletonList(src), run(cb -> new WatermarkTask(cb, src)));
    }

    @Test
    public void twoImagesGiveTwoOutputs() throws Exception {
        String a = black(), b = file("src2.png", png(200, 100, Color.BLUE));
        List<String> out = run(cb -> new WatermarkTask(cb, Arrays.asList(a, b)).textWatermark("W"));
        assertEquals(2, out.size());
        // Each image gets its own output path, and the second output keeps its source width of
        // 200.
        assertNotEquals(out.get(0), out.get(1));
        assertEquals(200, BitmapFactory.decodeFile(out.get(1)).getWidth());
    }
}
