package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked activity, view production or object and its view tree: resolves the changes for its own path (the
 * activity, then the object that produced the view) and is the scope of the tree's root node.
 */
class ViewState implements ExperimentSource {
    private final List<AttributeMap> path;
    private final ViewTracker root;
    private final PropertyReader reader;
    private ResultChain state = ResultChain.empty();
    private boolean started;

    private ViewState(List<AttributeMap> path, View view, NodeFactory factory) {
        this.path = path;
        this.reader = factory.getPropertyReader();
        this.root = view == null ? null : factory.newNode(view, this, null);
    }

    private static AttributeMap describe(Object object) {
        return AttributeFactory.create(object.getClass(), null, null);
    }

    static ViewState forActivity(Activity activity, ResultChain settings, NodeFactory factory) {
        Window window = activity.getWindow();
        return new ViewState(Collections.singletonList(describe(activity)),
                window == null ? null : window.getDecorView(), factory).applied(settings);
    }

    static ViewState forEvent(UiEvent event, Activity activity, View view, ResultChain settings, NodeFactory factory) {
        Object source = event.getSource();
        List<AttributeMap> path = source == null ? Collections.singletonList(describe(activity))
                : Arrays.asList(describe(activity), describe(source));
        return new ViewState(path, view, factory).applied(settings);
    }

    static ViewState forObject(Object object, View view, Integer experimentId, ResultChain settings,
                               NodeFactory factory) {
        return new ViewState(Collections.singletonList(
                AttributeFactory.create(object.getClass(), BindingFactory.ID_KEY, experimentId)), view, factory)
                .applied(settings);
    }

    private ViewState applied(ResultChain settings) {
        apply(settings);
        return this;
    }

    /** Resolves the changes in settings for this path and brings the view tree up to date with them. */
    void apply(ResultChain settings) {
        StateRequest noView = new StateRequest(reader, null, null);
        ResultChain resolved = settings;
        for (AttributeMap level : path) {
            resolved = resolved.resolve(level, noView);
        }
        state = resolved;
        if (root != null) {
            root.process();
            if (!started) {
                started = true;
                root.applyStartActions();
            }
        }
    }

    /** The view is gone: its end actions run and its tree no longer follows changes. */
    void end() {
        if (root != null) {
            root.applyEndActions();
            root.freeze();
        }
    }

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("path", AttributeMap.toJsonArray(path));
            json.put("root", root == null ? JSONObject.NULL : root.getJson());
            return json;
        } catch (JSONException e) {
            throw ViewTracker.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public JSONObject getJson() {
        return toJson();
    }

    @Override
    public List<AttributeMap> getTests() {
        return new ArrayList<AttributeMap>(path);
    }

    @Override
    public ResultChain getState() {
        return state;
    }

    @Override
    public void update(boolean ignoreTestMute, Set<ExperimentSource> reloadSet) {
        if (root != null) {
            root.update(ignoreTestMute, reloadSet);
        }
    }

    @Override
    public void notifyListeners(Set<ExperimentSource> reloadSet) {
        if (root != null) {
            reloadSet.add(root);
            root.notifyListeners(reloadSet);
        }
    }
}
