/*
 * Produces the identifiers attached to request headers: a fresh random UUID per request, an
 * install-scoped UUID kept in the SDK's preferences, and the system's ANDROID_ID.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * リクエストID、インストールごとのユニークID、端末の永続IDを返す
 */
final class IdentifierUtil {
    private static final String KEY_UNIQUE_ID = "uniqueId";

    private IdentifierUtil() {
    }

    static String createApiRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * 初回に作った UUID を SDK の SharedPreferences に保存し、以後はそれを返す
     */
    static synchronized String getUniqueId(Context context) {
        SharedPreferences preferences = Omotenashi.getPreferences(context);
        String uniqueId = preferences.getString(KEY_UNIQUE_ID, null);
        // The class-level lock from synchronized keeps two first-time callers from each generating
        // and storing a different UUID.
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next call already sees this value.
            preferences.edit().putString(KEY_UNIQUE_ID, uniqueId).apply();
        }
        return uniqueId;
    }

    static String getPersistentId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
