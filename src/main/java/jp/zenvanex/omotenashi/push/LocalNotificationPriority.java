/*
 * Priority of a local notification, with an int form kept in the model's JSON; Push.setAlarm picks
 * an exact alarm only for HIGH.
 */
package jp.zenvanex.omotenashi.push;

/**
 * ローカル通知の優先度。HIGH は許可があれば正確なアラームで通知する。
 */
public enum LocalNotificationPriority {
    NORMAL(0),
    HIGH(1);

    private final int value;

    LocalNotificationPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 未知の値は NORMAL
     */
    public static LocalNotificationPriority PRIORITY_FROM_VALUE(int value) {
        // Linear search over the constants, so 1 gives HIGH while 0, 5 or -1 gives NORMAL.
        for (LocalNotificationPriority priority : values()) {
            if (priority.value == value) return priority;
        }
        return NORMAL;
    }
}
