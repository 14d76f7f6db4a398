// Stand-in for Zomato photofilters (com.zomato.photofilters), which no registry serves: only the members this app calls; the pixel work is done in Java.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/** A named colour filter: a 4x5 colour matrix applied to every pixel. */
public class Filter {

    private final String name;
    private final float[] matrix;

    public Filter(String name, ColorMatrix colorMatrix) {
        this.name = name;
        this.matrix = colorMatrix.getArray().clone();
    }

    public String getName() {
        return name;
    }

    /**
     * Filters the bitmap in place when it is mutable (otherwise a mutable ARGB_8888 copy) and
     * returns the filtered bitmap.
     */
    public Bitmap processFilter(Bitmap inputImage) {
        Bitmap bitmap = inputImage.isMutable() ? inputImage : inputImage.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] m = matrix;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24, r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
            int ng = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
            int nb = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
            int na = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);
            pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int clamp(float value) {
        return value <= 0f ? 0 : value >= 255f ? 255 : Math.round(value);
    }
}
