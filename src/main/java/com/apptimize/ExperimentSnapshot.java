/*
 * Holds the inputs that targeting reads: an AttributeStore, custom and default attribute maps,
 * toggle flags, experiment maps, category sets, session data and a version number. Every field is
 * final, and the three with-methods build a new snapshot that differs in one field.
 * getFormatValues merges the two attribute maps into a fresh map on each call. The other getters
 * return the stored references.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting is evaluated against: the user's attributes, feature toggles, experiment exposures, categories,
 * session data and the config version. Immutable; the {@code with...} methods return changed copies.
 */
class ExperimentSnapshot {
    private final AttributeStore attributes;
    private final Map<String, Object> customAttributes;
    private final Map<String, Object> defaultAttributes;
    private final Map<String, Boolean> toggles;
    private final List<Map<String, Object>> experiments;
    private final Map<String, Set<String>> categories;
    private final SessionData sessionData;
    private final int version;

    /**
     * Maps and the experiments list are stored by reference, not copied. Null maps and a null list
     * become immutable empty collections, so getters never return null for them.
     */
    ExperimentSnapshot(AttributeStore attributes, Map<String, Object> customAttributes,
                       Map<String, Object> defaultAttributes, Map<String, Boolean> toggles,
                       List<Map<String, Object>> experiments, Map<String, Set<String>> categories,
                       SessionData sessionData, int version) {
        this.attributes = attributes;
        this.customAttributes = orEmpty(customAttributes);
        this.defaultAttributes = orEmpty(defaultAttributes);
        this.toggles = orEmpty(toggles);
        this.experiments = experiments == null ? Collections.<Map<String, Object>>emptyList() : experiments;
        this.categories = orEmpty(categories);
        // Unlike the collections, a null sessionData and a null attributes store are kept as null.
        this.sessionData = sessionData;
        this.version = version;
    }

    private static <K, V> Map<K, V> orEmpty(Map<K, V> map) {
        return map == null ? Collections.<K, V>emptyMap() : map;
    }

    /**
     * Replaces only the toggle map. A null argument passes through the constructor and becomes an
     * empty map.
     */
    ExperimentSnapshot withTags(Map<String, Boolean> toggles) {
        return new ExperimentSnapshot(attributes, customAttributes, defaultAttributes, toggles, experiments,
                categories, sessionData, version);
    }

    /**
     * Replaces only the category map, with the same null-to-empty handling as the constructor.
     */
    ExperimentSnapshot withValues(Map<String, Set<String>> categories) {
        return new ExperimentSnapshot(attributes, customAttributes, defaultAttributes, toggles, experiments,
                categories, sessionData, version);
    }

    /**
     * Every other field, including the same collection references, is shared with this snapshot.
     */
    ExperimentSnapshot withVersion(int version) {
        return new ExperimentSnapshot(attributes, customAttributes, defaultAttributes, toggles, experiments,
                categories, sessionData, version);
    }

    AttributeStore getAttributes() {
        return attributes;
    }

    Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    Map<String, Object> getDefaultAttributes() {
        return defaultAttributes;
    }

    Map<String, Boolean> getToggles() {
        return toggles;
    }

    List<Map<String, Object>> getExperiments() {
        return experiments;
    }

    Map<String, Set<String>> getCategories() {
        return categories;
    }

    /** @return the session data, whose resolved values give the formats of resolved condition values */
    SessionData getConfig() {
        return sessionData;
    }

    /** @return values for the placeholders of a resolved value's format: the default, then the custom attributes */
    Map<String, Object> getFormatValues() {
        // The copy is made first so that the stored attribute maps are never modified by the merge
        // below.
        Map<String, Object> values = new HashMap<>(defaultAttributes);
        // Custom values overwrite defaults on duplicate keys. With default {lang: en, plan: free}
        // and custom {plan: pro}, the result is {lang: en, plan: pro}.
        values.putAll(customAttributes);
        return values;
    }

    /** @return the config version, which resolved values carry */
    int getVariantId() {
        // This returns the version passed to the constructor or to withVersion.
        return version;
    }
}
