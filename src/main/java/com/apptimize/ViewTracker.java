/*
 * Wraps one view, held weakly, and resolves a ResultChain for it from its scope's state, using the
 * view's attribute description and the current property overrides. Each newly resolved state is
 * applied in order: it is stored, the children are refreshed, its bindings are dispatched, its
 * action keys are kept, a listener is attached and its version is recorded. Child nodes come from
 * the NodeFactory, and updateChildren and propagate carry override rewriting down the tree. When a
 * property changes, registerOverride posts a task for it and re-resolves. The busy flag stops the
 * tracker's own writes in applyOverrides from counting as new changes. toJson describes the view,
 * its properties and its children recursively.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the execution of changes to a view and its children.
 * Uses a scope to find state which is bound to this view's keys.
 */
public class ViewTracker implements ViewNode {

    /**
     * Tag passed to Logger; it is the class's simple name.
     */
    static final String tag;
    /**
     * Keys and messages used throughout, referenced by position in the array.
     */
    private static final String[] strings;

    static {
        // String constants are stored XOR-encoded.
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
        tag = ViewTracker.class.getSimpleName();
    }

    /**
     * Held weakly so the tracker does not keep the view alive. Every reader of it handles a
     * collected view by returning early or returning an empty result.
     */
    private final WeakReference<View> viewRef;
    private ExperimentSource scope;
    private Integer index;
    /**
     * Property values this tracker imposes on the view. They are passed into state resolution,
     * substituted into the JSON property values, and written back by applyOverrides.
     */
    Map<Property<?, ?, ?>, Object> overrides;
    private List<ViewNode> children;
    /**
     * Set by freeze and never cleared here. After that, rebind keeps the old scope and index, and
     * propagate returns early unless applyBase is true.
     */
    private boolean frozen = false;

    final NodeFactory nodeFactory;

    final PropertyReader propertyReader;

    // This is the most recently built result chain.
    ResultChain state;

    private final ActivityHooks scheduler;
    private final ViewActionDispatcher dispatcher;
    /**
     * Version of the last state that applyState actually stored.
     */
    private Integer version = null;
    /**
     * Keys of the current state; applyStartActions and applyEndActions pick them by label.
     */
    private List<ValueKey> actions = new ArrayList<ValueKey>();

    // Shared state for value-setting
    boolean busy = false;
    /**
     * Properties whose registerOverride handling is in progress, so a re-entrant call for the same
     * property is dropped.
     */
    private Set<Property<?, ?, ?>> pending = new HashSet<Property<?, ?, ?>>();

    public ViewTracker(
            View view,
            ExperimentSource scope,
            Integer index,
            NodeFactory nodeFactory) {

        this.viewRef = new WeakReference<View>(view);
        this.scope = scope;
        this.index = index;
        this.overrides = new HashMap<Property<?, ?, ?>, Object>();
        this.nodeFactory = nodeFactory;

        this.propertyReader = nodeFactory.getPropertyReader();
        this.scheduler = nodeFactory.getScheduler();
        this.dispatcher = nodeFactory.getDispatcher();

        this.children = new ArrayList<ViewNode>();
        // The state starts empty, and the child list stays empty until reloadChildren or
        // updateChildren collects the children.
        this.state = ResultChain.empty();
    }

    /**
     * Reverses the XOR encoding of a string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 124;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 31;
                    break;
                default:
                    mask = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Updates this view's state, then rebuilds its children.
     */
    @Override
    public void reloadChildren() {
        // refresh works on the previous child list, so the children collected next are not
        // refreshed by this call.
        refresh();
        children = collectChildren();
    }

