package com.apptimize;

import java.util.HashSet;

/** Names of the value types whose values are drawables, and so may refer to images (see {@link ImageCache}). */
class SyntheticMarker extends HashSet<String> {
    SyntheticMarker() {
        add("drawable");
    }
}
