/*
 * Robolectric tests for frame handling, asset copying and the OCR image keeper. The first test
 * turns one black-and-white picture into both an NV21 and an ARGB frame and expects the same crop
 * from each. Other tests check the rules for frame sizes, that DataBuffer reuses its ByteBuffer,
 * and that native loading survives a bad library name. The last test covers copying assets to
 * external storage and cropping the word boxes kept for a mail number. The keeper and OtherUtils
 * hold static state, so the reflective change to libraryNames is undone in a finally block.
 */
package com.github.fenbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;

import com.github.evnelia.AppExample;
import com.github.fenbelix.model.OCRReceiver;
import com.github.fenbelix.params.AFrame;
import com.github.fenbelix.params.ARGBFrame;
import com.github.fenbelix.params.NV21Frame;
import com.github.fenbelix.utils.BitmapUtils;
import com.github.fenbelix.utils.DataBuffer;
import com.github.fenbelix.utils.FileUtils;
import com.github.fenbelix.utils.OCRImageAndWordPositionKeeper;
import com.github.fenbelix.utils.OtherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FenbelixTest {

    /**
     * The application context supplies both the assets that are read and the external files
     * directory they are copied to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void framesAreCroppedRotatedAndEncoded() {
        int[] argb = new int[40 * 20]; // left half black, right half white
        for (int i = 0; i < argb.length; i++) {
            // Rows are 40 pixels wide, so i % 40 is the column: columns 0–19 are black and columns
            // 20–39 are white.
            argb[i] = i % 40 < 20 ? Color.BLACK : Color.WHITE;
        }
        Bitmap image = Bitmap.createBitmap(argb, 40, 20, Bitmap.Config.ARGB_8888);
        // Both frame types come from the same pixels, so one set of assertions shows that the NV21
        // and ARGB paths crop alike.
        for (AFrame<?> frame : new AFrame<?>[]{new NV21Frame(AppExample.nv21(image), 40, 20), new ARGBFrame(argb, 40, 20)}) {
            // After a 90 degree turn the crop is expected to be 10 by 20, so before turning it was
            // 20 by 10, which is half of each side of the 40 by 20 frame.
            Bitmap crop = BitmapUtils.createBitmap(frame, new float[]{0.5f, 0.25f, 1, 0.75f}, 90);
            assertEquals(10, crop.getWidth());
            assertEquals(20, crop.getHeight());
            // The centre pixel must come out white; the test uses a threshold instead of 255
            // because going through NV21 does not keep colours exactly.
            assertTrue(Color.red(crop.getPixel(5, 10)) > 200);
        }
        // PNG is lossless at any quality, so decoding the Base64 text must give back the same
        // pixels.
        byte[] png = Base64.decode(BitmapUtils.encodeToBase64(image, Bitmap.CompressFormat.PNG, 100), Base64.DEFAULT);
        assertTrue(image.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
    }

    @Test
    public void framesAreCheckedAndBuffered() {
        // An NV21 frame of 4 by 2 needs 8 luma bytes plus 4 chroma bytes, 12 in all; 8 bytes is
        // too short and a null array is rejected.
        assertTrue(new NV21Frame(new byte[12], 4, 2).isValid());
        assertFalse(new NV21Frame(new byte[8], 4, 2).isValid());
        assertFalse(new NV21Frame(null, 4, 2).isValid());
        // ARGB must have exactly width times height ints: 8 passes, 12 fails even though it is
        // larger, and a zero width fails.
        assertTrue(new ARGBFrame(new int[8], 4, 2).isValid());
        assertFalse(new ARGBFrame(new int[12], 4, 2).isValid());
        assertFalse(new ARGBFrame(new int[0], 0, 2).isValid());
        DataBuffer buffer = new DataBuffer();
        buffer.put(new NV21Frame(new byte[12], 4, 2));
        ByteBuffer kept = buffer.get();
        buffer.put(new NV21Frame(new byte[]{9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 4, 2));
        assertSame(kept, buffer.get());
        // The same buffer object now holds the second frame's first byte, so put copied the data
        // into the buffer it already had instead of making a new one.
        assertEquals(9, kept.get(0));
        buffer.put(new ARGBFrame(new int[8], 4, 2));
        // 8 ints of 4 bytes need 32 bytes, more than the 12 held before, so the buffer returned
        // now has a capacity of 32.
        assertEquals(32, buffer.get().capacity());
        assertTrue(OtherUtils.loadNativeLibrary());
    }

    @Test
    public void missingNativeLibraryIsNoCrash() {
        // The private static name list is read first so the finally block can put it back for the
        // other tests.
        String[] names = ReflectionHelpers.getStaticField(OtherUtils.class, "libraryNames");
        ReflectionHelpers.setStaticField(OtherUtils.class, "libraryNames", new String[]{"missing"});
        try {
            // The test expects true even when the only name cannot be loaded.
            assertTrue(OtherUtils.loadNativeLibrary());
        } finally {
            ReflectionHelpers.setStaticField(OtherUtils.class, "libraryNames", names);
        }
    }

    @Test
    public void assetsAreCopiedOnceToCache() throws Exception {
        Set<String> names = new HashSet<>();
        for (String path : FileUtils.getFilePaths(context, "cnocr")) {
            File file = new File(path);
            // Each copy must be the same length as its asset.
            assertEquals(context.getAssets().open("cnocr/" + file.getName()).readAllBytes().length, file.length());
            names.add(file.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("ocr.json", "cncv_phonenum_recognition_pda.json", "eng.traineddata")), names);
        File ocr = new File(FileUtils.getFilePath(context, "cnocr", "ocr.json"));
        assertEquals(new File(context.getExternalFilesDir(null), "zmcore/cnocr"), ocr.getParentFile());
        Files.writeString(ocr.toPath(), "kept");
        // After the copy is overwritten, asking again gives the same path and leaves "kept" in
        // place, so a file that already exists is not copied again.
        assertEquals(ocr.getPath(), FileUtils.getFilePath(context, "cnocr", "ocr.json"));
        assertEquals("kept", Files.readString(ocr.toPath()));
        // An asset that does not exist gives an empty path, not an exception.
        assertEquals("", FileUtils.getFilePath(context, "cnocr", "none.json"));
    }

    /**
     * keep takes encoded image bytes, so a blank bitmap is compressed to JPEG.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void keeperCropsReceiverWordsOfItsMailNumber() {
        Map<String, Rect> words = new HashMap<>();
        words.put("Zhang", new Rect(2, 2, 10, 8));
        words.put("San", new Rect(12, 4, 20, 10));
        OCRImageAndWordPositionKeeper.keep("M1", jpeg(40, 20), words);
        Bitmap crop = OCRImageAndWordPositionKeeper.cropReceiverImage(Arrays.asList(new OCRReceiver("Zhang"), new OCRReceiver("San")));
        // The union of (2,2,10,8) and (12,4,20,10) is (2,2,20,10): 18 wide and 8 high.
        assertEquals(18, crop.getWidth());
        assertEquals(8, crop.getHeight());
        assertEquals(40, OCRImageAndWordPositionKeeper.getOCRImage("M1").getWidth());
        assertEquals(words.get("San"), OCRImageAndWordPositionKeeper.getWordRect("M1", "San"));
        assertNull(OCRImageAndWordPositionKeeper.getOCRImage("M2"));
        assertNull(OCRImageAndWordPositionKeeper.getWordRect("M2", "San"));
        // The word map for M2 is empty, so no word box carries over from M1.
        OCRImageAndWordPositionKeeper.keep("M2", jpeg(30, 10), new HashMap<>());
        assertEquals(30, OCRImageAndWordPositionKeeper.getOCRImage("M2").getWidth());
        assertNull(OCRImageAndWordPositionKeeper.getWordRect("M2", "San"));
    }
}
