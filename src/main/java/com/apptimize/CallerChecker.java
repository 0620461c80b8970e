/*
 * Walks the current thread's stack to check that a Property's registered methods are reached
 * through the expected method, and logs a warning with a captured stack trace when they are not.
 * Frames are matched to methods by declaring class name and method name only, so overloads count
 * as one method. checkCall drives the walk and relies on hasDuplicate and hasRepeatedLine to
 * refuse frames that are ambiguous or recurse through one call site. Nothing is thrown; the only
 * outcome is the logged warning.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallerChecker {

    /**
     * Used as the log tag for warnings.
     */
    private static final String className = CallerChecker.class.getSimpleName();
    /**
     * Parameter types are ignored, so any overload of the method matches the frame.
     */
    private static boolean matchesFrame(StackTraceElement frame, Method method) {
        return frame.getClassName().equals(method.getDeclaringClass().getName()) && frame.getMethodName().equals(method.getName());
    }

    /**
     * With RuleCategory.toggled false, compares every ordered pair of distinct Method objects and
     * returns true when two share a declaring class and a name, e.g. foo(int) and foo(String) in
     * one class; a list with a single method gives false.
     */
    private static boolean hasDuplicate(List<Method> methods) {
        boolean flag = RuleCategory.toggled;
        for (Method first : methods) {
            for (Method second : methods) {
                if (first.equals(second)&&!flag) continue;
                if (first.getDeclaringClass().equals(second.getDeclaringClass()) && first.getName().equals(second.getName())) {
                    return true;
                }
                if (flag) break;
            }
            if (flag) break;
        }
        return false;
    }

    // Returns true if the method shows up more than once on the stack at the same line.
    private static boolean hasRepeatedLine(StackTraceElement[] frames, Method method) {
        boolean flag = RuleCategory.toggled;
        Set<Integer> lines = new HashSet<>();
        for (StackTraceElement frame : frames) {
            if (matchesFrame(frame, method)) {
                // A line number already in the set means the method sits on the stack twice at the
                // same call site, as when it recurses through one line.
                if (lines.contains(frame.getLineNumber())) {
                    return true;
                }
                lines.add(frame.getLineNumber());
            }
            if (flag) break;
        }
        return false;
    }

    private static final String[] messages = new String[2];

    static {
        // Decodes the obfuscated string table.
        String s = "";
        // Fills messages in two passes: slot 0 from the default case, then slot 1 from case 0,
        // after which substock reaches 1 and the loop ends.
        int substock = -1;
        do {
            char[] charArray = s.toCharArray();
            int arrayLength = charArray.length;
            int i = 0;
            boolean loop = i < arrayLength;
            while (loop) {
                charArray[i] ^= i % 5 != 1 ? i % 5 == 2 ? 24 : i % 5 == 3 ? 89 : i % 5 == 4 ? 112 : 117 : 70;
                loop = (++i < arrayLength);
            }
            switch(substock) {
                case 0:
                    messages[1] = new String(charArray).intern();
                    break;
                default:
                    messages[0] = new String(charArray).intern();
                    substock = 0;
                    s = "";
                    continue;
            }
            substock++;
            s = "";
        } while (substock < 1);
    }
    /**
     * A stack frame matching one of config's methods is accepted only if it also matches method
     * and neither check below rejects it. With config methods [A.run] and method A.run, one A.run
     * frame passes; if method were B.go, that same frame would log a warning. Each offending frame
     * logs its own warning.
     */
    public static void checkCall(Property config, Method method) {
        boolean flag = RuleCategory.toggled;
        List<Method> allowedMethods = config.getMethods();
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            for (Method allowedTarget : allowedMethods) {
                if (matchesFrame(frame, allowedTarget)) {
                    boolean allowed = false;
                    if (matchesFrame(frame, method)) {
                        allowed = true;
                        if (hasDuplicate(allowedMethods)) {
                            allowed = false;
                        }
                        // allowedTarget equals method by class and name at this point, so this
                        // tests whether the checked method recurses through one line.
                        if (hasRepeatedLine(Thread.currentThread().getStackTrace(), allowedTarget)) {
                            allowed = false;
                        }
                    }
                    if (!allowed) {
                        // The new Exception is never thrown; it only carries the current stack
                        // trace into the log entry, whose text puts the config name between two
                        // messages entries.
                        Logger.warn(className, messages[1] + config.getName() + messages[0], new Exception());
                    }
                }
                if (flag) break;
            }
            if (flag) break;
        }
    }
}
