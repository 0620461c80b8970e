package com.apptimize;

import java.util.List;

/**
 * Visitor that collects every variant it is given into a list.
 */

class VariantListCollector extends VariantCallback {

    final List variants;
    final ConfigRecord configRecord;

    VariantListCollector(ConfigRecord configRecord, List variants) {
        this.configRecord = configRecord;
        this.variants = variants;
    }

    @Override
    public boolean accept(Variant variant) {
        variants.add(variant);
        return true;
    }

}
