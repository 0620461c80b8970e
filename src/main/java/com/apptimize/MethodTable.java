/*
 * Invokes methods looked up by name on one fixed target through reflection. Access and invocation
 * failures are logged rather than thrown. The map from name to method is copied and made read-only
 * at construction.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds methods looked up by name and invokes them on a target object.
 */
class MethodTable implements VersionedObject
{

    private Object target;
    private Map<String, Method> methodsByName;

    /**
     * Filled once by the static block; entry 0 is the log message for access failures and entry 1
     * the one for invocation failures.
     */
    private static final String[] messages;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = { "", "" };
        messages = new String[encoded.length];
        // Each character is XORed with one of five keys, chosen by its index modulo 5, and the
        // result is interned.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 3;
                        break;
                    case 1:
                        key = 83;
                        break;
                    case 2:
                        key = 71;
                        break;
                    case 3:
                        key = 37;
                        break;
                    default:
                        key = 8;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            messages[i] = new String(chars).intern();
        }
    }

    public MethodTable(Object target, Map<String, Method> methodsByName) {
        this.target = target;
        // The map is copied before it is wrapped, so later changes to the caller's map do not
        // reach the table.
        this.methodsByName = Collections.unmodifiableMap(new HashMap(methodsByName));
    }

    @Override
    public long getVersion() {
        return 0;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void start() {
    }

    void invokeMethod(String methodName, Object[] args) {
        try {
            // An exception thrown by the invoked method arrives wrapped in
            // InvocationTargetException and is logged, not rethrown; for a static method the
            // target is ignored.
            methodsByName.get(methodName).invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.error(ApptimizeLogger.tag, messages[0], e);
        } catch (InvocationTargetException e) {
            Logger.error(ApptimizeLogger.tag, messages[1], e);
        }
    }
}
