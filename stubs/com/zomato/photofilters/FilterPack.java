// Stand-in for Zomato photofilters (com.zomato.photofilters), which no registry serves: only the members this app calls; the pixel work is done in Java.
package com.zomato.photofilters;

import android.content.Context;
import android.graphics.ColorMatrix;

import com.zomato.photofilters.imageprocessors.Filter;

import java.util.ArrayList;
import java.util.List;

/** The filters offered for a photo. */
public final class FilterPack {

    private FilterPack() {
    }

    public static List<Filter> getFilterPack(Context context) {
        List<Filter> filters = new ArrayList<>();
        filters.add(new Filter("Bright", brightnessContrast(30f, 1f)));
        filters.add(new Filter("Contrast", brightnessContrast(0f, 1.3f)));
        filters.add(new Filter("Vivid", saturation(1.6f)));
        filters.add(new Filter("Mono", saturation(0f)));
        ColorMatrix sepia = saturation(0f);
        sepia.postConcat(scale(1.07f, 0.94f, 0.75f));
        filters.add(new Filter("Sepia", sepia));
        filters.add(new Filter("Warm", scale(1.12f, 1.0f, 0.88f)));
        filters.add(new Filter("Cool", scale(0.88f, 1.0f, 1.12f)));
        return filters;
    }

    /** Adds brightness to each channel and stretches contrast around mid-grey. */
    private static ColorMatrix brightnessContrast(float brightness, float contrast) {
        float offset = 128f * (1f - contrast) + brightness;
        return new ColorMatrix(new float[]{
                contrast, 0, 0, 0, offset,
                0, contrast, 0, 0, offset,
                0, 0, contrast, 0, offset,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix saturation(float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        return matrix;
    }

    private static ColorMatrix scale(float red, float green, float blue) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(red, green, blue, 1f);
        return matrix;
    }
}
