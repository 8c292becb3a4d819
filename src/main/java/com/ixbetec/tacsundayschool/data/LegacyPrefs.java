/*
 * Wraps one private SharedPreferences file, opened by name through the shared Factory, and reads
 * and writes string values in it.
 */
package com.ixbetec.tacsundayschool.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The token store used below API 23, opened by name through FACTORY.
 */
public class LegacyPrefs {
    public static final Factory FACTORY = new Factory();
    private final SharedPreferences store;

    private LegacyPrefs(SharedPreferences store) {
        this.store = store;
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply queues the disk write and returns at once, yet a read right after already sees the
        // new value.
        store.edit().putString(key, value).apply();
    }

    public static class Factory {
        public LegacyPrefs open(Context context, String name) {
            return new LegacyPrefs(context.getSharedPreferences(name, Context.MODE_PRIVATE));
        }
    }
}
