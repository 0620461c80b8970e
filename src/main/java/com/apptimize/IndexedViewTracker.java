/*
 * Tracks a view identified by an explicit position instead of the inherited index. The constructor
 * passes a null index upward, keeps the position and resolves state at once, and setPosition
 * re-resolves after each change. The view's description pairs its class with the position under
 * its own key.
 */
package com.apptimize;

import android.view.View;

/**
 * Tracks a view whose position is set explicitly.
 */
public class IndexedViewTracker extends ViewTracker {

    private static final String positionKey;

    static {
        // The string constant is stored XOR-encoded.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 72;
                    break;
                default:
                    mask = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        positionKey = new String(chars).intern();
    }

    /**
     * Package-visible so that AdapterViewTracker.refresh can update it without a refresh. It may
     * be null.
     */
    Integer position;

    public IndexedViewTracker(View view, ExperimentSource context, Integer position, NodeFactory factory) {
        super(view, context, null, factory);
        this.position = position;
        // Runs after the field is assigned because describeView reads position during resolution.
        refresh();
    }

    public void setPosition(Integer position) {
        this.position = position;
        refresh();
    }

    @Override
    protected AttributeMap describeView(View view) {
        return AttributeFactory.create(view.getClass(), positionKey, position);
    }
}
