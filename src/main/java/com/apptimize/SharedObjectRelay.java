/*
 * Connects one local object to its copies in the app's other processes through the manager. invoke
 * and log report calls made here: invoke sends state changes as commands, and log sends events.
 * getValueVersion replays a call received from elsewhere through the method table and returns the
 * target's new version. A per-thread flag, set only during a replay, stops the replayed call from
 * being reported again.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * An object's relayed methods under a name that is the same in every process: calls made here are reported to the
 * service, and calls reported by other processes are applied here.
 */
class SharedObjectRelay implements SharedObject {
    private static final String TAG = SharedObjectRelay.class.getSimpleName();

    private final VersionedObject target;
    private final ApptimizeManager manager;
    private final String name;
    private final MethodTable methods;
    // Set while a call of another process is applied, so that the calls it makes aren't reported back.
    private final ThreadLocal<Boolean> applying = new ThreadLocal<Boolean>();

    SharedObjectRelay(VersionedObject target, ApptimizeManager manager, String name, Map<String, Method> methods) {
        this.target = target;
        this.manager = manager;
        this.name = name;
        // If the target is itself a MethodTable it is used directly, and the methods map is then
        // ignored.
        this.methods = target instanceof MethodTable ? (MethodTable) target : new MethodTable(target, methods);
    }

    /** Reports a state change to every process, which applies it and compares versions. */
    void invoke(String method, long version, Object[] args) {
        // A null flag means the call started on this thread in this process. During
        // getValueVersion the flag is TRUE, so the replayed call is not sent back out.
        if (applying.get() == null) {
            manager.logCommand(name, method, version, args);
        }
    }

    /** Reports a call that the service's process applies. */
    void log(String category, long version, String method, Object[] args) {
        // The call is always logged, even during a replay. For example, category "call ", name
        // "cfg", method "put" and args [a, 1] give "call cfg.put[a, 1]".
        Logger.verbose(TAG, category + name + '.' + method + Arrays.toString(args));
        if (applying.get() == null) {
            manager.logEvent(name, method, version, args);
        }
    }

    @Override
    public long getValueVersion(String method, Object[] args) {
        // The flag is removed in finally, so a replay that throws does not leave this thread
        // muting its own later reports.
        applying.set(Boolean.TRUE);
        try {
            methods.invokeMethod(method, args);
        } finally {
            applying.remove();
        }
        // The version is read after the call has been applied, so it reflects the replayed change.
        return target.getVersion();
    }

    @Override
    public VersionedObject getTarget() {
        return target;
    }
}
