/*
 * Registers three ProgressBar properties with a PropertyReader, two integer-valued and one
 * boolean-valued, each read and written through a reflective accessor on ProgressBar. Both the
 * property names and the accessor names come from the labels table, which the static block fills
 * once when the class is initialised, before registerBindings can run.
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarBindings {

    private static final String[] labels = new String[6];

    static {
        // Decodes the obfuscated string table.
        String s = "";
        // The first pass (substock -1) takes the default case, writes labels[0] and resets
        // substock to 0; passes for substock 0 to 4 then write labels[1] to labels[5], and the
        // increment after the last brings substock to 5, ending the loop after six entries.
        int substock = -1;
        do {
            char[] charArray = s.toCharArray();
            int arrayLength = charArray.length;
            int i = 0;
            boolean loop = i < arrayLength;
            while (loop) {
                charArray[i] ^= i % 5 != 1 ? i % 5 == 2 ? 23 : i % 5 == 3 ? 82 : i % 5 == 4 ? 46 : 90 : 50;
                loop = (++i < arrayLength);
            }
            switch(substock) {
                case 0:
                    labels[1] = new String(charArray).intern();
                    break;
                case 1:
                    labels[2] = new String(charArray).intern();
                    break;
                case 2:
                    labels[3] = new String(charArray).intern();
                    break;
                case 3:
                    labels[4] = new String(charArray).intern();
                    break;
                case 4:
                    labels[5] = new String(charArray).intern();
                    break;
                default:
                    labels[0] = new String(charArray).intern();
                    substock = 0;
                    s = "";
                    continue;
            }
            substock++;
            s = "";
        } while (substock < 5);
    }
    /**
     * Each registration pairs a property name with a separate accessor name: labels[3] with
     * labels[5], labels[2] with labels[0], labels[1] with labels[4]. The integer properties use
     * PropertyValueConverter and int.class, and the boolean one uses a Boolean converter with the
     * primitive boolean type for reflection.
     */
    public static void registerBindings(PropertyReader reg) {
        reg.register(Property.create(labels[3], RuleCategory.INTEGER, new PropertyValueConverter(), ReflectivePropertyAccessor.create(ProgressBar.class, int.class, labels[5])));
        reg.register(Property.create(labels[2], RuleCategory.INTEGER, new PropertyValueConverter(), ReflectivePropertyAccessor.create(ProgressBar.class, int.class, labels[0])));
        reg.register(Property.create(labels[1], RuleCategory.BOOLEAN, Converters.of(Boolean.class), ReflectivePropertyAccessor.create(ProgressBar.class, Boolean.TYPE, labels[4])));
    }
}
