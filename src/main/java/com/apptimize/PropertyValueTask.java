/*
 * Reads one property's current value from a view and stores it in the tracker's overrides keyed by
 * that property. A JSONException or PropertyException from the read is logged with the property's
 * name and leaves the overrides unchanged.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyValueTask implements Runnable {
    final Property property;
    final View view;
    final ViewTracker viewTracker;
    /**
     * Two log prefixes filled by the static initializer: index 0 for JSON failures and index 1 for
     * property failures.
     */
    private static final String[] strings;

    PropertyValueTask(ViewTracker viewTracker, Property property, View view) {
        this.viewTracker = viewTracker;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // If read throws, put is never reached, so any earlier entry for this property stays
            // as it was.
            viewTracker.overrides.put(this.property, this.property.read(this.view));
        } catch (JSONException e) {
            Logger.exception(ViewTracker.tag, strings[0] + this.property.getName(), e);
        } catch (PropertyException e) {
            Logger.exception(ViewTracker.tag, strings[1] + this.property.getName(), e);
        }
    }

    // Decodes the obfuscated string table.
    static {
        // Each character of both entries is XOR-ed with a key chosen by its position modulo 5, so
        // positions 0 and 5 share a key; repeating the same XOR restores the input.
        String[] aunscramble = new String[2];
        String[] scrambled = {"", ""};
        for (int index = 0; index < scrambled.length; index++) {
            char[] arr = scrambled[index].toCharArray();
            for (int i = 0; i < arr.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 70;
                        break;
                    case 1:
                        key = 12;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 64;
                        break;
                    default:
                        key = 92;
                        break;
                }
                arr[i] = (char) (arr[i] ^ key);
            }
            // Results are interned, and the final field is set only once both entries are filled.
            aunscramble[index] = new String(arr).intern();
        }
        strings = aunscramble;
    }
}
