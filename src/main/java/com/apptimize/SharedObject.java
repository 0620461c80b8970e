package com.apptimize;

/**
 * An object whose state the app's processes keep alike, as registered with ApptimizeManager under its name.
 */
interface SharedObject {

    /** Applies a call that another process reported and returns the object's version afterwards. */
    long getValueVersion(String method, Object[] args);

    /** The object itself, as the source of its version. */
    VersionedObject getTarget();
}
