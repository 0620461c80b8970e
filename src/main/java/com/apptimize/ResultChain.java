/*
 * Builds and queries a tree of visual changes keyed by view path. process walks a path one level
 * per step, reusing or creating the merger for each pattern, and tryUpdate prunes the mergers that
 * a round left untouched. resolve is called per view from the root downward: it gathers every
 * matching merger's entries into a fresh ResultChain whose mergers are those mergers' next levels,
 * so resolving a child view continues from its parent's result. currentId tracks the highest round
 * seen by process or tryUpdate.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tree of visual changes by view path: each level holds a merger per view pattern, each merger the entries for the
 * views its pattern matches and the next level. Resolving a view yields the view's own state: the entries and the
 * next level of every merger whose pattern matches the view.
 */
class ResultChain {
    static boolean flipped;

    /**
     * Children at this level, in insertion order; process finds one by pattern equality, resolve
     * by pattern match.
     */
    private final List<ResultMerger> mergers = new ArrayList<>();
    /**
     * Entries of a resolved state; only resolve fills this list, so it stays empty in a tree built
     * by process.
     */
    private final List<BaseKey> items = new ArrayList<>();
    /**
     * Null until resolve merges a matching merger; after that it holds the largest version among
     * the merged mergers.
     */
    private Integer version;
    /**
     * Only ever raised through Math.max, so it never goes back to a smaller round.
     */
    private int currentId;

    static ResultChain create() {
        return new ResultChain();
    }

    static ResultChain empty() {
        return new ResultChain();
    }

    static ResultChain newInstance() {
        return new ResultChain();
    }

    /** Adds entries for the views at {@code path}, from level {@code step} on, in update round {@code round}. */
    void process(List<AttributeMap> path, List<BaseKey> entries, int step, int round) {
        // Precondition: step is less than path.size(), otherwise get throws.
        AttributeMap source = path.get(step);
        ResultMerger target = null;
        // No break: if two mergers had equal patterns the last would win, but process never adds a
        // second merger for a pattern already present.
        for (ResultMerger merger : mergers) {
            if (merger.source.equals(source)) {
                target = merger;
            }
        }
        if (target == null) {
            target = new ResultMerger(source);
            mergers.add(target);
        }
        // Descends one level with the same round; the merger handles the rest of the path.
        target.process(path, entries, step + 1, round);
        currentId = Math.max(currentId, round);
    }

    /** Drops the mergers that round {@code round} did not touch. @return whether any merger is left */
    boolean tryUpdate(int round) {
        for (Iterator<ResultMerger> it = mergers.iterator(); it.hasNext(); ) {
            // A merger that reports false is unlinked together with everything below it.
            if (!it.next().tryUpdate(round)) {
                it.remove();
            }
        }
        currentId = Math.max(currentId, round);
        return !mergers.isEmpty();
    }

    /**
     * @param view attributes of the view
     * @param request reads the view's own values for pattern attributes the description lacks, and takes the
     *                property rules of the resolved state
     */
    ResultChain resolve(AttributeMap view, StateRequest request) {
        // Keyed by identity, so two mergers whose patterns are equal still keep separate match
        // counts.
        final Map<ResultMerger, Integer> matches = new IdentityHashMap<>();
        List<ResultMerger> matching = new ArrayList<>();
        for (ResultMerger merger : mergers) {
            int count = merger.source.countMatches(view, request);
            // A negative count means no match; zero still counts as a match, only the least
            // specific one.
            if (count >= 0) {
                matches.put(merger, count);
                matching.add(merger);
            }
        }
        // More specific patterns come later, so their entries win.
        Collections.sort(matching, new Comparator<ResultMerger>() {
            @Override
            public int compare(ResultMerger a, ResultMerger b) {
                // Ascending by count; for example counts 2 and 0 sort the 0 merger first.
                // Collections.sort is stable, so ties keep the order of mergers.
                return matches.get(a) - matches.get(b);
            }
        });
        ResultChain state = new ResultChain();
        for (ResultMerger merger : matching) {
            // Items are appended in sorted order, so entries from more specific patterns come
            // later in the list.
            state.items.addAll(merger.items);
            // Next levels of all matching mergers are flattened into one level, which is what the
            // view's children are resolved against.
            state.mergers.addAll(merger.chain.mergers);
            // For example, merged versions 3 and then 5 leave 5.
            state.version = state.version == null ? merger.version : Math.max(state.version, merger.version);
        }
        // Rules reach the request in list order, so a more specific pattern's rule is applied
        // after a less specific one.
        for (BaseKey item : state.items) {
            if (item instanceof Rule) {
                request.apply((Rule) item);
            }
        }
        return state;
    }

    /** @return whether the state has nothing to apply */
    boolean isStable() {
        return items.isEmpty() && mergers.isEmpty();
    }

    /**
     * Filters the resolved items by type; each call builds a new list.
     */
    List<ValueKey> getKeys() {
        List<ValueKey> keys = new ArrayList<>();
        for (BaseKey item : items) {
            if (item instanceof ValueKey) {
                keys.add((ValueKey) item);
            }
        }
        return keys;
    }

    Iterable<Binding> getBindings() {
        List<Binding> bindings = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Binding) {
                bindings.add((Binding) item);
            }
        }
        return bindings;
    }

    /** @return the newest round among the resolved entries, or null */
    Integer getVersion() {
        return version;
    }

    /** @return the latest update round */
    Integer getCurrentId() {
        // Boxes an int, so the result is never null, unlike getVersion.
        return currentId;
    }
}
