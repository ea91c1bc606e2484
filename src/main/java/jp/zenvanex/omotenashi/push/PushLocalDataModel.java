/*
 * Record of one scheduled local notification whose toJson and fromJson form a round trip used for
 * the preferences store, the alarm extra and the launch envelope. scheduledAt travels as epoch
 * milliseconds and priority as its int value; scheduled id and time are required on reading, every
 * other field is optional.
 */
package jp.zenvanex.omotenashi.push;

import java.util.Calendar;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.SafeJSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予約したローカル通知一件。id はラベル、scheduledId は予約ごとに振られる。
 */
public class PushLocalDataModel {
    private static final String KEY_ID = "id";
    private static final String KEY_NOTIFICATION_ID = "notification_id";
    private static final String KEY_SCHEDULED_ID = "scheduled_id";
    private static final String KEY_SCHEDULED_AT = "scheduled_at";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_IMAGE_PATH = "image_path";
    private static final String KEY_EXTRA = "extra";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_COUNT = "count";

    /**
     * Label given by the caller; several schedules may share it, and cancelling and duplicate
     * removal match on it.
     */
    private final String id;
    private final String notificationId;
    /**
     * Random UUID set by Push.scheduleLocalNotification; key in the preferences file and suffix of
     * the alarm action.
     */
    private final String scheduledId;
    /**
     * getScheduledAt returns this same Calendar object, so changing it changes the model's time.
     */
    private final Calendar scheduledAt;
    private final String title;
    private final String message;
    private final String imagePath;
    private final String extra;
    private final LocalNotificationPriority priority;
    private final int count;

    PushLocalDataModel(String id, String notificationId, String scheduledId, Calendar scheduledAt, String title,
                       String message, String imagePath, String extra, LocalNotificationPriority priority, int count) {
        this.id = id;
        this.notificationId = notificationId;
        this.scheduledId = scheduledId;
        this.scheduledAt = scheduledAt;
        this.title = title;
        this.message = message;
        this.imagePath = imagePath;
        this.extra = extra;
        this.priority = priority;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getScheduledId() {
        return scheduledId;
    }

    public Calendar getScheduledAt() {
        return scheduledAt;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getExtraString() {
        return extra;
    }

    LocalNotificationPriority getPriority() {
        return priority;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ID, id);
            json.put(KEY_NOTIFICATION_ID, notificationId);
            json.put(KEY_SCHEDULED_ID, scheduledId);
            // Only the instant is written, so the original Calendar's time zone is not kept.
            json.put(KEY_SCHEDULED_AT, scheduledAt.getTimeInMillis());
            // In org.json, put with a null value removes the key, so null fields are absent from
            // the output rather than JSON null.
            json.put(KEY_TITLE, title);
            json.put(KEY_MESSAGE, message);
            json.put(KEY_IMAGE_PATH, imagePath);
            json.put(KEY_EXTRA, extra);
            json.put(KEY_PRIORITY, priority.getValue());
            json.put(KEY_COUNT, count);
        } catch (JSONException e) {
            // On an exception the partly filled object is still returned.
            OmoteLog.printStackTrace(e);
        }
        return json;
    }

    public static PushLocalDataModel fromJson(JSONObject json) throws JSONException {
        // getInstance uses the device's current default zone for the restored instant.
        Calendar scheduledAt = Calendar.getInstance();
        // getLong here and getString for the scheduled id throw when the key is missing, so a
        // stored entry without them fails to load.
        scheduledAt.setTimeInMillis(json.getLong(KEY_SCHEDULED_AT));
        return new PushLocalDataModel(
                SafeJSONUtil.safeOptString(json, KEY_ID),
                SafeJSONUtil.safeOptString(json, KEY_NOTIFICATION_ID),
                json.getString(KEY_SCHEDULED_ID),
                scheduledAt,
                SafeJSONUtil.safeOptString(json, KEY_TITLE),
                SafeJSONUtil.safeOptString(json, KEY_MESSAGE),
                SafeJSONUtil.safeOptString(json, KEY_IMAGE_PATH),
                SafeJSONUtil.safeOptString(json, KEY_EXTRA),
                LocalNotificationPriority.PRIORITY_FROM_VALUE(json.optInt(KEY_PRIORITY)),
                json.optInt(KEY_COUNT));
    }
}
