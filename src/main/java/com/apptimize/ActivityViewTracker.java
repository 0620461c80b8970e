/*
 * Keeps one ViewState and one binding list for each tracked activity, UiEvent and arbitrary
 * object, in three ReferenceMaps, and creates each entry lazily on its first lookup. The
 * constructor wires the collaborators: an EventDispatcher whose listener forwards view events back
 * here, a PropertyReader filled with property hooks, a NodeFactory sharing that reader, and an
 * ActivityTracker that is refreshed after layout, scroll and experiment changes. Most lookup
 * methods first call the manager's verifyThread, and the activity ones also call verifyActivity.
 * View updates and binds are not run inline; they are posted or scheduled through the
 * ActivityHooks manager as task objects.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityViewTracker {
    static final String logTag = ActivityViewTracker.class.getSimpleName();
    final ActivityHooks manager;
    private EventDispatcher dispatcher;
    private final ViewActionDispatcher handler;
    final NodeFactory componentLoader;
    private PropertyReader registry;
    ImageCache configProvider;
    final ExperimentEngine lifecycleSource;
    /**
     * States and lazily built binding lists keyed by Activity, filled by getOrCreateActivityState
     * and getActivityBindings.
     */
    private final ReferenceMap<Activity> activityStates;
    final ReferenceMap<Object> objectStates;
    /**
     * States and binding lists keyed by UiEvent; getViewObjects returns the source of each key
     * rather than the key itself.
     */
    ReferenceMap<UiEvent> viewStates;
    /**
     * Weak keys, so an entry here does not by itself keep its object reachable.
     */
    final Map<Object, Boolean> visibilityByObject;
    final ActivityTracker stateTracker;
    /**
     * Passed to every newly created ViewState and applied to states in attachLayoutListeners; its
     * current id is captured when preview images are requested.
     */
    ResultChain settings;
    /**
     * When false, every activity counts as tracked; when true, only activities that AppEnvironment
     * reports as explicitly enabled are tracked.
     */
    final boolean filterEnabled;
    /**
     * Filled once by the static initializer; entries serve as a log message, JSON field names and
     * binding type names.
     */
    private static final String[] strings;

    /**
     * The order of steps matters: the registry gets the component loader before the hooks are
     * registered into it, stateTracker is built only after registration, and configProvider's
     * listener is set afterwards because that listener is stateTracker itself. If a config already
     * exists, a non-removal update is posted right away instead of waiting for the enroll listener
     * added below.
     */
    public ActivityViewTracker(
                                ClassLoader loader,
                                ForegroundNotifier lifecycleMonitor,
                                EventHub session,
                                Environment environment,
                                ExperimentEngine lifecycleSource,
                                ActivityHooks manager,
                                ImageCache configProvider,
                                boolean filterEnabled) {
        boolean flag = ActivityHooks.flag;
        this.activityStates = new ReferenceMap<Activity>(true);
        this.objectStates = new ReferenceMap<Object>(true);
        this.viewStates = new ReferenceMap<UiEvent>(false);
        this.visibilityByObject = new WeakHashMap<Object, Boolean>();
        this.settings = ResultChain.create();

        this.manager = manager;
        this.configProvider = configProvider;
        this.lifecycleSource = lifecycleSource;

        this.dispatcher = new EventDispatcher(manager, environment);
        // Events from the dispatcher come back into this tracker through the forwarder.
        this.dispatcher.addListener(new ViewEventForwarder(this));

        this.registry = new PropertyReader();
        this.handler = new ViewActionDispatcher(this);
        // The NodeFactory shares the same registry and action handler, so nodes it creates see the
        // hooks registered by initComponents.
        this.componentLoader = new NodeFactory(loader, this.registry, manager, this.handler, environment);
        this.filterEnabled = filterEnabled;

        this.registry.setComponentLoader(this.componentLoader);
        initComponents(this.registry, configProvider);
        this.stateTracker = new ActivityTracker(this, session, environment.getTimerFactory(), manager);

        lifecycleMonitor.addListener(new ForegroundAttachListener(this));
        lifecycleMonitor.addListener(new BackgroundDetachListener(this));
        // Without a session, no command handler is installed and only lifecycle and config events
        // drive this tracker.
        if (session != null) {
            session.setHandler(new ViewCommandHandler(this));
        }

        configProvider.setListener(this.stateTracker);
        if (lifecycleSource.getLatestConfig() != null) {
            postUpdate(false);
        }

        lifecycleSource.addEnrollListener(new ContentCallback(this));
        this.componentLoader.getLayoutEvents().addCallback(new LayoutCallback(this));
        if (flag) {
            Logger.flag = !Logger.flag;
        }
    }

    /**
     * Registers every property hook into one registry; the Resources object is read once and
     * shared by the hooks that need it.
     */
    private static void initComponents(PropertyReader registry, ImageCache configProvider) {
        Resources res = configProvider.getResources();

        ViewIdAccessor.register(registry, res);
        BackgroundHook.register(registry, res, configProvider);
        TagHook.register(registry);
        ViewHook.register(registry);
        ContentDescriptionHook.register(registry);
        ImageHook.register(registry);
        TextHook.register(registry);
        ClickHook.register(registry);
        ProgressBarBindings.registerBindings(registry);
        FocusHook.register(registry);
        WindowHook.register(registry);
        ImageDrawableHook.register(registry, configProvider);
    }

    /**
     * Does not refresh inline; it posts a ViewRefreshTask through the manager. The removal flag is
     * true when called from refresh() and false from the constructor.
     */
    void postUpdate(boolean removal) {
        manager.post(new ViewRefreshTask(this, removal));
    }

    /**
     * Returns an empty array for an untracked activity. Otherwise the first element is the
     * activity's own state, created if absent, followed by the view states from viewStates, which
     * are not filtered by activity; object states are left out. For example, a tracked activity
     * with two view states yields three elements.
     */
    public JSONArray collectViewData(Activity sourceActivity) {
        boolean flag = ActivityHooks.flag;
        this.manager.verifyActivity(sourceActivity);
        this.manager.verifyThread();

        JSONArray result = new JSONArray();

        if (isActivityTracked(sourceActivity)) {
            result.put(getOrCreateActivityState(sourceActivity).toJson());

            for (ViewState state : viewStates.states()) {
                result.put(state.toJson());
                if (flag) {
                    break;
                }
            }
        }
        return result;
    }

    public List<Object> getViewObjects() {
        boolean flag = ActivityHooks.flag;
        List<Object> result = new ArrayList<Object>();
        for (UiEvent event : this.viewStates.keys()) {
            result.add(event.getSource());
            if (flag) {
                break;
            }
        }
        return result;
    }

    /**
     * Memoised per activity, so a second call with the same activity returns the same instance.
     */
    final ViewState getOrCreateActivityState(Activity activity) {
        this.manager.verifyActivity(activity);
        this.manager.verifyThread();

        ViewState result = this.activityStates.getState(activity);
        if (result != null) {
            return result;
        }

        result = ViewState.forActivity(activity, this.settings, this.componentLoader);

        this.activityStates.putState(activity, result);
        return result;
    }

    /**
     * Keyed by the event alone; the activity and view are used only when the state is first
     * created.
     */
    ViewState getOrCreateViewState(Activity activity, UiEvent event, View view) {
        this.manager.verifyThread();
        ViewState result = this.viewStates.getState(event);
        if (result != null) {
            return result;
        }

        result = ViewState.forEvent(event, activity, view, this.settings, this.componentLoader);
        this.viewStates.putState(event, result);
        return result;
    }

    /**
     * The experiment id is only used on creation, so a later call with a different id returns the
     * state built with the first id.
     */
    final ViewState getOrCreateObjectState(Object object, View view, Integer experimentId) {
        this.manager.verifyThread();
        ViewState result = this.objectStates.getState(object);
        if (result != null) {
            return result;
        }

        result = ViewState.forObject(object, view, experimentId, this.settings, this.componentLoader);
        this.objectStates.putState(object, result);
        return result;
    }

    /**
     * Builds the binding list lazily as an immutable one-element list holding the activity's
     * class, then caches it so repeated calls return the same list.
     */
    List<AttributeMap> getActivityBindings(Activity sourceActivity) {
        this.manager.verifyActivity(sourceActivity);
        this.manager.verifyThread();

        List<AttributeMap> result = this.activityStates.getBindings(sourceActivity);
        if (result == null) {
            AttributeMap configData = BindingFactory.create(strings[4], sourceActivity.getClass(), null);
            result = Collections.singletonList(configData);
            this.activityStates.putBindings((Activity)sourceActivity, result);
        }
        return result;
    }

    /**
     * The binding records both the event source's class and the hosting activity's class.
     */
    List<AttributeMap> getViewBindings(Activity sourceActivity, UiEvent event) {
        this.manager.verifyThread();
        List<AttributeMap> result = this.viewStates.getBindings(event);
        if (result == null) {
            AttributeMap configData = BindingFactory.create(strings[5], event.getSource().getClass(), sourceActivity.getClass());
            result = Collections.singletonList(configData);
            this.viewStates.putBindings(event, result);
        }
        return result;
    }

    /**
     * Cached per object, so the experiment id given on the first call stays in the binding even if
     * later calls pass another id.
     */
    List<AttributeMap> getObjectBindings(Object sourceObject, Integer experimentId) {
        this.manager.verifyThread();
        List<AttributeMap> result = this.objectStates.getBindings(sourceObject);
        if (result == null) {
            AttributeMap configData = BindingFactory.createWithId(strings[3], sourceObject.getClass(), null, experimentId);
            result = Collections.singletonList(configData);
            this.objectStates.putBindings(sourceObject, result);
        }
        return result;
    }

    /**
     * A fresh list in a fixed order: activity states, then view states, then object states.
     */
    final List<ViewState> getAllStates() {
        List<ViewState> result = new ArrayList<ViewState>();
        result.addAll(this.activityStates.states());
        result.addAll(this.viewStates.states());
        result.addAll(this.objectStates.states());
        return result;
    }

    final void refresh() {
        // Prepares the manager before the removal update is posted.
        this.manager.prepareRefresh();
        postUpdate(true);
    }

    final void startTracking() {
        this.manager.schedule(new TrackStartTask(this));
    }

    /**
     * The state string comes from optString, so a missing field does not throw. A parse error is
     * logged and skips the image fetch, but stateTracker still refreshes afterwards.
     */
    void applyExperimentData(Activity sourceActivity, JSONObject data) {
        this.manager.verifyActivity(sourceActivity);
        this.manager.verifyThread();

        this.stateTracker.setState(data.optString(strings[2]));
        try {
            JSONArray array = data.getJSONArray(strings[1]);
            List<ActiveTest> experiments = ActiveTest.parseList(array);
            // The id is captured before the asynchronous image fetch and handed to the completion
            // task along with the parsed experiments.
            Integer userId = this.settings.getCurrentId();
            this.configProvider.fetchImages(experiments, new PreviewImagesLoadedTask(this, userId, experiments));
        } catch (JSONException ex) {
            Logger.error(logTag, strings[0], ex);
        }
        this.stateTracker.refresh();
    }

    void applyChanges(JSONObject changeData) {
        this.stateTracker.applyChanges(changeData);
    }

    final boolean isActivityTracked(Activity activity) {
        return !filterEnabled || AppEnvironment.isExplicitlyEnabled(activity);
    }

    /**
     * Each call adds new layout and scroll listener instances, so calling it twice for one view
     * tree registers two of each. A null state skips applying settings, but the tracker still
     * refreshes.
     */
    void attachLayoutListeners(ViewState state, View nativeView) {
        this.manager.verifyThread();
        ViewTreeObserver observer = nativeView.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (state != null) {
            state.apply(this.settings);
        }
        this.stateTracker.refresh();
    }

    final void onActivityAttached(Activity activity) {
        // The manager learns of the activity first, then the attach task is posted to run later.
        this.manager.attachActivity(activity);
        this.manager.post(new ActivityAttachTask(this));
    }

    final void onActivityStopped(Activity sourceActivity) {
        this.manager.detachActivity(sourceActivity);
    }

    /**
     * Only bindings created earlier are dequeued; an activity that was never queried for bindings
     * leads to no call.
     */
    void releaseActivityState(Activity activity) {
        List<AttributeMap> bindings = this.activityStates.getBindings(activity);
        if (bindings != null) {
            this.lifecycleSource.dequeueEvents(bindings);
        }
    }

    private void releaseObjectState(Object object) {
        List<AttributeMap> bindings = this.objectStates.getBindings(object);
        if (bindings != null) {
            this.lifecycleSource.enqueueEvents(bindings);
        }
    }

    private void bindObject(Object object, View view, Integer experimentId) {
        this.manager.schedule(new ObjectBindTask(this, object, view, experimentId));
    }

    private void unbindObject(Object object) {
        List<AttributeMap> items = this.objectStates.getBindings(object);
        if (items != null) {
            this.lifecycleSource.dequeueEvents(items);
        }
    }

    void bindView(UiEvent event, View view) {
        // Binding is deferred: the task is posted through the manager rather than run on the
        // caller's stack.
        this.manager.post(new ViewBindTask(this, event, view));
    }

    void unbindView(UiEvent event) {
        // Events for existing bindings are dequeued right away, before the unbind task is posted.
        List<AttributeMap> bindings = this.viewStates.getBindings(event);
        if (bindings != null) {
            this.lifecycleSource.dequeueEvents(bindings);
        }
        this.manager.post(new ViewUnbindTask(this, event));
    }

    private void recordVisibility(Object object, Activity activity) {
        this.visibilityByObject.put(object, isActivityTracked(activity));
    }

    static {
        // Six entries; the methods above refer to indices 0 to 5.
        String[] decoded = new String[6];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        strings = decoded;
    }

    // Decodes the XOR-masked string constants.
    private static String decode(String encoded) {
        // The mask cycles with the character index modulo 5; for example, index 7 uses the mask
        // for case 2 (63), and index 10 wraps back to case 0 (70). The result is interned, so
        // equal decoded strings share one instance.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }
}