    /**
     * Updates the context and updates properties.
     *
     * @param context New context.
     */
    @Override
    public void rebind(ExperimentSource context, Integer index) {
        // A frozen node keeps its old context but is still re-resolved against it.
        if (!frozen) {
            this.scope = context;
            this.index = index;
        }
        refresh();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    /**
     * Resolves the state of this view in the current context.
     */
    private ResultChain computeState() {
        View target = viewRef.get();
        if (target == null) return ResultChain.empty();

        // The description of the view and a request carrying the reader, the view and the
        // overrides together select the result chain.
        return scope.getState().resolve(describeView(target), new StateRequest(propertyReader, target, overrides));
    }

    @Override
    public void refresh() {
        applyState(computeState());
    }

    private void applyState(ResultChain newState) {
        // The update is skipped only when both the old and new chains are stable. In that case
        // children, bindings, actions, the listener and the version all stay as they were.
        if (this.state.isStable() && newState.isStable()) return;
        this.state = newState;

        // The new state is stored before children refresh, so they see it.
        for (ViewNode child : children) child.refresh();

        for (Binding binding : this.state.getBindings())
            dispatcher.dispatch(binding.getTarget());
        actions = this.state.getKeys();
        attachListener();
        version = newState.getVersion();
    }

    @Override
    public JSONObject toJson() {
        try {
            // sneakyThrow never returns normally; the JSONException reaches the caller unwrapped
            // and undeclared.
            return buildJson();
        } catch (JSONException e) {
            // JSON errors propagate unchecked
            throw ViewTracker.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Only a ViewGroup yields children. Each node gets the child's index within the group,
     * counting rejected children, so the indexes can have gaps. For example, if child 1 is
     * rejected, the nodes get 0 and 2.
     */
    protected List<ViewNode> collectChildren() {
        List<ViewNode> children = new ArrayList<ViewNode>();
        View view = viewRef.get();
        if (view == null) return children;

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, count = group.getChildCount(); i < count; ++i) {
                View child = group.getChildAt(i);
                if (!nodeFactory.accepts(child)) continue;
                children.add(nodeFactory.create(group.getChildAt(i), this, i));
            }
        }

        return children;
    }

    /**
     * Adjusts the immediate subtree to account for previous structural changes.
     */
    @Override
    public void updateChildren() {
        // Every node in the newly collected subtree goes into the keep set. Old children then
        // propagate with applyBase false, so only old nodes missing from the new subtree have
        // their overrides rewritten, and frozen old nodes are skipped.
        List<ViewNode> oldChildren = children;
        children = collectChildren();
        Set<ExperimentSource> keptNodes = new HashSet<ExperimentSource>();
        collectNodes(keptNodes);
        for (ViewNode child : oldChildren) {
            child.propagate(false, keptNodes);
        }
    }

    @Override
    public void collectNodes(Set<ExperimentSource> nodes) {
        // Depth-first: each child is added before its descendants.
        for (ViewNode child : children) {
            nodes.add(child);
            child.collectNodes(nodes);
        }
    }

    /**
     * Builds a JSON payload describing the state of the property tree.
     */
    private JSONObject buildJson() throws JSONException {
        // Pending scheduler work is drained before any of the view is read.
        scheduler.drain();

        View view = viewRef.get();
        if (view == null) return new JSONObject();

        JSONObject json = buildViewJson(view);

        JSONArray properties = propertyReader.readProperties(view);
        applyValues(view, properties);
        // The warning names the view's class when the reader finds no properties for it.
        if (properties.length() == 0) {
            Logger.warn(tag, strings[20] + view.getClass().getName());
        }

        JSONArray childrenJson = new JSONArray();
        // Each child contributes its own JSON, which recurses through the subtree.
        for (ExperimentSource child : children) childrenJson.put(child.getJson());
        json.put(strings[18], childrenJson);
        json.put(strings[19], properties);
        return json;
    }

    /**
     * For each property entry, the value written under the output key is the override when one is
     * set for that property, and otherwise the entry's own read value. For example, an entry read
     * as "A" with an override of "B" gets "B".
     */
    private void applyValues(View view, JSONArray properties) throws JSONException {
        for (int i = 0; i < properties.length(); ++i) {
            JSONObject property = properties.getJSONObject(i);
            String name = property.getString(strings[1]);
            Property<?, ?, ?> target = propertyReader.findProperty(view, name);
            Object source = overrides.containsKey(target) ? overrides.get(target) : property.get(strings[0]);
            property.put(strings[2], source);
        }
    }

    @Override
    public ResultChain getState() {
        return state;
    }

    /**
     * Returns the context for the current state.
     */
    @Override
    public List<AttributeMap> getChain() {
        View view = viewRef.get();
        if (view == null) return new ArrayList<AttributeMap>();

        // The view's description is appended to the list the scope returns, so the chain ends with
        // this view.
        List<AttributeMap> attributes = scope.getTests();
        attributes.add(describeView(view));

        return attributes;
    }

    /**
     * Describes this view for the current state.
     */
    protected AttributeMap describeView(View view) {
        // The view's class is paired with the index under one key; subclasses override this to
        // describe the view differently.
        return AttributeFactory.create(view.getClass(), strings[4], index);
    }

    /**
     * Builds a JSON metadata for this view.
     *
     * @param view View
     * @return Metadata
     */
    private JSONObject buildViewJson(View view) throws JSONException {
        Point origin = ViewGeometry.originOf(view);
        JSONObject json = new JSONObject();
        // Left and top are offset by ViewGeometry.originOf; width and height are reported
        // unchanged.
        json.put(strings[8], view.getLeft() + origin.x);
        json.put(strings[9], view.getClass().getName());
        json.put(strings[10], AttributeMap.toJsonArray(getChain()));
        json.put(strings[13], getGestures(view));
        json.put(strings[12], buildSnapshot(view));
        json.put(strings[11], view.getWidth());
        json.put(strings[16], view.getTop() + origin.y);
        json.put(strings[7], view.getHeight());
        json.put(strings[15], ViewGeometry.clipOf(view));

        if (!(view instanceof ViewGroup)) return json;
        // The hierarchy entry is added only for view groups on API level 18 or higher; other views
        // return without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return json;

        // Only added for view groups on API level 18 and later.
        json.put(strings[14], ViewHierarchyReader.read((ViewGroup) view));
        return json;
    }

    private JSONObject buildSnapshot(View view) {
        return new SnapshotJson(this, view);
    }

    protected JSONArray getGestures(View view) {
        JSONArray gestures = new JSONArray();
        // The array holds one entry if the view is clickable and is empty otherwise.
        if (view.isClickable()) gestures.put(strings[21]);
        return gestures;
    }

    //Override pipeline

    /**
     * Rewrites the overrides of this view unless it is kept, then
     * propagates to the children.
     *
     * @param keep nodes whose overrides are left alone
     */
    @Override
    public void propagate(boolean applyBase, Set<ExperimentSource> keep) {
        if (frozen && !applyBase) return;

        // Nodes outside keep go through clearOverrides; children always receive update with
        // applyBase false and the same keep set.
        if (!keep.contains(this)) clearOverrides();

        for (ExperimentSource child : children) {
            child.update(false, keep);
        }
    }

    private void clearOverrides() {
        // An empty exclusion set means every override whose value differs from the view's is
        // written.
        applyOverrides(Collections.<Property<?, ?, ?>>emptySet());
    }

    /**
     * Writes every override whose current value differs from the view's.
     *
     * @param except properties to leave out
     */
    @SuppressWarnings("unchecked")
    private void applyOverrides(Collection<Property<?, ?, ?>> except) {
        // Runs even when the view has been collected.
        scheduler.prepare();

        View view = viewRef.get();
        if (view == null) return;

        // The previous value is saved so that a nested call restores the outer one instead of
        // clearing busy early.
        boolean wasBusy = busy;
        busy = true;
        try {
            // Returning here still runs the finally block, so busy is restored.
            if (overrides.isEmpty()) return;

            for (Map.Entry<Property<?, ?, ?>, Object> entry : overrides.entrySet()) {
                Property property = entry.getKey();
                if (except.contains(property)) continue;

                // Starts true, so when reading or comparing fails (the error is logged), the
                // override is still written.
                boolean mismatch = true;
                try {
                    Object value = property.read(view);
                    mismatch = !JsonMapper.matches(value, entry.getValue());
                } catch (PropertyException e) {
                    Logger.error(tag, strings[6] + property.getName(), e);
                } catch (JSONException e) {
                    Logger.error(tag, strings[5] + property.getName(), e);
                }

                if (mismatch) {
                    try {
                        property.write(view, entry.getValue());
                    } catch (PropertyException e) {
                        // A write failure propagates unchecked and stops the remaining entries;
                        // the finally block still restores busy.
                        throw ViewTracker.<RuntimeException>sneakyThrow(e);
                    }
                }
            }
        } finally {
            busy = wasBusy;
        }
    }

    private void scheduleOverride(final Property property) {
        // Must run on the main thread. Only properties that already have an override get a task.
        if (!AppEnvironment.isMainThread()) throw new IllegalStateException(strings[22]);
        if (!overrides.containsKey(property)) return;

        View view = viewRef.get();
        if (view == null) return;

        PropertyValueTask task = new PropertyValueTask(this, property, view);
        scheduler.post(task);
    }

    private void attachListener() {
        View view = viewRef.get();
        if (view == null) return;

        // A new listener is attached on every applied state.
        ViewListener listener = new ViewListener(this, view);
        scheduler.attach(view, listener);
    }

    /**
     * Invoked whenever a property is manipulated.
     *
     * @param property Property which is changing to an override
     */
    @Override
    public void registerOverride(Property property, Method source) {
        // Scheduling and refresh happen only outside the tracker's own writes and only once per
        // property at a time; the finally block clears the pending mark even if they throw.
        if (busy || pending.contains(property)) return;

        try {
            pending.add(property);
            if (DebugFlags.verbose) CallerChecker.checkCall(property, source);

            scheduleOverride(property);
            refresh();
        } finally {
            pending.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void applyStartActions() {
        for (ValueKey key : actions) if (key.getLabel().equals(strings[3])) {
            dispatcher.dispatch(key.getKey());
        }
    }

    @Override
    public void applyEndActions() {
        for (ValueKey key : actions) if (key.getLabel().equals(strings[17])) {
            dispatcher.dispatch(key.getKey());
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown unchanged. The declared
        // return type lets callers write throw sneakyThrow(e) to end their own control flow.
        throw (T) thrown;
    }
}
