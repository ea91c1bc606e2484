/*
 * Immutable model of one remote push payload, built only through fromJson. The payload has a
 * required "message" object holding id, notification_id and message text, plus an optional title
 * and created_at. An optional "v2" object carries priority, category and a large image URL, and an
 * optional "extra" object is kept as given. The two nested enums turn the v2 strings into typed
 * values, and each getter returns what was captured at parse time.
 */
package jp.zenvanex.omotenashi.push;

import java.util.Calendar;

import jp.zenvanex.omotenashi.core.SafeJSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushデータサンプル
 * <pre>
 * {
 *   "message": {
 *     "id":"xxxx",
 *     "notification_id","xxxx",
 *     "message":"強化イベント開催！",
 *     "title":"xxxx",
 *     "created_at":"2014-09-11 16:20:46+09"
 *   }
 * }
 * </pre>
 */
public class PushRemoteDataModel {

    // Pushの優先度を判別するための定数
    private static final String PRIORITY_KEY_LOW           = "low";
    private static final String PRIORITY_KEY_DEFAULT       = "default";
    private static final String PRIORITY_KEY_HIGH          = "high";
    // Pushのカテゴリを判別するための定数
    private static final String CATEGORY_KEY_PROMO         = "promo";
    private static final String CATEGORY_KEY_SOCIAL        = "social";

    private static final String REMOTE_DATA_KEY_MESSAGE                     = "message";
    private static final String REMOTE_DATA_KEY_MESSAGE_ID                  = "id";
    private static final String REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID     = "notification_id";
    /**
     * The text key inside the message object reuses the name "message", so a payload holds
     * "message" nested inside "message".
     */
    private static final String REMOTE_DATA_KEY_MESSAGE_MESSAGE             = "message";
    private static final String REMOTE_DATA_KEY_MESSAGE_TITLE               = "title";
    private static final String REMOTE_DATA_KEY_MESSAGE_CREATED_AT          = "created_at";
    // バージョン2のパラメータ
    private static final String REMOTE_DATA_KEY_V2                          = "v2";
    private static final String REMOTE_DATA_KEY_V2_PRIORITY                 = "priority";
    private static final String REMOTE_DATA_KEY_V2_CATEGORY                 = "category";
    private static final String REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL          = "large_image_url";
    // Extraパラメータ
    private static final String REMOTE_DATA_KEY_EXTRA                       = "extra";
    /**
     * Public alias of the extra key, so PushRemoteListenerService can read the same field from the
     * raw data map.
     */
    public static final String EXTRA_KEY = REMOTE_DATA_KEY_EXTRA;

    private final String _messageId;
    private final String _notificationId;
    private final String _messageText;
    private final String _messageTitle;
    /**
     * Derived from the optional created_at string through UtilDataModelHelper rather than kept as
     * text.
     */
    private final Calendar _createdAt;
    private final PriorityType _priority;
    private final CategoryType _category;
    private final String _largeImageUrl;
    private final JSONObject _extra;
    /**
     * The whole object given to fromJson, including message, v2 and extra, so callers can reach
     * fields this model does not expose.
     */
    private final JSONObject _jsonData;

    /**
     * Push通知のカテゴリを表す
     */
    public enum CategoryType {
        PROMO (CATEGORY_KEY_PROMO),
        SOCIAL (CATEGORY_KEY_SOCIAL);

        private final String mName;

        CategoryType(String name) {
            this.mName = name;
        }

        /**
         * Exact, case-sensitive match against the lowercase key: "promo" gives PROMO, while
         * "Promo", an unknown word or null each give null, never an exception.
         */
        public static CategoryType parse(String name) {
            if (name == null) return null;
            for (CategoryType categoryType: values()) {
                if (categoryType.mName.equals(name)) {
                    return categoryType;
                }
            }
            return null;
        }
    }

    /**
     * Push通知の優先度を表す
     */
    public enum PriorityType {
        LOW (PRIORITY_KEY_LOW),
        DEFAULT (PRIORITY_KEY_DEFAULT),
        HIGH (PRIORITY_KEY_HIGH);

        private final String mName;

        PriorityType(String name) {
            mName = name;
        }

        /**
         * Same lookup as CategoryType.parse: "high" gives HIGH, but "HIGH" or "urgent" gives null,
         * which PushRemoteNotifier later maps to default priority.
         */
        public static PriorityType parse(String name) {
            if (name == null) return null;
            for (PriorityType priorityType: values()) {
                if (priorityType.mName.equals(name)) {
                    return priorityType;
                }
            }
            return null;
        }
    }

