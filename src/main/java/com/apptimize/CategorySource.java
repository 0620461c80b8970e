/*
 * Holds the current category map and keeps it in step with the server and the stored copy. The
 * constructor loads the stored JSON. prepare and prepareFromCache start a fetch on the executor,
 * and the server's answer reaches onSuccess, which parses it, swaps in the new map and stores the
 * raw answer. The map is always replaced, never changed in place. Reads and swaps of it and of the
 * session provider are guarded by this object's lock.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The categories the server puts the user in (category name to the user's values), which targeting reads. It has
 * two modes, as the config processor it is: a new config waits for the user's details to be fetched, a cached
 * config goes on with the stored categories while a summary is fetched in the background.
 * Server answer: <pre>{"categories": {"name": ["value", ...], ...}}</pre>
 */
class CategorySource implements Processor, ResponseCallback<JSONObject> {
    private static final String TAG = CategorySource.class.getSimpleName();
    static final String STORAGE_KEY = "categories";
    static final String CATEGORIES = "categories";

    /**
     * Holds the same JSON text as the server's answer, so the constructor and onSuccess share
     * parse.
     */
    private final StoredValue stored;
    private final Environment env;
    private final ApptimizeHttpClient httpClient;
    private final ThreadPoolExecutor executor;
    /**
     * Empty until a stored or fetched answer parses.
     */
    private Map<String, Set<String>> categories = new HashMap<String, Set<String>>();
    private SnapshotSource sessionProvider;

    CategorySource(HandleProvider db, Environment env, ApptimizeHttpClient httpClient, ActivityHooks hooks,
                   ThreadPoolExecutor executor) {
        this.stored = new StoredValue(db, env, STORAGE_KEY);
        this.env = env;
        this.httpClient = httpClient;
        this.executor = executor;
        stored.load(new StoredValue.Reader() {
            @Override
            public void read(String text) throws JSONException {
                // If the stored text fails to parse, the exception goes to StoredValue.load and
                // the field keeps its empty map.
                categories = parse(new JSONObject(text));
            }
        });
    }

    synchronized Map<String, Set<String>> getCategories() {
        // Returns a read-only view of the current map. Because the map is swapped rather than
        // changed, a view taken earlier keeps showing the old categories.
        return Collections.unmodifiableMap(categories);
    }

    synchronized void setSessionProvider(SnapshotSource provider) {
        this.sessionProvider = provider;
    }

    Processor getProvider() {
        return this;
    }

    CategoryAccessor getCategoryConfig() {
        return new CategoryAccessor(this);
    }

    @Override
    public void prepare(ConfigPayload config, final Runnable onComplete) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // onComplete runs in finally: the config waits for fetchDetails to return, but
                    // it is never left waiting if the fetch throws.
                    fetch(true);
                } finally {
                    onComplete.run();
                }
            }
        });
    }

    @Override
    public void prepareFromCache(ConfigPayload config, Runnable onComplete) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetch(false);
            }
        });
        // Runs at once, before the summary fetch starts, so a cached config does not wait on the
        // network.
        onComplete.run();
    }

    private void fetch(boolean details) {
        String userId = AppEnvironment.getSettingValue(env.getContext(), env);
        String customUserId = null;
        SnapshotSource provider;
        synchronized (this) {
            // The provider is copied under the lock and used outside it, so the network call does
            // not hold the lock.
            provider = sessionProvider;
        }
        if (provider != null) {
            // The custom user id is the session snapshot's default attribute under
            // ApptimizeBridge.label, as a string. It is null when there is no provider or no such
            // attribute.
            Object value = provider.getSnapshot().getDefaultAttributes().get(ApptimizeBridge.label);
            customUserId = value == null ? null : value.toString();
        }
        if (details) {
            httpClient.fetchDetails(userId, customUserId, this);
        } else {
            httpClient.fetchSummary(userId, customUserId, this);
        }
    }

    @Override
    public void onSuccess(final JSONObject result, HttpURLConnection connection) {
        // A null body leaves the current categories in place.
        if (result == null) {
            return;
        }
        Map<String, Set<String>> fetched;
        try {
            fetched = parse(result);
        } catch (Exception e) {
            Logger.warn(TAG, "Bad categories from the server", e);
            return;
        }
        synchronized (this) {
            categories = fetched;
        }
        // Only an answer that parsed is stored, as the server's raw JSON text.
        stored.save(new Callable<String>() {
            @Override
            public String call() {
                return result.toString();
            }
        });
    }

    @Override
    public void onNotModified() {
        Logger.debug(TAG, "Categories unchanged");
    }

    @Override
    public void onFailure() {
        Logger.debug(TAG, "Categories not fetched; keeping the stored ones");
    }

    @Override
    public void onSkipped() {
        Logger.debug(TAG, "Offline; keeping the stored categories");
    }

    private static Map<String, Set<String>> parse(JSONObject json) throws JSONException {
        Map<String, Set<String>> parsed = new HashMap<String, Set<String>>();
        // A missing "categories" object throws, and each name must map to an array of strings. For
        // example, {"categories": {"plan": ["pro", "pro", "trial"]}} gives plan the set {pro,
        // trial}.
        JSONObject all = json.getJSONObject(CATEGORIES);
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray values = all.getJSONArray(name);
            Set<String> set = new HashSet<String>();
            for (int i = 0; i < values.length(); i++) {
                set.add(values.getString(i));
            }
            parsed.put(name, Collections.unmodifiableSet(set));
        }
        return parsed;
    }
}
