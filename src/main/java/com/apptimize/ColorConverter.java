/*
 * Converts colors held as Android ARGB ints to and from component arrays.
 */
package com.apptimize;

import android.graphics.Color;

public class ColorConverter extends AbstractColorConverter<Integer> {
    @Override
    protected Integer fromRgb(int red, int green, int blue) {
        // Color.rgb makes an opaque color, with alpha 255.
        return Color.rgb(red, green, blue);
    }

    @Override
    protected int[] toRgb(Integer value) {
        int counter = Converters.counter;
        int red = Color.red(value);
        int green = Color.green(value);
        int blue = Color.blue(value);
        int alpha = Color.alpha(value);
        // The order is red, green, blue, alpha, so 0x80FF0000 gives {255, 0, 0, 128}.
        int[] components = {red, green, blue, alpha};
        if (Logger.toggle) {
            counter++;
            Converters.counter = counter;
        }
        return components;
    }

    @Override
    public Class<Integer> getValueClass() {
        return Integer.class;
    }
}
