/*
 * Collects device model, OS release, API level, app version name, language and country into an
 * unmodifiable map when create runs, and answers all lookups from that map. Values are fixed at
 * creation, so a later locale change is not seen. hasFlag answers by name alone, while containsKey
 * answers by what was actually collected.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device and app attributes that targeting can use, read once when the SDK starts.
 */
final class ProfileStore implements AttributeStore {
    static final String DEVICE_MODEL = "device_model";
    static final String OS_VERSION = "os_version";
    static final String API_LEVEL = "api_level";
    static final String APP_VERSION = "app_version";
    static final String LANGUAGE = "language";
    static final String COUNTRY = "country";

    private final Map<String, Object> attributes;

    private ProfileStore(Map<String, Object> attributes) {
        // The wrapper stops callers of asMap from changing the attributes.
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    static AttributeStore create(Context context, Environment env) {
        // The given context comes first and the environment's context is the fallback. With
        // neither, the app version is left out.
        Context source = context != null ? context : env.getContext();
        Locale locale = Locale.getDefault();
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(DEVICE_MODEL, AppEnvironment.getDeviceModelName());
        values.put(OS_VERSION, Build.VERSION.RELEASE);
        values.put(API_LEVEL, Build.VERSION.SDK_INT);
        values.put(APP_VERSION, source != null ? AppEnvironment.getVersionName(source) : null);
        values.put(LANGUAGE, locale.getLanguage());
        values.put(COUNTRY, locale.getCountry());
        // Drops null values, so a missing attribute is absent rather than present as null. For
        // example, without any context containsKey(APP_VERSION) is false while
        // hasFlag(APP_VERSION) stays true.
        values.values().removeAll(Collections.singleton(null));
        return new ProfileStore(values);
    }

    @Override
    public Map<String, Object> asMap() {
        return attributes;
    }

    @Override
    public Object getValue(String key) {
        return attributes.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        return attributes.containsKey(key);
    }

    /** @return whether the name is one of the attributes this store supplies */
    @Override
    public boolean hasFlag(String potentialAttribute) {
        return DEVICE_MODEL.equals(potentialAttribute) || OS_VERSION.equals(potentialAttribute)
                || API_LEVEL.equals(potentialAttribute) || APP_VERSION.equals(potentialAttribute)
                || LANGUAGE.equals(potentialAttribute) || COUNTRY.equals(potentialAttribute);
    }
}
