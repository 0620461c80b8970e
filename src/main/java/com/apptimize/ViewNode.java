package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A node of a tracked view tree: resolves its view's state within its parent's scope, applies it and undoes it.
 * The {@link ExperimentSource} members are the node's own ones under their scope names.
 */
interface ViewNode extends ExperimentSource {
    JSONObject toJson();

    List<AttributeMap> getChain();

    void propagate(boolean applyBase, Set<ExperimentSource> keep);

    void collectNodes(Set<ExperimentSource> nodes);

    void reloadChildren();

    void rebind(ExperimentSource context, Integer index);

    void freeze();

    void refresh();

    void updateChildren();

    void registerOverride(Property property, Method source);

    void applyStartActions();

    void applyEndActions();

    /** Resolves the node again and follows structural changes of its subtree. */
    default void process() {
        refresh();
        updateChildren();
    }

    @Override
    default JSONObject getJson() {
        return toJson();
    }

    @Override
    default List<AttributeMap> getTests() {
        return getChain();
    }

    @Override
    default void update(boolean ignoreTestMute, Set<ExperimentSource> reloadSet) {
        propagate(ignoreTestMute, reloadSet);
    }

    @Override
    default void notifyListeners(Set<ExperimentSource> reloadSet) {
        collectNodes(reloadSet);
    }
}
