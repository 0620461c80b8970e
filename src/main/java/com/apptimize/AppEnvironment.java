/*
 * Static helpers that describe the host app and device for the SDK: debuggability and signing
 * certificate, device and model names, version strings, the platform value, and process
 * membership. The debuggable check and the platform lookup each keep their result in a static
 * field, so their first call fixes the answer for the life of the class. All log messages, JSON
 * keys, property names and lookup targets come from the strings table built in the static block at
 * the bottom. verifyKey blocks its caller until a pooled TokenCheckTask finishes, so it should not
 * run where blocking is a problem.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment {
    public static final String TAG = AppEnvironment.class.getSimpleName();

    /**
     * Subject name components (such as "O=..." pieces) that a signing certificate must all contain
     * to count as the expected one; it is filled from strings 43 to 45 after the table is decoded.
     */
    private static final Set<String> expectedCertChars;

    /**
     * Null means not yet computed; otherwise it holds the answer of the first isDebuggable call,
     * guarded by that method's class lock.
     */
    private static Boolean debuggableCache = null;

    /**
     * Holds the first non-null platform value found; getPlatformValue reads and writes it without
     * locking.
     */
    private static String cachedPlatformValue = null;

    public static String getSettingValue(Context context, final Environment env) {
        Context appContext = context.getApplicationContext();
        final AtomicReference<String> settingValueRef = new AtomicReference<String>(null);

        // A stored value is returned directly; only a missing one triggers a settings load.
        String existingValue = SettingsStore.getInstance().getString(appContext, strings[28], null);
        settingValueRef.set(existingValue);

        if (settingValueRef.get() == null) {
            // The receiver writes into settingValueRef, so the return below sees the loaded value
            // only if the receiver has stored it before loadSettings returns.
            SettingsStore.getInstance().loadSettings(appContext, new SettingValueReceiver(settingValueRef));
        }

        return settingValueRef.get();
    }

    /**
     * Returns true if method is invoked on Android application main-thread.
     *
     * @return true if method is invoked on Android application main-thread
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Check if the app is debuggable, or if it has been signed with a certificate whose
     * subject matches the expected one.
     * The result is cached.
     */
    public static synchronized boolean isDebuggable(Context context, Environment env) {
        // The context and env of the first call decide the cached answer, and later arguments are
        // ignored.
        if (debuggableCache == null) {
            debuggableCache = checkDebuggableOrSigned(context, env);
        }
        return debuggableCache;
    }

    /**
     * Returns true when the manifest debuggable flag is set, or when any signing certificate's
     * subject contains every expected component; lookup or factory failures yield false.
     */
    private static boolean checkDebuggableOrSigned(Context context, Environment env) {
        int FLAG_DEBUGGABLE = ApplicationInfo.FLAG_DEBUGGABLE;

        if ((FLAG_DEBUGGABLE & context.getApplicationInfo().flags) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, strings[34], e);
            return false;
        }

        CertificateFactory cf;
        try {
            // A single factory is reused for every signature; if it cannot be created, no
            // signature is examined.
            cf = CertificateFactory.getInstance(strings[31]);
        } catch (CertificateException e) {
            Logger.error(TAG, strings[32], e);
            return false;
        }

        for (Signature signature : packageInfo.signatures) {
            try {
                InputStream is = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
                // getName() gives the RFC 2253 form with bare commas between components, so
                // splitting on "," yields pieces like "CN=a" and "O=b" with no leading spaces; a
                // subject "CN=a,O=b,C=c" matches if all three expected pieces are in that set, in
                // any order.
                HashSet<String> actualChars =
                        new HashSet<String>(Arrays.asList(cert.getSubjectX500Principal().getName().split(",")));
                if (actualChars.containsAll(expectedCertChars)) {
                    return true;
                }

                // Certificate details are recorded only when the package info reports the
                // debuggable flag and an env is given.
                if ((packageInfo.applicationInfo.flags & FLAG_DEBUGGABLE) != 0 && env != null) {
                    env.getFeatureRecorder().recordFeatureDetails(DeviceFeature.DEBUG_CERTIFICATE, new CertificateInfo(cert));
                }
            } catch (CertificateException ex) {
                Logger.warn(TAG, strings[33], ex);
            }
        }
        return false;
    }

    public static String getDeviceName(ApptimizeOptions options, String deviceToken) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }
        else {
            // deviceToken must have at least six characters, or substring throws; for example,
            // model "X1" and token "a1b2c3d4" give "X1 a1b2c3".
            return Build.MODEL + " " + deviceToken.substring(0, 6);
        }
    }

    /**
     * Produces five entries: two fixed key/value pairs, the OS release string, the debuggable flag
     * passed in, and the app version name.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean debuggable) throws JSONException {
        JSONObject device = new JSONObject();
        String version = Build.VERSION.RELEASE;
        device.put(strings[5], strings[4]);
        device.put(strings[2], strings[1]);
        device.put(strings[0], version);
        device.put(strings[6], debuggable);
        device.put(strings[3], getVersionName(context));
        return device;
    }

    public static String getSystemProperty() {
        // When the property is unset, the default from strings[7] is returned instead of null.
        return System.getProperty(strings[8], strings[7]);
    }
    /**
     * Looks the value up by reflection first, then from the output of a command, and finally
     * from a system property. The result is cached.
     */
    @SuppressWarnings("deprecation")
    public static String getPlatformValue(Environment env) {
        if (cachedPlatformValue != null) {
            return cachedPlatformValue;
        }

        try {
            // Calls a static one-argument String method by reflection with a null receiver; a null
            // result leaves the cache empty and is returned as is, so the next call repeats the
            // lookup.
            cachedPlatformValue = (String) Class.forName(strings[20]).getMethod(strings[27], String.class)
                    .invoke(null, strings[23]);
            return cachedPlatformValue;
        } catch (ClassNotFoundException e) {
            Logger.verbose(TAG, strings[19], e);
        } catch (NoSuchMethodException e) {
            Logger.verbose(TAG, strings[22], e);
        } catch (IllegalAccessException e) {
            Logger.debug(TAG, strings[21], e);
        } catch (InvocationTargetException e) {
            Logger.debug(TAG, strings[24], e);
        }

        // If reflection fails, try reading the first line printed by a command
        String value = null;
        try {
            Process process = Runtime.getRuntime().exec(strings[25]);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line of the command's output is used; the reader is closed and the
            // process destroyed before the value is checked.
            value = bufferedReader.readLine();
            bufferedReader.close();
            process.destroy();
            if (value != null) {
                cachedPlatformValue = value;
                return cachedPlatformValue;
            }
        } catch (IOException ex) {
            Logger.debug(TAG, strings[26], ex);
        }

        // env must be non-null when this fallback is reached, since the failed lookup is recorded
        // on its feature recorder.
        env.getFeatureRecorder().recordFeature(DeviceFeature.PROPERTY_LOOKUP_FAILED);
        cachedPlatformValue = getSystemProperty();
        return cachedPlatformValue;
    }

    /**
     * True only when the value starts with strings[13], is not exactly strings[12], and
     * isAlternatePlatform is false; the repeated getPlatformValue calls hit the cache after the
     * first.
     */
    public static boolean isPrimaryPlatform(Environment env) {
        String value = getPlatformValue(env);

        if (!value.startsWith(strings[13])) {
            return false;
        }
        if (value.equals(strings[12])) {
            return false;
        }
        return !isAlternatePlatform(env);
    }

    public static boolean isAlternatePlatform(Environment env) {
        String value = getPlatformValue(env);
        // Matches either one exact value or a whole family by prefix.
        return value.equals(strings[30]) || value.startsWith(strings[29]);
    }

    public static boolean hasPlatformSuffix(Environment env) {
        return getPlatformValue(env).endsWith(strings[35]);
    }

    public static boolean isBasePlatform(Environment env) {
        return getPlatformValue(env).equals(strings[14]);
    }

    public static PairingState createState (Context context) {
        PairingState state = new PairingState();
        // The token starts empty so callers such as verifyKey can read its length without a null
        // check.
        state.token = "";

        // Below API 14, the empty-token state is returned without loading anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return state;
        }

        return PairingStateLoader.loadState(context, state);
    }


    /**
     * Returns true at once when the override flag strings[15] is set; otherwise it runs a network
     * token check only if the key's tail matches the start of the stored token.
     */
    public static boolean verifyKey(Context context, String key, PairingState keyState, ApptimizeHttpClient client, Environment env) {
        SettingsStore settingsStore = SettingsStore.getInstance();
        if (settingsStore.getBoolean(context, strings[15], false)) {
            Logger.info(TAG, strings[17]);
            return true;
        }
        final String keyStateToken = keyState.token;
        final AtomicBoolean passedVerification = new AtomicBoolean(false);

        // For example, a token "abcdefghijklmnop" passes this check only for keys ending in
        // "abcdefghijkl"; tokens shorter than 12 characters skip verification and return false.
        if (keyStateToken.length() >= 12 && key.endsWith(keyStateToken.substring(0, 12))) {

            // The task sets passedVerification, and future.get() makes this thread wait until it
            // has finished.
            Future future = AsyncExecutors.threadPoolExecutor.submit(new TokenCheckTask(keyStateToken, client, context, env, passedVerification));

            try {
                future.get();
            } catch (InterruptedException e) {
                // The interrupt status is restored before rethrowing, so code further up can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }

            if (passedVerification.get()) {
                // A success is stored in settings under strings[18] before returning.
                settingsStore.putBoolean(context, strings[18], true);
                return true;
            }
            Logger.notice(TAG, strings[16] + keyStateToken);
        }
        return false;
    }

    public static boolean isMainProcess(Context context) {
        try {
            // The manifest's default process name is compared with the running process name;
            // because getCurrentProcessName returns "" when it cannot tell, that case normally
            // yields false.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName
                    .equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.critical(TAG, strings[41]);
            return false;
        }
    }

    public static boolean hasExternalActivity(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Returns true at the first activity declared to run in a process other than the
            // application's own.
            for (ActivityInfo info : packageInfo.activities) {
                if (!info.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.critical(TAG, strings[42]);
            // A missing package is treated as having an external activity.
            return true;
        }
        return false;
    }

    public static String getCurrentProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(strings[11]);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            Logger.warn(TAG, strings[10]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The running process list is searched for this process's pid; a null list or no match
            // gives "".
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        Logger.warn(TAG, strings[9]);
        return "";
    }

    public static String getServiceProcessName(Context context, String serviceClassName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    // Services are matched by exact class name; no match, no service list or a
                    // missing package all give "".
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceClassName)) {
                        return serviceInfo.processName;
                    }
                }
            }
            Logger.warn(TAG, strings[36] + serviceClassName + strings[38]);
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.critical(TAG, strings[37]);
            return "";
        }
    }
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, strings[40], e);
            // When the package cannot be found, the fixed fallback from strings[39] is returned.
            return strings[39];
        }
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // Build.MANUFACTURER must be non-empty here, or charAt(0) throws; "acme" with model "X1"
        // becomes "Acme X1".
        char first = manufacturer.charAt(0);
        if (Character.isLowerCase(first)) {
            manufacturer = Character.toUpperCase(first) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        // For example, API level 30 gives "30".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // A null activity gives false; an annotation on a superclass counts only if the annotation
        // type is marked @Inherited.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * Filled in the static block below; expectedCertChars is built from it, so it must be assigned
     * first.
     */
    private static final String[] strings;
    static {
        // The strings are stored XOR-encoded and decoded once when the class is loaded
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        String[] strs = new String[encoded.length];
        // Each character is XORed with a key picked by its position modulo 5: positions 0 and 5
        // use 72, position 7 uses 3, and so on. Because XOR is its own inverse, the same key cycle
        // turns the encoded text back into the plain strings.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 72;
                        break;
                    case 1:
                        key = 29;
                        break;
                    case 2:
                        key = 3;
                        break;
                    case 3:
                        key = 89;
                        break;
                    default:
                        key = 6;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning makes equal strings share one instance.
            strs[i] = new String(chars).intern();
        }
        strings = strs;
        // This must run after strings is assigned, because it reads entries 43 to 45 of the
        // decoded table.
        expectedCertChars = new HashSet<String>(Arrays.asList(strings[45], strings[44], strings[43]));
        debuggableCache = null;
        cachedPlatformValue = null;
    }
}
