// Stand-in for Firebase's remote message (FCM can't be had here): built from a Bundle whose
// string entries are the data payload; the priorities are ints under "priority" and
// "original_priority" (unknown when absent).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }

    public int getPriority() {
        return bundle.getInt("priority", PRIORITY_UNKNOWN);
    }

    public int getOriginalPriority() {
        return bundle.getInt("original_priority", PRIORITY_UNKNOWN);
    }
}
