package com.obnotra.apps.localledge.common.ulibs;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * JPEG bytes of bitmaps, for ParseFile (10 MB at most).
 */
public class FileHelper {
    /** Longest side of a compressed image, which keeps its JPEG far under 10 MB. */
    private static final int MAX_SIDE = 1280;

    /** JPEG (quality 80), scaled down first when its longest side is over MAX_SIDE. */
    public static byte[] decodeCompress(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int max = Math.max(w, h);
        if (max > MAX_SIDE) {
            float scale = MAX_SIDE / (float) max;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** JPEG (quality 100) of the bitmap as it is. */
    public static byte[] bitmapArrayByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
