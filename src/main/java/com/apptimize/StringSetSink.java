/*
 * Sink that can add a set of strings under a key and remove a key.
 */
package com.apptimize;

import java.util.Set;

interface StringSetSink {
    public void addValues(String s, Set<String> strings);
    public void removeKey(String s);

}
