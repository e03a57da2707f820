/*
 * Loads an image file into a bitmap of an exact requested size, using two decodes. A bounds-only
 * pass reads the dimensions. A subsampled pass then keeps memory low before the final scale.
 */
package com.sydalix.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapTools {

    private BitmapTools() {
    }

    /**
     * Decodes the image file at path and scales it to width x height. The file is first
     * subsampled by a power of two that keeps it at least that large, to save memory. A width or
     * height of 0 or less returns the image at its own size. Returns null when the file cannot
     * be decoded.
     */
    public static Bitmap getImageByPath(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The bounds stay at 0 or below when the file is missing or is not a decodable image, so
        // no pixel decode is tried.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        if (width > 0 && height > 0) {
            // Doubles the sample size while one more halving would still cover the target. For
            // 4000x3000 to 900x600: a size of 2 gives 2000x1500 and 4 gives 1000x750, but 8 would
            // give 500x375, so 4 is used.
            while (options.outWidth / (sampleSize * 2) >= width
                    && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        // The aspect ratio is not kept: the image is stretched to exactly width x height.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return the source itself, so the source is recycled only when it
        // is a different object; otherwise the result would be freed.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
