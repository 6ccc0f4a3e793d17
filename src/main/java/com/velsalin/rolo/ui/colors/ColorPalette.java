/*
 * Picks a stable color for any object by hashing it into a fixed list, and can derive a darker,
 * fully opaque shade of that color.
 */
package com.velsalin.rolo.ui.colors;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ColorPalette {

    /**
     * Thirteen opaque ARGB colors, so an object's hash modulo 13 selects one of them.
     */
    public static ColorPalette defaultPalette = ColorPalette.fromColors(
            Arrays.asList(
                    0xff815e5e, 0xff8921e9, 0xff00b5cf, 0xffe58319, 0xff0c7ffe,
                    0xff5e3193, 0xff21c20e, 0xffe81ce1, 0xffee491a, 0xff3e3bff,
                    0xff00cda4, 0xfff6077c, 0xff4357cf
            )
    );

    private final List<Integer> colors;

    private final Random random;

    private ColorPalette(List<Integer> colors) {
        this.colors = colors;
        random = new Random(System.currentTimeMillis());
    }

    public static ColorPalette fromColors(List<Integer> colors) {
        return new ColorPalette(colors);
    }

    /** Darkens each channel by 30% and makes the result fully opaque. */
    public int darken(int original) {
        // Example: 0xff815e5e has r=129, g=94, b=94; scaling each by 70/100 and truncating gives
        // 90, 65 and 65, so the result is 0xff5a4141.
        int decreaseBy = 30;
        float percent = 100F - decreaseBy;
        int b = original & 255;
        int g = (original >> 8) & 255;
        int r = (original >> 16) & 255;
        b = (int) (b * percent / 100);
        g = (int) (g * percent / 100);
        r = (int) (r * percent / 100);

        return (b | (g << 8) | (r << 16) | 0xff000000);

    }

    /**
     * Equal hash codes always give the same color; a hash of 27 gives index 27 % 13 = 1, which is
     * 0xff8921e9. An empty list makes the modulo throw ArithmeticException.
     */
    public int colorFor(Object s) {
        return colors.get(Math.abs(s.hashCode()) % colors.size());
    }

    public int darkColorFor(Object s) {
        // Same choice as colorFor, passed through darken.
        return darken(colors.get(Math.abs(s.hashCode()) % colors.size()));
    }
}
