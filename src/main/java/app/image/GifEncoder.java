package app.image;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes an animated GIF (GIF89a, looping forever) frame by frame: start, addFrame for each
 * frame, then finish, which writes the trailer and closes the stream. Colours map to one fixed
 * 256-entry palette (3 bits red, 3 green, 2 blue); pixel data is LZW-compressed.
 */
public class GifEncoder {

    public int delay;
    public int width;
    public int height;
    public boolean headerWritten;

    /** Delay between frames in hundredths of a second. */
    public void setFrameDelay(int delay) {
        this.delay = delay;
    }

    /** A width or height below 1 takes the size of the first frame. */
    public void start(OutputStream os, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        headerWritten = false;
        if (os == null) {
            throw new IOException("no output stream");
        }
    }

    /** A null frame is skipped; a frame of another size is scaled to the GIF's size. */
    public void addFrame(OutputStream os, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            return;
        }
        if (!headerWritten) {
            if (width < 1 || height < 1) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            writeHeader(os);
            headerWritten = true;
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] indexed = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int r = (((c >> 16) & 0xff) * 7 + 127) / 255;
            int g = (((c >> 8) & 0xff) * 7 + 127) / 255;
            int b = ((c & 0xff) * 3 + 127) / 255;
            indexed[i] = (byte) ((r << 5) | (g << 2) | b);
        }
        // Graphic control extension: leave the frame in place, then wait delay.
        os.write(new byte[]{0x21, (byte) 0xF9, 4, 4, (byte) delay, (byte) (delay >> 8), 0, 0});
        os.write(0x2C);
        writeShort(os, 0);
        writeShort(os, 0);
        writeShort(os, width);
        writeShort(os, height);
        os.write(0);
        writeLzw(os, indexed);
    }

    /** Writes the trailer and closes the stream. */
    public void finish(OutputStream os) throws IOException {
        try {
            if (headerWritten) {
                os.write(0x3B);
            }
            os.flush();
        } finally {
            os.close();
        }
    }

    public final void writeHeader(OutputStream os) throws IOException {
        os.write("GIF89a".getBytes("US-ASCII"));
        writeShort(os, width);
        writeShort(os, height);
        // Global colour table of 256 entries.
        os.write(new byte[]{(byte) 0xF7, 0, 0});
        for (int i = 0; i < 256; i++) {
            os.write(((i >> 5) & 7) * 255 / 7);
            os.write(((i >> 2) & 7) * 255 / 7);
            os.write((i & 3) * 255 / 3);
        }
        // Netscape application extension: loop forever.
        os.write(new byte[]{0x21, (byte) 0xFF, 11});
        os.write("NETSCAPE2.0".getBytes("US-ASCII"));
        os.write(new byte[]{3, 1, 0, 0, 0});
    }

    public static void writeShort(OutputStream os, int value) throws IOException {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
    }

    public static void writeLzw(OutputStream os, byte[] pixels) throws IOException {
        final int minCodeSize = 8;
        final int clear = 1 << minCodeSize;
        os.write(minCodeSize);
        BitPacker bits = new BitPacker(os);
        HashMap<Integer, Integer> table = new HashMap<>();
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        bits.write(clear, codeSize);
        int prefix = pixels[0] & 0xff;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xff;
            Integer code = table.get((prefix << 8) | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits.write(prefix, codeSize);
            if (next < 4096) {
                table.put((prefix << 8) | k, next++);
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                bits.write(clear, codeSize);
                table.clear();
                codeSize = minCodeSize + 1;
                next = clear + 2;
            }
            prefix = k;
        }
        bits.write(prefix, codeSize);
        bits.write(clear + 1, codeSize);
        bits.flush();
        os.write(0);
    }

    /** Packs codes least significant bit first into data sub-blocks of up to 255 bytes. */
    public static class BitPacker {
        public final OutputStream os;
        public final byte[] block = new byte[255];
        public int size;
        public int acc;
        public int count;

        public BitPacker(OutputStream os) {
            this.os = os;
        }

        public void write(int code, int length) throws IOException {
            acc |= code << count;
            count += length;
            while (count >= 8) {
                put(acc & 0xff);
                acc >>>= 8;
                count -= 8;
            }
        }

        public void put(int b) throws IOException {
            block[size++] = (byte) b;
            if (size == 255) {
                os.write(size);
                os.write(block, 0, size);
                size = 0;
            }
        }

        public void flush() throws IOException {
            if (count > 0) {
                put(acc & 0xff);
                acc = 0;
                count = 0;
            }
            if (size > 0) {
                os.write(size);
                os.write(block, 0, size);
                size = 0;
            }
        }
    }
}
