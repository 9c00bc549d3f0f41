package raster;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into one ESC/POS raster image (GS v 0): each line is bytesPerLine bytes, a set
 * bit for each dark pixel, most significant bit leftmost. Pixels past the line are cut off.
 */
public final class BitmapEncoder {
    public final Bitmap bitmap;
    public final int bytesPerLine;
    public byte[] imageBytes;

    public BitmapEncoder(Bitmap bitmap, int bytesPerLine) {
        this.bitmap = bitmap;
        this.bytesPerLine = bytesPerLine;
    }

    public static boolean isDark(int pixel) {
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) > 127 && luminance < 128;
    }

    public void convert() {
        int height = bitmap.getHeight();
        int width = Math.min(bitmap.getWidth(), bytesPerLine * 8);
        imageBytes = new byte[8 + bytesPerLine * height];
        byte[] header = {0x1d, 0x76, 0x30, 0, (byte) bytesPerLine, (byte) (bytesPerLine >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, imageBytes, 0, header.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isDark(bitmap.getPixel(x, y))) {
                    imageBytes[8 + y * bytesPerLine + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    /** Feeds three lines past the image, so that it clears the tear bar. */
    public byte[] getTrailerBytes() {
        return new byte[] {0x1b, 0x64, 3};
    }
}
