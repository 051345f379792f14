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
import com.dalsania.cnocr.manage.OcrResource;
import com.dalsania.cnocr.manage.ResourceLoader;
import com.dalsania.cnocr.model.OCRResult;
import com.github.AppApplication;
import com.github.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    private final CNOCR ocr = CNOCR.getInstance();

    private static Bitmap image(String text) {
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
        assertEquals("", ocr.getVersion2());
        start();
        assertTrue(ocr.getVersion2().matches("\\d.*"));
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
        for (PointF point : result.results.get(0).positions) { // x: fraction of height, y: of width
            assertTrue(point.toString(), point.x > 0.3 && point.x < 0.7 && point.y > 0 && point.y < 1);
        }
        OCRResult none = ocr.recognizeBitmap(image("Parcel station"));
        assertEquals(OCRResult.RESULT_CODE_NO_PHONE, none.subCode);
        assertFalse(none.valid());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        assertEquals(result.mobiles, ocr.recognizeJpeg(jpeg.toByteArray(), bitmap.getWidth()).mobiles);
    }

    @Test
    public void getOcrPhoneReadsFullAndMaskedNumbers() throws Exception {
        start();
        OcrModel full = OcrUtils.getOcrPhone(image("Tel 138 1234 5678"));
        assertEquals("13812345678", full.getPhone());
        assertFalse(full.isVirtual());
        assertTrue(new File(full.getOcrImg()).length() > 0);
        assertEquals(1, full.getList().size());
        OcrModel masked = OcrUtils.getOcrPhone(image("Tel 138****5678"));
        assertEquals("138****5678", masked.getPhone());
        assertTrue(masked.isVirtual());
    }

    @Test
    public void phoneNumberRules() {
        assertEquals("13812345678", OcrUtils.getPhoneNum(" Tel:13812345678\n"));
        assertEquals("", OcrUtils.getPhoneNum("213812345678"));
        assertEquals("", OcrUtils.getPhoneNum("138123456789"));
        assertEquals("", OcrUtils.getPhoneNum("12812345678"));
        assertEquals("138****5678", OcrUtils.getPhoneNum("138****5678"));
        assertEquals("138*****678", OcrUtils.getVirtualPhoneNum("13812345678"));
        assertEquals("138****5678", OcrUtils.getVirtualPhoneNum("x138****5678"));
        assertEquals("*******5678", OcrUtils.getVirtualPhoneNum("*******5678"));
        assertEquals("", OcrUtils.getVirtualPhoneNum("138**5678"));
    }

    @Test
    public void resourceLoaderCopiesAssetsAndChecksMd5() throws Exception {
        Context context = AppApplication.getContext();
        byte[] asset = context.getAssets().open("cnocr/ocr.json").readAllBytes();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(asset)));
        List<Pair<Boolean, List<OcrResource>>> calls = load(context, md5);
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).first);
        assertEquals(2, calls.get(0).second.size());
        File dir = new File(context.getFilesDir(), "ocrDir");
        assertArrayEquals(asset, Files.readAllBytes(new File(dir, "ocr.json").toPath()));
        assertTrue(new File(dir, "pda.json").length() > 0);
        assertFalse(load(context, String.format("%032d", 0)).get(0).first);
    }

    private List<Pair<Boolean, List<OcrResource>>> load(Context context, String md5) throws InterruptedException {
        List<Pair<Boolean, List<OcrResource>>> calls = new CopyOnWriteArrayList<>();
        new ResourceLoader(context).load("[{\"fileName\":\"ocr.json\",\"filePath\":\"cnocr/ocr.json\",\"fileMd5\":\"" + md5
                + "\"},{\"fileName\":\"pda.json\",\"filePath\":\"cnocr/cncv_phonenum_recognition_pda.json\"}]", calls::add);
        for (int i = 0; i < 50 && calls.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200); // a second call would come now
        return calls;
    }
}
