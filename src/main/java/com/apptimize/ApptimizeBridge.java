/*
 * Connects an app's calls to the experiment engine and its configuration. runTest and invokeTest
 * pick a public no-argument method on an ApptimizeTest by variant name, call it by reflection and
 * fall back to baseline() when it cannot be found or used. getVariable checks a stored value
 * against what the variable expects before enrolling and returning it. The other instance methods
 * pass work to the engine and the two handle providers. The static helpers validate and read a
 * configuration Properties object. A static initializer first builds the string table, key set and
 * value maps that all of these read by index.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This bridge holds the back references between the modules
 * and hosts some of the cross module access methods
 */
public class ApptimizeBridge {

    /**
     * Set to the class's simple name and passed as the tag to every Logger call here.
     */
    private static final String tag;

    /**
     * A public, non-final static, assigned once in the static initializer, so other code can
     * replace it at any time.
     */
    public static String label;

    /**
     * Property names accepted by validateProperties. Any other name makes it throw.
     */
    static final Set<String> allowedKeys;
    /**
     * Lookup used by getRegion through lookupMapped: a configured value must be a key here, and
     * the mapped value is what gets returned.
     */
    static final Map<String, String> primaryValueMap;
    /**
     * Same role as primaryValueMap, but for getEnvironment.
     */
    static final Map<String, String> secondaryValueMap;

    /**
     * Shared table of log fragments, property names and method names, read by fixed index
     * everywhere. An entry's position must not change without updating every index that reads it.
     */
    private static final String[] strings;

    /**
     * All set once by the constructor with no null checks, so the getters return exactly what the
     * caller supplied.
     */
    private final ExperimentEngine engine;
    private final EventHub session;
    private final Environment environment;
    private final Context context;
    private final String appKey;
    private final HandleProvider db;
    private final HandleProvider sdkInternalDb;
    private final ApptimizeOptions options;
    private final Properties properties;

    static {
        // The highest index read anywhere is 70, so this table must keep at least 71 entries.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            // Each entry goes through scramble first and then decode. scramble only changes
            // one-character input, so this order affects only those entries.
            decoded[index] = decode(scramble(encoded[index]));
        }
        strings = decoded;
        tag = ApptimizeBridge.class.getSimpleName();
        // Decoded the same two-step way as the table entries.
        label = decode(scramble(""));

        String[] encodedKeys = {"", "", "", "", "", "", "", "", "", ""};
        Set<String> keys = new HashSet<>();
        for (String encodedKey : encodedKeys) {
            // Entries that decode to the same text collapse into one set member.
            keys.add(decode(scramble(encodedKey)));
        }
        allowedKeys = Collections.unmodifiableSet(keys);

        // Pairs of key and value, the key is decoded first
        String[] encodedPrimary = {"", "", "", "", "", "", "", ""};
        Map<String, String> map = new HashMap<String, String>();
        // Entries are read as key/value pairs, so the array length must be even; otherwise reading
        // index + 1 throws ArrayIndexOutOfBoundsException. If two pairs decode to the same key,
        // HashMap.put keeps the later value.
        for (int index = 0; index < encodedPrimary.length; index += 2) {
            String key = decode(scramble(encodedPrimary[index]));
            String value = decode(scramble(encodedPrimary[index + 1]));
            map.put(key, value);
        }
        primaryValueMap = Collections.unmodifiableMap(map);

