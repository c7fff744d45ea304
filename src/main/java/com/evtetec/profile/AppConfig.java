/*
 * Static facade over the single shared ProfileContext. Reads fetch a profile's raw string and
 * convert it to a number, boolean or array, while add, modify and delete pass straight to the
 * context, which updates its in-memory properties and rewrites the profile file. Results depend on
 * the context's pool having been filled by build beforehand; a profile name not in the pool yields
 * null from the plain reads.
 */
package com.evtetec.profile;

import com.evtetec.profile.api.ProfileContext;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AppConfig {
    /**
     * Every call returns the same singleton, so all methods here share one profile pool.
     */
    private static ProfileContext getContext() {
        return ProfileContext.newInstance();
    }

    public static String getComment(String profileName, String key) {
        return getContext().getComment(profileName, key);
    }

    public static String get(String profileName, String key) {
        return getContext().get(profileName, key);
    }

    public static Integer getInteger(String profileName, String key) {
        // A missing or blank value gives null rather than an exception; a non-numeric value such
        // as "abc" still throws NumberFormatException.
        String value = get(profileName, key);
        if (hasValue(value))
            return Integer.parseInt(value);
        return null;
    }

    public static Double getDouble(String profileName, String key) {
        String value = get(profileName, key);
        if (hasValue(value))
            return Double.parseDouble(value);
        return null;
    }

    public static Float getFloat(String profileName, String key) {
        String value = get(profileName, key);
        if (hasValue(value))
            return Float.parseFloat(value);
        return null;
    }

    public static Long getLong(String profileName, String key) {
        String value = get(profileName, key);
        if (hasValue(value))
            return Long.parseLong(value);
        return null;
    }

    public static Boolean getBoolean(String profileName, String key) {
        String value = get(profileName, key);
        // Missing, empty or whitespace-only gives false, not null; otherwise the result is true
        // only for "true" in any letter case, so "yes" gives false.
        return hasValue(value) ? Boolean.parseBoolean(value) : false;
    }

    //默认以逗号分割
    public static String[] getArray(String profileName, String key) {
        return getArray(profileName, key, ",");
    }

    /**
     * The separator is a regular expression: "a,b,,c" gives [a, b, "", c], and trailing empties
     * are dropped, so "a,b," gives [a, b]. A missing key gives null, and an empty value gives a
     * single empty string.
     */
    public static String[] getArray(String profileName, String key, String regex) {
        String value = get(profileName, key);
        if (value == null)
            return null;
        return value.split(regex);
    }

    public static void delete(String profileName, String key) {
        getContext().delete(profileName, key);
    }

    public static void delete(String profileName, List<String> list) {
        getContext().delete(profileName, list);
    }

    public static void add(String profileName, String key, String value) {
        // Maps to the context's set, which overwrites an existing key as well as adding a new one.
        getContext().set(profileName, key, value);
    }

    public static void add(String profileName, String key, String value, String comment) {
        getContext().set(profileName, key, value, comment);
    }

    public static void add(String profileName, Map<String, String> keyValue) {
        getContext().set(profileName, keyValue);
    }

    public static void modify(String profileName, Map<String, String> keyValue) {
        // Only keys already present in the profile are changed; the others are ignored.
        getContext().modify(profileName, keyValue);
    }

    public static void modify(String profileName, String key, String value) {
        getContext().modify(profileName, key, value);
    }

    public static void modify(String profileName, String key, String value, String comment) {
        getContext().modify(profileName, key, value, comment);
    }

    public static Properties getProfile(String profileName) {
        return getContext().getProfile(profileName);
    }

    public static boolean hasValue(String value) {
        // Whitespace-only strings count as having no value.
        return value != null && value.trim().length() > 0;
    }

}
