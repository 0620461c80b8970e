/*
 * Builds the drawable for a view from the entity's state list. The default state sets are filled
 * from the drawable the view had before, and the entity's own entries are copied first.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Arrays;
import java.util.List;

/**
 * A drawable per set of view states. Default states are state sets that keep the drawable the original had for
 * them.
 */
class StateListEntity extends Entity {
    private final StateListDrawable drawable;
    private final List<int[]> defaultStates;

    StateListEntity(DrawableMetadata metadata, StateListDrawable drawable, List<int[]> defaultStates) {
        super(metadata);
        this.drawable = drawable;
        this.defaultStates = defaultStates;
    }

    int getStateCount() {
        return drawable.getStateCount();
    }

    int[] getStateSet(int index) {
        return drawable.getStateSet(index);
    }

    Drawable getDrawable(int index) {
        return drawable.getStateDrawable(index);
    }

    @Override
    Drawable build(Drawable original) {
        // With no default states, or no original to take them from, the entity's own drawable is
        // returned as is, the same instance each time.
        if (defaultStates.isEmpty() || original == null) {
            return drawable;
        }
        // A new list is built on every call. StateListDrawable uses the first state set that
        // matches, so the entity's entries placed here win over defaults that would also match.
        StateListDrawable result = new StateListDrawable();
        for (int i = 0; i < getStateCount(); i++) {
            result.addState(getStateSet(i), getDrawable(i));
        }
        for (int[] stateSet : defaultStates) {
            // For example, a default of {pressed} with an original state list that has a {pressed}
            // entry A adds A. A plain original drawable is added whole.
            result.addState(stateSet, originalFor(original, stateSet));
        }
        return result;
    }

    /** @return the original's drawable for the state set: its own entry if it is a state list that has one */
    private static Drawable originalFor(Drawable original, int[] stateSet) {
        if (original instanceof StateListDrawable) {
            StateListDrawable states = (StateListDrawable) original;
            for (int i = 0; i < states.getStateCount(); i++) {
                // Arrays.equals needs the same elements in the same order, so {pressed, enabled}
                // does not match {enabled, pressed}, and the whole original is used instead.
                if (Arrays.equals(states.getStateSet(i), stateSet)) {
                    return states.getStateDrawable(i);
                }
            }
        }
        return original;
    }
}
