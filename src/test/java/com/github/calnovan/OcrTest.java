/*
 * Robolectric tests of the text recognition engine and of two loaders that copy resource files
 * from assets. Each recognition test first sets up the main activity and polls until the shared
 * CNOCR instance reports it is initialised, then feeds it bitmaps of drawn text. Loader tests give
 * a loader a JSON list of files and collect the callback calls. They poll the collected list,
 * since the callback may come later.
 */
package com.github.calnovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Pair;

import com.dalsania.cnocr.algorithm.CNOCR;
import com.dalsania.cnocr.manage.BatchCallback;
import com.dalsania.cnocr.manage.OcrResource;
import com.dalsania.cnocr.manage.ResourceLoader;
import com.dalsania.cnocr.manage.ResultCallback;
import com.dalsania.cnocr.manage.StreamTask;
import com.dalsania.cnocr.model.OCRResult;
import com.github.AppApplication;
import com.github.MainActivity;
import com.milavan.cnalgorithm.manage.AlgorithmLoader;
import com.milavan.cnalgorithm.manage.AlgorithmResource;
import com.milavan.cnalgorithm.manage.ResultCollector;
import com.milavan.cnalgorithm.manage.TaskCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    /**
     * getInstance hands back one engine for all tests, so releasing it in one test changes what
     * the others see until start runs again.
     */
    private final CNOCR ocr = CNOCR.getInstance();

    private static Bitmap image(String text) {
        // White background, 44-pixel black anti-aliased text at x 40 with its baseline at y 120,
        // so the text sits near the middle of the 200-pixel height.
        Bitmap bitmap = Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        canvas.drawText(text, 40, 120, paint);
        return bitmap;
    }

    private void start() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls up to 300 times at 100 ms, so it waits about 30 seconds at most for the
        // initialisation that activity setup begins.
        for (int i = 0; i < 300 && !ocr.hasInit(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ocr.hasInit());
    }

    @Test
    public void appStartInitsEngineWithCopiedModel() throws Exception {
        start();
        ocr.releaseEngine();
        assertFalse(ocr.hasInit());
        // After release, getVersion2 must give an empty string, and a fresh start must bring back
        // a version that begins with a digit.
        assertEquals("", ocr.getVersion2());
        start();
        assertTrue(ocr.getVersion2().matches("\\d.*"));
        // Start-up must have copied the model into barcodeDir under the files directory; requiring
        // more than 1000 bytes rules out an empty copy.
        assertTrue(new File(AppApplication.getContext().getFilesDir(), "barcodeDir/eng.traineddata").length() > 1000);
    }

    @Test
    public void recognizeFindsNumberAndBox() throws Exception {
        start();
        Bitmap bitmap = image("Tel 138 1234 5678");
        OCRResult result = ocr.recognizeBitmap(bitmap);
        assertEquals(0, result.code);
        assertEquals(OCRResult.RESULT_CODE_NORMAL_PHONE, result.subCode);
        assertEquals(Collections.singletonList("13812345678"), result.mobiles);
        // With the baseline at y 120 of 200, every corner must fall between 0.3 and 0.7 of the
        // height (y 60 to 140) and strictly inside the width.
        for (PointF point : result.results.get(0).positions) { // x: fraction of width, y: of height
            assertTrue(point.toString(), point.y > 0.3 && point.y < 0.7 && point.x > 0 && point.x < 1);
        }
        OCRResult none = ocr.recognizeBitmap(image("Parcel station"));
        assertEquals(OCRResult.RESULT_CODE_NO_PHONE, none.subCode);
        assertFalse(none.valid());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The same image, sent as JPEG bytes with its width, must give the same mobiles despite
        // the lossy encoding.
        assertEquals(result.mobiles, ocr.recognizeJpeg(jpeg.toByteArray(), bitmap.getWidth()).mobiles);
    }

    @Test
    public void getOcrPhoneReadsFullAndMaskedNumbers() throws Exception {
        start();
        OcrModel full = OcrUtils.getOcrPhone(image("Tel 138 1234 5678"));
        assertEquals("13812345678", full.getPhone());
        assertFalse(full.isVirtual());
        // getOcrPhone must save the image it read and return that file's path in ocrImg.
        assertTrue(new File(full.getOcrImg()).length() > 0);
        assertEquals(1, full.getList().size());
        OcrModel masked = OcrUtils.getOcrPhone(image("Tel 138****5678"));
        assertEquals("138****5678", masked.getPhone());
        // A number with stars in the middle is kept as written and flagged virtual, unlike a full
        // number.
        assertTrue(masked.isVirtual());
    }

    @Test
    public void phoneNumberRules() {
        assertEquals("13812345678", OcrUtils.getPhoneNum(" Tel:13812345678\n"));
        // Each rejected input differs from a valid one in one way: an extra leading digit, an
        // extra trailing digit, or 2 as the second digit.
        assertEquals("", OcrUtils.getPhoneNum("213812345678"));
        assertEquals("", OcrUtils.getPhoneNum("138123456789"));
        assertEquals("", OcrUtils.getPhoneNum("12812345678"));
        assertEquals("138****5678", OcrUtils.getPhoneNum("138****5678"));
        // Expected forms: a full number becomes its first three digits, five stars and its last
        // three; a masked number is cut out of the surrounding text; seven stars and four digits
        // stay as they are; 138**5678, with only two stars, gives empty.
        assertEquals("138*****678", OcrUtils.getVirtualPhoneNum("13812345678"));
        assertEquals("138****5678", OcrUtils.getVirtualPhoneNum("x138****5678"));
        assertEquals("*******5678", OcrUtils.getVirtualPhoneNum("*******5678"));
        assertEquals("", OcrUtils.getVirtualPhoneNum("138**5678"));
    }

    @Test
    public void virtualNumberOfTextWithoutDigitsIsEmpty() {
        assertEquals("", OcrUtils.getVirtualPhoneNum("Room 1203-B"));
    }

    @Test
    public void resourceLoaderCopiesAssetsAndChecksMd5() throws Exception {
        Context context = AppApplication.getContext();
        byte[] asset = context.getAssets().open("cnocr/ocr.json").readAllBytes();
        // The MD5 of the asset as lowercase hex, zero-padded to 32 digits, is the value the loader
        // must match before it counts the copy as good.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(asset)));
        // The second entry has no fileMd5, yet it must still be copied and counted as a success.
        List<Pair<Boolean, List<OcrResource>>> calls = load(context, "[{\"fileName\":\"ocr.json\",\"filePath\":\"cnocr/ocr.json\",\"fileMd5\":\"" + md5
                + "\"},{\"fileName\":\"pda.json\",\"filePath\":\"cnocr/cncv_phonenum_recognition_pda.json\"}]");
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).first);
        assertEquals(2, calls.get(0).second.size());
        File dir = new File(context.getFilesDir(), "ocrDir");
        assertArrayEquals(asset, Files.readAllBytes(new File(dir, "ocr.json").toPath()));
        assertTrue(new File(dir, "pda.json").length() > 0);
        // A fileMd5 that does not match the asset must turn the batch result false.
        assertFalse(load(context, "[{\"fileName\":\"ocr.json\",\"filePath\":\"cnocr/ocr.json\",\"fileMd5\":\""
                + String.format("%032d", 0) + "\"}]").get(0).first);
    }

    @Test
    public void loadersReportRemoteAndMissingResourcesAsFailed() throws Exception {
        Context context = AppApplication.getContext();
        // One entry is a URL and the other is an asset path that does not exist; both loaders must
        // call back once, with failure, and still list both resources.
        String json = "[{\"fileName\":\"a\",\"filePath\":\"http://localhost/a\"},{\"fileName\":\"b\",\"filePath\":\"cnocr/none\"}]";
        List<Pair<Boolean, List<OcrResource>>> calls = load(context, json);
        assertEquals(1, calls.size());
        assertFalse(calls.get(0).first);
        assertEquals(2, calls.get(0).second.size());
        List<Pair<Boolean, List<AlgorithmResource>>> algo = new CopyOnWriteArrayList<>();
        new AlgorithmLoader(context).load(json, algo::add);
        await(algo);
        assertEquals(1, algo.size());
        assertFalse(algo.get(0).first);
        assertEquals(2, algo.get(0).second.size());
    }

    @Test
    public void streamTasksReportFailedCopiesAndCloseTheirFiles() {
        String dir = AppApplication.getContext().getFilesDir().getPath();
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        };
        List<Boolean> results = new ArrayList<>();
        AlgorithmResource algo = new AlgorithmResource();
        algo.setParentDir(dir);
        algo.setFileName("a");
        new com.milavan.cnalgorithm.manage.StreamTask(broken, algo, new TaskCallback<InputStream>() {
            @Override
            public void onResult(boolean success, AlgorithmResource resource) {
                results.add(success);
            }
        }).run();
        OcrResource resource = new OcrResource();
        resource.setParentDir(dir);
        resource.setFileName("b");
        ResultCallback<InputStream> callback = new ResultCallback<InputStream>() {
            @Override
            public void onResult(boolean isSuccess, OcrResource resource) {
                results.add(isSuccess);
            }
        };
        new StreamTask(broken, resource, callback).run();
        assertEquals(Arrays.asList(false, false), results);
        // Counting entries in /proc/self/fd gives this process's open descriptors; after 200
        // successful copies the count may grow by fewer than 100, so each task must close the file
        // it writes.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 200; i++) {
            new StreamTask(new ByteArrayInputStream(new byte[1]), resource, callback).run();
        }
        assertTrue(new File("/proc/self/fd").list().length - open < 100);
    }

    @Test
    public void collectorsKeepEveryResultOfConcurrentTasks() throws Exception {
        // Four threads each report 500000 results to both collectors, for an expected total of
        // 2000000; thread 0 fails once, at i 250000.
        int perThread = 500000;
        CyclicBarrier start = new CyclicBarrier(4);
        List<Pair<Boolean, List<AlgorithmResource>>> algo = new CopyOnWriteArrayList<>();
        ResultCollector collector = new ResultCollector(4 * perThread, algo::add);
        List<Pair<Boolean, List<OcrResource>>> calls = new CopyOnWriteArrayList<>();
        BatchCallback batch = new BatchCallback(4 * perThread, calls::add);
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            boolean failing = t == 0;
            threads.add(new Thread(() -> {
                try {
                    start.await();
                } catch (Exception e) {
                    return;
                }
                for (int i = 0; i < perThread; i++) {
                    // That single false among 2000000 trues must still make the final result
                    // false.
                    collector.onTaskDone(!failing || i != perThread / 2, null);
                    batch.onTaskDone(!failing || i != perThread / 2, null);
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            // The asserts then expect, from each collector, one callback whose list holds all
            // 2000000 results and whose flag is false.
            thread.join(10000);
        }
        assertFalse(algo.get(0).first);
        assertEquals(4 * perThread, algo.get(0).second.size());
        assertFalse(calls.get(0).first);
        assertEquals(4 * perThread, calls.get(0).second.size());
    }

    private List<Pair<Boolean, List<OcrResource>>> load(Context context, String json) throws InterruptedException {
        List<Pair<Boolean, List<OcrResource>>> calls = new CopyOnWriteArrayList<>();
        new ResourceLoader(context).load(json, calls::add);
        await(calls);
        return calls;
    }

    /**
     * Waits up to about 5 s for the first callback; the fixed sleep afterwards lets the size-1
     * checks catch any further call.
     */
    private static void await(List<?> calls) throws InterruptedException {
        for (int i = 0; i < 50 && calls.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200); // a second call would come now
    }
}
