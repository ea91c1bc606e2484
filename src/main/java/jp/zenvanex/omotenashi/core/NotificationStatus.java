/*
 * Maps whether the system lets this app post notifications to a two-value status; Omotenashi
 * passes it into each session request.
 */
package jp.zenvanex.omotenashi.core;

import android.app.NotificationManager;
import android.content.Context;

/**
 * 端末の通知許可状態
 */
enum NotificationStatus {
    DENIED(0),
    AUTHORIZED(1);

    private final int rawValue;

    NotificationStatus(int rawValue) {
        this.rawValue = rawValue;
    }

    int getRawValue() {
        return rawValue;
    }

    static NotificationStatus fromContext(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A missing NotificationManager counts as DENIED.
        return manager != null && manager.areNotificationsEnabled() ? AUTHORIZED : DENIED;
    }
}
