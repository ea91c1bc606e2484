/*
 * Reads typed values from the application's manifest meta-data Bundle, obtained through
 * AppControllerAccessor, and substitutes caller defaults.
 */
package jp.zenvanex.omotenashi.core;

import android.os.Bundle;

/**
 * AndroidManifest.xml の application の meta-data を読む。キーやメタデータ自体がなければ既定値を返す。
 */
public class MetaDataAccessor {
    private final AppControllerAccessor accessor;

    public MetaDataAccessor(AppControllerAccessor accessor) {
        this.accessor = accessor;
    }

    private Bundle getMetaData() {
        // Fetched again on every call; nothing is cached.
        Bundle metaData = accessor.getApplicationInfo().metaData;
        // Bundle.EMPTY is used when the app has no meta-data at all, so every getter falls back to
        // its default instead of failing on null.
        return metaData == null ? Bundle.EMPTY : metaData;
    }

    public Object getObject(String key) {
        return getMetaData().get(key);
    }

    public boolean containsKey(String key) {
        return getMetaData().containsKey(key);
    }

    public String getString(String key, String defaultValue) {
        return getMetaData().getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return getMetaData().getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getMetaData().getBoolean(key, defaultValue);
    }
}
