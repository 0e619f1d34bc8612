/*
 * Robolectric tests for RemoveWaterUtils against the local test server. They cover posting JSON,
 * downloading a file with progress and cancellation, and resolving a share URL to a video URL
 * through an HTTP proxy. They also cover saving a downloaded video into the app's save folder and
 * the media store. Files are first put on the server with stored, and what arrives on disk is
 * compared with server().file. Failures are expected to come back as null, false or an empty
 * string rather than as exceptions.
 */
package com.bridanix.library.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bridanix.library.SdkTest;
import com.bridanix.library.base.iml.FileDownCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RemoveWaterUtilsTest extends SdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String base = server().baseUrl();

    /** Records progress; canUse() turns false after stopAfter reports. */
    private static final class Progress implements FileDownCallback {
        final List<int[]> seen = new ArrayList<>();
        final int stopAfter;

        Progress(int stopAfter) { this.stopAfter = stopAfter; }

        @Override public void downCallback(int done, int total) { seen.add(new int[]{done, total}); }

        @Override public boolean canUse() { return seen.size() < stopAfter; }
    }

    /**
     * Puts 10,000 random bytes under key and returns the URL they are served from; the fixed seed
     * 7 gives the same content on every run.
     */
    private String stored(String key) {
        byte[] data = new byte[10_000];
        new Random(7).nextBytes(data);
        server().putFile(key, data);
        return base + "/oss/" + key;
    }

    /** Name and type of each video in the media store (Robolectric's FakeMediaProvider). */
    private List<String> galleryVideos() {
        List<String> videos = new ArrayList<>();
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            while (c.moveToNext()) videos.add(c.getString(0) + " " + c.getString(1));
        }
        return videos;
    }

    @Test
    public void postHttpReturnsTheBody() {
        assertEquals("{\"a\":1}", RemoveWaterUtils.postHttp(base + "/echo", "{\"a\":1}"));
    }

    @Test
    public void downFileSavesTheFileAndReportsProgress() throws Exception {
        String url = stored("clip.bin");
        File dest = new File(app.getCacheDir(), "clip.bin");
        Progress progress = new Progress(Integer.MAX_VALUE);
        assertTrue(RemoveWaterUtils.downFile(url, dest.getPath(), progress));
        assertArrayEquals(server().file("clip.bin"), Files.readAllBytes(dest.toPath()));
        // The last report must be 10,000 of 10,000, and having more than one report shows that
        // progress came in several steps.
        assertArrayEquals(new int[]{10_000, 10_000}, progress.seen.get(progress.seen.size() - 1));
        assertTrue(progress.seen.size() > 1);
    }

    @Test
    public void getVideoUrlAsksTheExtractorThroughTheProxy() throws Exception {
        server().putFile("v1.mp4", new byte[]{1});
        // The proxy settings are JVM-wide system properties, so they are cleared in finally to
        // keep them out of other tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "18931");
        try {
            assertEquals(base + "/oss/v1.mp4", RemoveWaterUtils.getVideoUrl(base + "/share/v1.mp4"));
            // An unknown share URL yields an empty string, not null.
            assertEquals("", RemoveWaterUtils.getVideoUrl(base + "/share/unknown.mp4"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void saveToCurrentSavesTheVideoAndAddsItToTheMediaStore() throws Exception {
        String path = RemoveWaterUtils.saveToCurrent(app, stored("v2.mp4"), null, true);
        // The saved file must sit directly in getPicOrVideoSavePath and hold exactly the server's
        // bytes.
        assertEquals(RemoveWaterUtils.getPicOrVideoSavePath(app), new File(path).getParent());
        assertArrayEquals(server().file("v2.mp4"), Files.readAllBytes(new File(path).toPath()));
        assertEquals(Collections.singletonList(new File(path).getName() + " video/mp4"), galleryVideos());
    }

    @Test
    public void failuresGiveNullFalseOrEmpty() {
        assertNull(RemoveWaterUtils.postHttp(base + "/no-route", "{}"));
        String dest = new File(app.getCacheDir(), "x.bin").getPath();
        // A null callback is accepted here, so the failure comes from the missing file alone.
        assertFalse(RemoveWaterUtils.downFile(base + "/oss/missing", dest, null));
        Progress progress = new Progress(1);
        // After the first report canUse turns false, and downFile must then stop, report nothing
        // more and return false.
        assertFalse(RemoveWaterUtils.downFile(stored("stop.bin"), dest, progress));
        assertEquals(1, progress.seen.size());
        assertEquals("", RemoveWaterUtils.saveToCurrent(app, base + "/oss/missing", null, true));
        // A failed save must add nothing to the media store.
        assertEquals(Collections.emptyList(), galleryVideos());
    }
}