        String[] encodedSecondary = {"", "", "", "", "", "", "", ""};
        Map<String, String> secondaryMap = new HashMap<String, String>();
        for (int index = 0; index < encodedSecondary.length; index += 2) {
            String key = decode(scramble(encodedSecondary[index]));
            String value = decode(scramble(encodedSecondary[index + 1]));
            secondaryMap.put(key, value);
        }
        secondaryValueMap = Collections.unmodifiableMap(secondaryMap);
    }

    /**
     * Stores the references as given. Nothing is copied or validated.
     */
    public ApptimizeBridge(ExperimentEngine engine, EventHub session, Environment environment, Context context, String appKey, HandleProvider db, HandleProvider sdkInternalDb, ApptimizeOptions options, Properties properties) {
        this.engine = engine;
        this.session = session;
        this.environment = environment;
        this.context = context;
        this.appKey = appKey;
        this.db = db;
        this.sdkInternalDb = sdkInternalDb;
        this.options = options;
        this.properties = properties;
    }

    /**
     * Returns the RuntimeException raised by the test code instead of throwing it, or null. A
     * CodeBlockValue from the engine selects the variant method; any other result leaves variable
     * null, so invokeTest runs its default method name.
     */
    public RuntimeException runTest(String testName, ApptimizeTest test) {
        CodeBlockValue variable = null;
        try {
            String key = NameFormat.format(strings[0], null, testName);
            final ExperimentValue testValue = engine.getTestValue(key);

            if (testValue == null) {
                Logger.debug(tag, strings[1] + testName + strings[4]);
            }

            if (testValue instanceof CodeBlockValue) {
                variable = (CodeBlockValue) testValue;
            } else if (testValue != null || Environment.debug) {
                Logger.info(tag, strings[5] + testName + strings[3]);
            }
        } catch (Exception e) {
            // If the lookup itself throws, baseline runs here and the method returns early, so
            // invokeTest is never reached and nothing is enrolled.
            Logger.exception(tag, strings[2], e);

            // Baseline
            try {
                test.baseline();
                return null;
            } catch (RuntimeException re) {
                return re;
            }
        }

        return invokeTest(test, variable, testName, engine);
    }

    /**
     * use reflection to prepare and invoke the method that corresponds to `variable`
     *
     * @return the exception raised by the variable implemented method if any, null otherwise
     */
    public static RuntimeException invokeTest(ApptimizeTest test, CodeBlockValue variable,
                                              String testName, ExperimentEngine engine) {
        // Default method name, used whenever no variant was chosen.
        String runMethodName = strings[42];
        try {
            if (variable != null) {
                runMethodName = variable.getMethodName();
            }

            Method method;
            try {
                // getMethod only finds public methods, including inherited ones, and here only
                // those with no parameters.
                method = test.getClass().getMethod(runMethodName);
            } catch (NoSuchMethodException nsme) {
                method = null;

                String alternateTestName = null;
                String reportedName = runMethodName;
                // Tries at most one alternate name, built by substring replacement. Only in the
                // second branch is the alternate name the one reported in the warning.
                if (runMethodName.contains(strings[29])) {
                    alternateTestName =
                        runMethodName.replace(strings[15], strings[39]);
                } else if (runMethodName.contains(strings[35])) {
                    alternateTestName =
                        runMethodName.replace(strings[40], strings[38]);
                    reportedName = alternateTestName;
                }

                if (alternateTestName != null) {
                    try {
                        // Retry with the alternative method name
                        method = test.getClass().getMethod(alternateTestName);
                        runMethodName = alternateTestName;
                    } catch (NoSuchMethodException nsme2) {
                        method = null;
                    }
                }

                if (method == null) {
                    Logger.warn(tag, strings[45] + reportedName + strings[32] + testName + strings[37]);
                    // runMethodName is reset before each baseline() call. If baseline throws, the
                    // outer catch then logs this label instead of the method that failed.
                    runMethodName = strings[34];
                    test.baseline();
                    return null;
                }
            }

            if (variable != null) {
                Logger.info(tag, strings[27] + testName + strings[16] + runMethodName + strings[23]);
            }

            // A declared checked exception or Error type also fails this check, because neither is
            // assignable to RuntimeException. Such a method is skipped in favour of baseline
            // before any enrollment happens.
            for (Class exception : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    Logger.warn(tag, strings[36] + runMethodName + strings[20] + testName + strings[26]);
                    runMethodName = strings[33];
                    test.baseline();
                    return null;
                }
            }

            // Enrollment happens before the call, so a variant that later throws still counts as
            // enrolled. When the static caller passes a null engine, enrollment is skipped.
            if (variable != null && engine != null) {
                engine.enrollTest(NameFormat.format(strings[43], null, testName));
            }

            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                Logger.error(tag, strings[31] + runMethodName + strings[17] + testName + strings[19], e);
                runMethodName = strings[44];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A RuntimeException thrown inside the variant is unwrapped and handed back to the
                // caller. A checked exception or Error cause is only logged, and null is returned.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(tag, strings[41] + runMethodName + strings[18] + testName + strings[28], e);
                    return (RuntimeException) e.getCause();
                }
                Logger.error(tag, strings[25] + runMethodName + strings[46] + testName + strings[22], e);
                return null;
            }
        } catch (RuntimeException unexpected) {
            Logger.error(tag, strings[24] + runMethodName + strings[21] + testName + strings[30], unexpected);
            return unexpected;
        }
    }

    //
    //  Getters for the core components
    //

    public ExperimentEngine getExperimentManager() {
        return engine;
    }

    public EventHub getSession() {
        return session;
    }

    public ApptimizeManager getManager() {
        return environment.getOptions();
    }

    //
    // Exposed API methods
    //

    public void countEvent(String key) {
        engine.countEvent(key);
    }

    public void setDouble(String key, double value) {
        engine.recordMetric(key, value);
    }

    public void addDouble(String key, double value) {
        engine.recordValue(key, value);
    }

    public void trackEvent(String eventName, EventPayload value,
                           Map<String, Object> customAttributes) {
        // Copies the attributes into a new HashMap, so the engine never holds the caller's map. A
        // null map makes the HashMap constructor throw NullPointerException.
        HashMap<String, Object> attr = new HashMap<>(customAttributes);
        engine.logEvent(eventName, value, attr);
    }

    public <T> T getVariable(ApptimizeVar<T> apptimizeVar) {
        // Debug mode is read once at entry and used in the final choice of value.
        boolean debug = Environment.debug;
        Object defaultValue = VariableAccessor.getDefaultValue(apptimizeVar);

        final String key = VariableAccessor.getKey(apptimizeVar);
        final ExperimentValue exptValue = engine.getTestValue(key);

        // Every failed check below returns the variable's own default without enrolling. Only a
        // value that passes all of them reaches enrollTest.
        if (exptValue == null) {
            Logger.debug(tag, strings[49] + NameFormat.sanitize(key) + strings[56]);
            return (T) defaultValue;
        }

        // The raw value has to match the one the variable expects
        if (!exptValue.getRawValue().equals(VariableAccessor.getExpectedRaw(apptimizeVar))) {
            Logger.warn(tag, strings[51] + NameFormat.sanitize(key) + strings[58]
                    + exptValue.getRawValue() + strings[50]);

            environment.getErrorReporter().report(ErrorCode.TYPE_MISMATCH);
            return (T) defaultValue;
        }

        // String variables also have to match the expected string value
        String expectedStringValue = VariableAccessor.getExpectedString(apptimizeVar);
        // The string check only applies when VariableAccessor supplies an expected string, and it
        // needs an ElementTypedValue to compare against.
        if (expectedStringValue != null) {
            if (!(exptValue instanceof ElementTypedValue)) {
                Logger.warn(tag, strings[57] + NameFormat.sanitize(key) + strings[54]);
                environment.getErrorReporter().report(ErrorCode.TYPE_MISMATCH);
                return (T) defaultValue;
            }

            String actualValue = ((ElementTypedValue) exptValue).getStringValue();
            if (!expectedStringValue.equals(actualValue)) {
                Logger.warn(tag, strings[55] + NameFormat.sanitize(key) + strings[53] +
                    actualValue + strings[48]);
                environment.getErrorReporter().report(ErrorCode.TYPE_MISMATCH);
                return (T) defaultValue;
            }
        }

        engine.enrollTest(key);

        // A value flagged as default returns the variable's own default outside debug mode. For
        // example, isDefault true with debug false returns the default, while debug true returns
        // exptValue.getValue() instead.
        defaultValue = exptValue.isDefault() && !debug ? defaultValue : exptValue.getValue();

        Logger.info(tag, strings[52] + NameFormat.sanitize(key) + strings[47] + defaultValue);
        return (T) defaultValue;
    }

    public void setValue(String key, Object value) {
        engine.setAttribute(key, value);
    }

    public void setValueFor(AttributeScope scope, String key, Object value) {
        engine.setAttributeForScope(scope, key, value);
    }

    public void setValues(AttributeScope scope, Map<String, Object> attributes) {
        engine.setAttributes(scope, attributes);
    }

    public void resetValues(AttributeScope scope) {
        engine.clearScope(scope);
    }

    public Map<String, Object> getValues(AttributeScope scope) {
        return engine.getScopeAttributes(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return engine.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return engine.getExperimentMetadata();
    }

    public String getDeviceId() {
        return engine.getLabel();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        engine.setRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        engine.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        engine.removeProcessedListener(listener);
    }

    //
    // Configuration
    //

    /**
     * Validates the keys and trims the values so trailing and leading whitespace don't matter.
     *
     * @param properties the properties from the config file
     */
    public static void validateProperties(Properties properties) {
        // propertyNames also includes keys from the Properties defaults. A null value, which
        // getProperty returns for non-String values, is rejected together with unknown keys.
        Enumeration e = properties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = properties.getProperty(key);

            // Ensure keys are valid
            if (value == null || !allowedKeys.contains(key)) {
                throw new ConfigException(strings[6] + key);
            }

            // Trim leading and trailing whitespace to be a little fault tolerant for things like newlines at the end of the line.
            properties.setProperty(key, value.trim());
        }
    }

    /**
     * An explicitly set property takes precedence. Otherwise the value is mapped through
     * primaryValueMap, and null means neither is present.
     */
    public static String getRegion(Properties properties) {
        if (properties.containsKey(strings[12])) {
            return properties.getProperty(strings[14]);
        }

        return lookupMapped(properties, strings[13], primaryValueMap);
    }

    /**
     * Same precedence as getRegion, but uses secondaryValueMap.
     */
    public static String getEnvironment(Properties properties) {
        if (properties.containsKey(strings[66])) {
            return properties.getProperty(strings[65]);
        }
        return lookupMapped(properties, strings[67], secondaryValueMap);
    }

    public static String getOverride(Properties properties) {
        if (properties.containsKey(strings[60])) {
            return properties.getProperty(strings[61]);
        }
        return null;
    }

    /**
     * Example: if the map holds "a"→"b", a property value of "a" returns "b", "c" throws
     * ConfigException naming the key and value, and an absent key returns null.
     */
    private static String lookupMapped(Properties properties, String key, Map<String, String> map) {
        if (properties.containsKey(key)) {
            String value = properties.getProperty(key);
            if (!map.containsKey(value)) {
                throw new ConfigException(strings[63] + key + strings[64] + value);
            }

            return map.get(value);
        }
        return null;
    }

    /**
     * Returns null when no environment resolves, and getEnvironment can throw ConfigException
     * first. With an environment set: "1000" and negative values are clamped to 3000, "5000" stays
     * 5000, "abc" throws ConfigException, and an absent property returns null.
     */
    public static Long getPollIntervalMs(Properties properties) {
        String environment = getEnvironment(properties);
        if (environment == null) {
            return null;
        }

        Long pollIntervalMs = null;
        String pollInterval = properties.getProperty(strings[69]);

        if (pollInterval != null) {
            try {
                pollIntervalMs = Long.parseLong(pollInterval);
                if (pollIntervalMs == null) {
                    return null;
                }

                if (pollIntervalMs < 3000) {
                    pollIntervalMs = 3000L;
                    Logger.notice(tag, strings[68]);
                }

                return pollIntervalMs;
            } catch (NumberFormatException e) {
                throw new ConfigException(strings[70]);
            }
        }
        return null;
    }

    /**
     * Follows the same rules as getPollIntervalMs: returns null without an environment, clamps
     * values below 3000 to 3000, throws ConfigException for text that is not a number, and returns
     * null when the property is absent.
     */
    public static Long getFlushIntervalMs(Properties properties) {
        String environment = getEnvironment(properties);
        if (environment == null) {
            return null;
        }

        Long flushIntervalMs = 0L;
        String flushInterval = properties.getProperty(strings[10]);
        if (flushInterval != null) {
            try {
                flushIntervalMs = Long.parseLong(flushInterval);
                if (flushIntervalMs == null) {
                    return null;
                }

                if (flushIntervalMs < 3000) {
                    flushIntervalMs = 3000L;
                    Logger.notice(tag, strings[8]);
                }

                return flushIntervalMs;
            } catch (NumberFormatException e) {
                throw new ConfigException(strings[9]);
            }
        }
        return null;
    }

    /**
     * Three-way result: null when absent, otherwise Boolean.valueOf, which is true only for "true"
     * in any letter case.
     */
    public static Boolean getEnabledFlag(Properties properties) {
        String enabledValue = properties.getProperty(strings[11]);
        return enabledValue != null ? Boolean.valueOf(enabledValue) : null;
    }

    public static String getAppSecret(Properties properties) {
        return properties.getProperty(strings[62]);
    }

    /**
     * Unlike getEnabledFlag, an absent property reads as false.
     */
    public static boolean isEnabled(Properties properties) {
        String evaluatedProperty = properties.getProperty(strings[7]);
        return evaluatedProperty != null ? Boolean.valueOf(evaluatedProperty) : false;
    }

    public static boolean isSecondaryEnabled(Properties properties) {
        String evaluatedProperty = properties.getProperty(strings[59]);
        return evaluatedProperty != null ? Boolean.valueOf(evaluatedProperty) : false;
    }

    /**
     * Flushes the app store before the internal one. If the first flush throws, the second never
     * runs.
     */
    public void flush() {
        db.getHolder().flush();
        sdkInternalDb.getHolder().flush();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    /** Runs the test with a variant built from the given names. */
    public RuntimeException runNamedTest(ApptimizeTest test, String variable, String testName) {
        return invokeTest(test, new CodeBlockValue(variable, testName, false, null, null), testName, this.engine);
    }

    // First step of the string decoding: a single character gets xor-ed with a fixed key
    private static char[] scramble(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x5c;
        return chars;
    }

    // Second step of the string decoding: xor with a five character rolling key
    private static String decode(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles every five positions. A six-character array uses 88, 94, 107, 47 and
            // 92, then 88 again for the sixth character.
            switch (index % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // The array is changed in place and the result is interned, so equal decoded strings share
        // one instance.
        return new String(chars).intern();
    }

}
