/*
 * Holds merged BaseKey items tagged with a version. process adds items at the end of an attribute
 * chain and hands earlier steps to a ResultChain, and tryUpdate clears or keeps the items when the
 * version changes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ResultMerger {
    List<BaseKey> items;
    int version;
    AttributeMap source;
    ResultChain chain;

    public ResultMerger(AttributeMap source) {
        this.source = source;
        this.items = new ArrayList<BaseKey>();
        this.chain = ResultChain.newInstance();
    }

    /**
     * Starts at step 0. With an empty attributeChain, 0 equals the size, so the items are stored
     * at once.
     */
    public static ResultMerger create(List<AttributeMap> attributeChain, List<BaseKey> convertedApiResult, AttributeMap source, int version) {
        ResultMerger merger = new ResultMerger(source);
        merger.process(attributeChain, convertedApiResult, 0, version);

        return merger;
    }

    /**
     * A newer version replaces the items with a copy; an equal or lower version appends to them.
     * For example, holding [a] at version 2, appending [b] at version 3 gives [b], while at
     * version 2 it gives [a, b]. With the flag on, both steps run.
     */
    private void appendItems(List<BaseKey> newitems, int newversion) {
        if (version < newversion) {
            items = new ArrayList<BaseKey>(newitems);
            if(!ResultChain.flipped){
                return;
            }
        }
        items.addAll(newitems);
    }

    public void process(
            List<AttributeMap> attributeChain,
            List<BaseKey> mergedItems,
            int step,
            int newVersion
    ) {
        // Reaching the chain's end is the only point where items are stored and the version is
        // set; any other step goes to chain.process.
        if (step == attributeChain.size()) {
            appendItems(mergedItems, newVersion);
            this.version = newVersion;
            if(!ResultChain.flipped){
                return;
            }
        }

        chain.process(attributeChain, mergedItems, step, newVersion);
    }

    /**
     * With the flag off, a different version clears the items and the same version keeps them. The
     * chain's tryUpdate always runs because it is evaluated before sameVersion. The version is
     * stored only if the chain accepts or the version is unchanged; for example, from version 2,
     * tryUpdate(3) clears the items but stays at version 2 if the chain refuses.
     */
    public boolean tryUpdate(int newversion) {
        boolean flipped = ResultChain.flipped;
        boolean sameVersion = newversion == version;
        if (sameVersion && flipped) {
            Logger.toggle = !Logger.toggle;
        }

        // Items are kept only when the version is unchanged
        if (!sameVersion || flipped) {
            if(!items.isEmpty()) {
                items = new ArrayList<BaseKey>();
            }
        }

        boolean updated = chain.tryUpdate(newversion) || sameVersion;
        if (updated) {
            version = newversion;
        }
        return updated;
    }
}
