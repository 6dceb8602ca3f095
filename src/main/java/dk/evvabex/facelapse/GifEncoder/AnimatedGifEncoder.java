package dk.evvabex.facelapse.GifEncoder;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes Bitmaps as the frames of an endlessly looping GIF89a. Every frame has the set size and
 * its own colour table of at most 256 colours, chosen by median cut.
 */
public class AnimatedGifEncoder {
    private static final String TAG = "AnimatedGifEncoder";

    private int width;
    private int height;
    /** Frame delay in hundredths of a second. */
    private int delay;
    private OutputStream out;

    /** Delay between frames in milliseconds; kept in hundredths of a second. */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10f);
    }

    /** Sets the delay to show fps frames per second. */
    public void setFrameRate(float fps) {
        if (fps > 0) delay = Math.round(100f / fps);
    }

    /** Size of the image; frames of another size are scaled to it. */
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Writes the header, screen size and the loop-forever extension. False on a write error. */
    public boolean start(OutputStream os) {
        out = os;
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
            writeShort(width);
            writeShort(height);
            out.write(new byte[]{0x70, 0, 0}); // no global colour table, 8 bit colour resolution
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{3, 1, 0, 0, 0}); // loop count 0: forever
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Can't start GIF", e);
            return false;
        }
    }

    /** Appends the bitmap as the next frame. False when there is no bitmap or the write fails. */
    public boolean addFrame(Bitmap bitmap) {
        if (bitmap == null || out == null) return false;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] indices = new byte[pixels.length];
        byte[] palette = quantize(pixels, indices);
        try {
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
            writeShort(delay);
            out.write(new byte[]{0, 0});
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0x87); // local colour table of 256 entries
            out.write(palette);
            writeLzw(indices);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Can't add frame", e);
            return false;
        }
    }

    /** Writes the trailer and closes the stream. False on a write error. */
    public boolean finish() {
        if (out == null) return false;
        try {
            out.write(0x3B);
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Can't finish GIF", e);
            return false;
        } finally {
            out = null;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * Groups the pixels by 15 bit colour, splits those groups by median cut into at most 256
     * boxes, fills indices with each pixel's box and returns the 256 entry RGB palette of box
     * averages.
     */
    private static byte[] quantize(int[] pixels, byte[] indices) {
        int[] count = new int[1 << 15];
        long[] sum = new long[3 << 15];
        for (int p : pixels) {
            int bin = bin(p);
            count[bin]++;
            for (int c = 0; c < 3; c++) sum[bin * 3 + c] += (p >> (16 - 8 * c)) & 0xFF;
        }
        int n = 0;
        int[] bins = new int[1 << 15];
        int[] avg = new int[3 << 15];
        for (int b = 0; b < count.length; b++) {
            if (count[b] == 0) continue;
            bins[n++] = b;
            for (int c = 0; c < 3; c++) avg[b * 3 + c] = (int) (sum[b * 3 + c] / count[b]);
        }

        // Box i holds bins[starts[i]] up to bins[starts[i + 1] - 1].
        int[] starts = new int[257];
        int boxes = 1;
        starts[1] = n;
        int[] keys = new int[n];
        while (boxes < 256) {
            // The box whose colours spread widest along one channel is split next.
            int best = -1, bestChannel = 0, bestRange = 0;
            for (int i = 0; i < boxes; i++) {
                for (int c = 0; c < 3; c++) {
                    int min = 255, max = 0;
                    for (int j = starts[i]; j < starts[i + 1]; j++) {
                        min = Math.min(min, avg[bins[j] * 3 + c]);
                        max = Math.max(max, avg[bins[j] * 3 + c]);
                    }
                    if (max - min > bestRange) {
                        best = i;
                        bestChannel = c;
                        bestRange = max - min;
                    }
                }
            }
            if (best < 0) break;
            // Sort the box along that channel and cut it where half of its pixels lie below.
            int lo = starts[best], hi = starts[best + 1];
            int total = 0;
            for (int j = lo; j < hi; j++) {
                keys[j] = avg[bins[j] * 3 + bestChannel] << 15 | bins[j];
                total += count[bins[j]];
            }
            Arrays.sort(keys, lo, hi);
            for (int j = lo; j < hi; j++) bins[j] = keys[j] & 0x7FFF;
            int split = hi - 1, seen = 0;
            for (int j = lo; j < hi - 1; j++) {
                seen += count[bins[j]];
                if (seen * 2 >= total) {
                    split = j + 1;
                    break;
                }
            }
            System.arraycopy(starts, best + 1, starts, best + 2, boxes - best);
            starts[best + 1] = split;
            boxes++;
        }

        byte[] palette = new byte[256 * 3];
        byte[] boxOfBin = new byte[1 << 15];
        for (int i = 0; i < boxes; i++) {
            long[] rgb = new long[3];
            long total = 0;
            for (int j = starts[i]; j < starts[i + 1]; j++) {
                for (int c = 0; c < 3; c++) rgb[c] += sum[bins[j] * 3 + c];
                total += count[bins[j]];
                boxOfBin[bins[j]] = (byte) i;
            }
            for (int c = 0; c < 3; c++) palette[i * 3 + c] = (byte) ((rgb[c] + total / 2) / Math.max(total, 1));
        }
        for (int i = 0; i < pixels.length; i++) indices[i] = boxOfBin[bin(pixels[i])];
        return palette;
    }

    /** The 15 bit colour of an ARGB pixel, 5 bits per channel. */
    private static int bin(int p) {
        return ((p >> 9) & 0x7C00) | ((p >> 6) & 0x3E0) | ((p >> 3) & 0x1F);
    }

    /** Writes 8 bit indices as GIF LZW image data in sub-blocks of at most 255 bytes. */
    private void writeLzw(byte[] indices) throws IOException {
        final int clear = 256, end = 257;
        // Open addressing table from (prefix code << 8 | next index) to code.
        int[] keys = new int[8192];
        int[] codes = new int[8192];
        Arrays.fill(keys, -1);
        BitWriter bits = new BitWriter();
        int codeSize = 9, next = end + 1;
        bits.write(clear, codeSize);
        int prefix = indices[0] & 0xFF;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xFF;
            int key = prefix << 8 | k;
            int slot = (key * 0x9E3779B1 >>> 19);
            while (keys[slot] != -1 && keys[slot] != key) slot = (slot + 1) & 8191;
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            bits.write(prefix, codeSize);
            if (next < 4096) {
                keys[slot] = key;
                codes[slot] = next++;
                if (next > 1 << codeSize && codeSize < 12) codeSize++;
            } else {
                bits.write(clear, codeSize);
                Arrays.fill(keys, -1);
                codeSize = 9;
                next = end + 1;
            }
            prefix = k;
        }
        bits.write(prefix, codeSize);
        // The decoder adds an entry after the last code too, which may widen the end code.
        if (next < 4096 && next + 1 > 1 << codeSize) codeSize++;
        bits.write(end, codeSize);
        byte[] data = bits.bytes();

        out.write(8); // minimum code size
        for (int pos = 0; pos < data.length; pos += 255) {
            int len = Math.min(255, data.length - pos);
            out.write(len);
            out.write(data, pos, len);
        }
        out.write(0);
    }

    /** Packs codes least significant bit first into bytes. */
    private static class BitWriter extends ByteArrayOutputStream {
        private int acc;
        private int count;

        void write(int code, int size) {
            acc |= code << count;
            count += size;
            while (count >= 8) {
                write(acc & 0xFF);
                acc >>>= 8;
                count -= 8;
            }
        }

        /** All bytes written, the last one padded with zero bits. */
        byte[] bytes() {
            if (count > 0) write(acc & 0xFF);
            count = 0;
            acc = 0;
            return toByteArray();
        }
    }
}