    /**
     * Private so that instances come only from fromJson; every field is final and set once here.
     */
    private PushRemoteDataModel(String messageId, String notificationId, String message, String title, Calendar createdAt,
                                PriorityType priority, CategoryType category, String largeImageUrl,
                                JSONObject extra, JSONObject jsonData) {
        this._messageId = messageId;
        this._notificationId = notificationId;
        this._messageText = message;
        this._messageTitle = title;
        this._createdAt = createdAt;
        this._priority = priority;
        this._category = category;
        this._largeImageUrl = largeImageUrl;
        this._extra = extra;
        this._jsonData = jsonData;
    }

    public String getMessageId() {
        return this._messageId;
    }

    public String getNotificationId() {
        return this._notificationId;
    }

    public String getMessage() {
        return this._messageText;
    }

    public String getTitle() {
        return this._messageTitle;
    }

    public Calendar getCreatedAt() {
        return this._createdAt;
    }

    /**
     *
     * @return 優先度をPriorityのインスタンスで返す
     * 取得するデータの値がなかったり未知の値だった場合はnullを返す
     */
    public PriorityType getPriority() {
        return this._priority;
    }

    /**
     *
     * @return カテゴリをCategoryのインスタンスで返す
     * 取得するデータの値がなかったり未知の値だった場合はnullを返す
     */
    public CategoryType getCategory() {
        return this._category;
    }

    /**
     * Push通知で大きな画像（BigPicture Style)を出すための画像URLを返す。
     * BigText Styleの場合はnull
     *
     * @return largeImageUrl
     */
    public String getLargeImageUrl() {
        return this._largeImageUrl;
    }

    public JSONObject getExtra() {
        return this._extra;
    }

    public JSONObject getJsonData() {
        return this._jsonData;
    }
    /**
     * JSONObjectからモデルを取得
     * @param jsonObject Push通知データのJsonObject本体
     * @return モデルインスタンス
     */
    public static PushRemoteDataModel fromJson(JSONObject jsonObject) throws JSONException {
        // getJSONObject throws JSONException when "message" is missing or is not an object, so the
        // whole parse fails instead of returning a partial model.
        JSONObject messageObject = jsonObject.getJSONObject(REMOTE_DATA_KEY_MESSAGE);
        // 必須パラメータ
        String messageId = messageObject.getString(REMOTE_DATA_KEY_MESSAGE_ID);
        // Like the id read above, these use getString, so a missing notification_id or message
        // text throws JSONException. The text may still be an empty string, which the listener
        // treats as a silent push.
        String notificationId = messageObject.getString(REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID);
        String messageText = messageObject.getString(REMOTE_DATA_KEY_MESSAGE_MESSAGE);
        // 任意パラメータ
        String messageTitle = SafeJSONUtil.safeOptString(messageObject, REMOTE_DATA_KEY_MESSAGE_TITLE);
        String messageCreatedAtString = SafeJSONUtil.safeOptString(messageObject, REMOTE_DATA_KEY_MESSAGE_CREATED_AT);
        Calendar messageCreatedAt = UtilDataModelHelper.getCreatedAtFromString(messageCreatedAtString);

        // メジャー Version２のパラメータ
        JSONObject v2Object = jsonObject.optJSONObject(REMOTE_DATA_KEY_V2);
        PriorityType priority;
        CategoryType category;
        String largeImageUrl;
        // Without a v2 object, priority and category are null exactly as for unknown values, and
        // no large image URL is set.
        if (v2Object == null) {
            priority = null;
            category = null;
            largeImageUrl = null;
        } else {
            // 任意パラメータ
            String priorityString =SafeJSONUtil.safeOptString(v2Object, REMOTE_DATA_KEY_V2_PRIORITY);
            priority = PriorityType.parse(priorityString);
            String categoryString =SafeJSONUtil.safeOptString(v2Object, REMOTE_DATA_KEY_V2_CATEGORY);
            category = CategoryType.parse(categoryString);
            // A non-null URL here makes PushRemoteNotifier download the image and post with the
            // big-picture style instead of big text.
            largeImageUrl =SafeJSONUtil.safeOptString(v2Object, REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL);
        }

        // Extraパラメータ
        JSONObject extra = jsonObject.optJSONObject(REMOTE_DATA_KEY_EXTRA);

        // extra is null when its key is absent or holds a non-object value, because optJSONObject
        // returns null in both cases; v2 above behaves the same way.
        return new PushRemoteDataModel(
                messageId, notificationId, messageText, messageTitle, messageCreatedAt,
                priority, category,
                largeImageUrl,
                extra,
                jsonObject);
    }
}
