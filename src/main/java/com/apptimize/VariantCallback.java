/*
 * Adapter that routes visitVariant to accept and returns accept's result.
 */
package com.apptimize;

/**
 * A visitor that is given each variant of a config.
 */
abstract class VariantCallback extends NodeVisitor {
    public abstract boolean accept(Variant variant);

    @Override
    boolean visitVariant(Variant variant) {
        return accept(variant);
    }
}
