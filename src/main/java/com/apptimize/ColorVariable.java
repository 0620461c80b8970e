package com.apptimize;

import android.graphics.Color;

public class ColorVariable extends AbstractColorConverter<Integer> {
    @Override
    protected Integer fromRgb(int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }

    @Override
    protected int[] toRgb(Integer value) {
        int counter = Flags.counter;
        int red = Color.red(value);
        int green = Color.green(value);
        int blue = Color.blue(value);
        int alpha = Color.alpha(value);
        int[] components = {red, green, blue, alpha};
        if (Logger.toggle) {
            counter++;
            Flags.counter = counter;
        }
        return components;
    }

    @Override
    public Class<Integer> getValueClass() {
        return Integer.class;
    }
}
