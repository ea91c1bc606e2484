package jp.zenvanex.omotenashi.core;

import org.json.JSONObject;

public final class SafeJSONUtil {
    private SafeJSONUtil() {
    }

    /**
     * キーがない場合と値が JSON の null の場合は null を返す
     */
    public static String safeOptString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
