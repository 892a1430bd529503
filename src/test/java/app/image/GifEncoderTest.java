/*
 * Encodes a random-noise frame, a null frame and a flat frame into a GIF, then decodes the bytes
 * with ImageIO to check the frame count, size and colours. The noise frame has far more distinct
 * colours than a palette can hold, and enough data to pass 4096 LZW codes. It therefore exercises
 * colour reduction and the code table limit. The stream's close is overridden to record the call,
 * because finish is expected to close the stream.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** The GIF writer: every frame decodes, busy frames too (past the 4096-code table), and finish closes. */
@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

    @Test
    public void framesDecodeWithTheirColoursAndFinishClosesTheStream() throws Exception {
        int[] noise = new int[120 * 90];
        // A fixed seed, so every run encodes the same pixels.
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            // Forces full alpha, so only the RGB values vary.
            noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        int[] flat = new int[120 * 90];
        java.util.Arrays.fill(flat, 0xFF2040C0);
        boolean[] closed = {false};
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        GifEncoder encoder = new GifEncoder();
        encoder.setFrameDelay(10);
        encoder.start(out, -1, -1);
        encoder.addFrame(out, Bitmap.createBitmap(noise, 120, 90, Bitmap.Config.ARGB_8888));
        // The null frame is skipped: three addFrame calls decode as two images.
        encoder.addFrame(out, null);
        encoder.addFrame(out, Bitmap.createBitmap(flat, 120, 90, Bitmap.Config.ARGB_8888));
        encoder.finish(out);
        assertTrue(closed[0]);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(2, reader.getNumImages(true));
        BufferedImage first = reader.read(0);
        assertEquals(120, first.getWidth());
        // Checks every 37th pixel, with each channel allowed to differ by up to 43 from the
        // original to absorb the palette reduction.
        for (int i = 0; i < noise.length; i += 37) {
            int want = noise[i], got = first.getRGB(i % 120, i / 120);
            for (int shift = 0; shift < 24; shift += 8) {
                assertTrue(Math.abs((want >> shift & 0xFF) - (got >> shift & 0xFF)) <= 43);
            }
        }
        // The flat colour comes back as a nearby palette colour, not exactly the input value.
        assertEquals(0xFF2448AA, reader.read(1).getRGB(60, 45));
    }
}
