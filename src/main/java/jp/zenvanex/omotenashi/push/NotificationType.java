/*
 * Classifies a launch action: an exact match to ACTION_REMOTE means remote, and any action
 * starting with ACTION_LOCAL_PREFIX means local.
 */
package jp.zenvanex.omotenashi.push;

/**
 * 起動 Intent の action から通知の種類を判別する
 */
class NotificationType {
    static final String ACTION_REMOTE = "jp.co.zenvanex.sdk.launch_from_remote_notification";
    static final String ACTION_LOCAL_PREFIX = "jp.co.zenvanex.sdk.launch_from_local_notification";

    enum Type { Remote, Local, Unknown }

    static Type getNotificationTypeFromAction(String action) {
        // Calling equals on the constant lets a null action fall through to Unknown without a
        // NullPointerException.
        if (ACTION_REMOTE.equals(action)) return Type.Remote;
        if (action != null && action.startsWith(ACTION_LOCAL_PREFIX)) return Type.Local;
        return Type.Unknown;
    }
}
