/*
 * Builds the whole byte stream in memory. It first sets 24-dot line spacing. For each band of 24
 * pixel rows it then writes one ESC * 33 command with the width as two little-endian bytes,
 * followed by width columns of three bytes and a line feed. It ends with ESC 2, which restores the
 * default line spacing.
 */
package raster;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Turns a bitmap into ESC/POS bit-image rows (ESC * 33): bands 24 dots high, three bytes a
 * column, with the line spacing set to 24 dots while they print.
 */
public final class BitmapPrintEncoder {
    public static byte[] encode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1b);
        out.write(0x33);
        out.write(24);
        for (int top = 0; top < height; top += 24) {
            out.write(0x1b);
            out.write(0x2a);
            out.write(33);
            out.write(width & 0xff);
            out.write(width >> 8);
            for (int x = 0; x < width; x++) {
                for (int k = 0; k < 3; k++) {
                    int slice = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        // Rows past the bitmap's bottom stay blank; for example, height 30 leaves
                        // only 6 rows of data in the second band.
                        int y = top + k * 8 + bit;
                        if (y < height && BitmapEncoder.isDark(bitmap.getPixel(x, y))) {
                            slice |= 0x80 >> bit;
                        }
                    }
                    out.write(slice);
                }
            }
            out.write('\n');
        }
        out.write(0x1b);
        out.write(0x32);
        return out.toByteArray();
    }
}
