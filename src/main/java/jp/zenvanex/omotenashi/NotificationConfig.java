/*
 * Describes the settings used for notifications: channel importance, channel name, channel ID and
 * a shared icon color. A Builder collects any values the caller chooses and packs them into
 * NotificationConfigProxy. For each getter, the proxy returns the Builder's value when one was
 * given. Otherwise it reads metadata through MetaDataAccessor and then falls back to the constants
 * declared here. The channel name and icon color are resolved again on every call, not fixed at
 * build time.
 */
package jp.zenvanex.omotenashi;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;

/**
 * 通知全般で使う設定値を保持するクラス
 * see {@link NotificationConfigProxy}
 */
public interface NotificationConfig {
    /**
     * 通知時にアイコンに設定されるアイコン色が指定されていない場合に
     * getCommonNotificationIconColor で返される値
     * {@link NotificationConfig#hasCommonNotificationIconColor()} の値も併せて参照すること
     */
    @SuppressWarnings("unused")
    int INVALID_NOTIFICATION_ICON_COLOR = 0;
    /** デフォルトの通知チャンネル名。設定ファイル側で名前が未設定の場合のfallback値。 */
    String DEFAULT_NOTIFICATION_CHANNEL_NAME = "Default";
    /** 通知チャンネルIDの規定値 */
    String DEFAULT_NOTIFICATION_CHANNEL_ID = "default";

    /**
     * 通知の重要度を返す
     * @return 通知チャンネルの設定に使う重要度
     */
    int getImportance();

    /**
     * ユーザが見る通知チャンネル名を返す
     * @return 通知チャンネル名。 未設定の場合は {@link #DEFAULT_NOTIFICATION_CHANNEL_NAME} が返る
     */
    @NonNull
    String getNotificationName();

    /**
     * 通知チャンネルIDを返す
     * @return 通知チャンネルID
     */
    @NonNull
    String getNotificationChannelId();

    /**
     * 通知共通のアイコン色を返す
     * @return 配信設定にアイコン色が設定されてなければ {@link #INVALID_NOTIFICATION_ICON_COLOR} が返る
     */
    @NonNull
    @ColorInt
    int getCommonNotificationIconColor();

    /**
     * 配信設定に共通のアイコン色が設定されているかどうかを返す
     * @return {@link #getCommonNotificationIconColor()}の値が有効かどうか
     */
    boolean hasCommonNotificationIconColor();

    /**
     * Collects optional settings. Unset values keep these defaults: DEFAULT importance, a name
     * resource ID of -1, the channel ID "default" and no icon color.
     */
    final class Builder {
        // Parameters
        private final Context context;
        private NotificationImportance importance = NotificationImportance.DEFAULT;
        /**
         * -1 marks the name as unset. getNotificationName treats any ID of 0 or below this way and
         * reads the metadata instead.
         */
        private int notificationNameResId = -1;
        private String notificationChannelId = DEFAULT_NOTIFICATION_CHANNEL_ID;
        private int commonNotificationIconColor = INVALID_NOTIFICATION_ICON_COLOR;
        /**
         * A separate flag is needed because 0 (INVALID_NOTIFICATION_ICON_COLOR) is itself a valid
         * ColorInt (fully transparent black), so the color value alone cannot signal that no color
         * was given.
         */
        private boolean hasCommonNotificationIconColor = false;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 通知チャンネルの重要度を指定する
         */
        public Builder setImportance(NotificationImportance importance) {
            this.importance = importance;
            return this;
        }

        /**
         * 通知チャンネル名のリソースIDを指定する
         */
        public Builder setNotificationNameResId(@StringRes int resId) {
            this.notificationNameResId = resId;
            return this;
        }

        /**
         * 通知チャンネルIDを指定する
         */
        public Builder setNotificationChannelId(@NonNull String id) {
            this.notificationChannelId  = id;
            return this;
        }

        /**
         * 通知共通のアイコン色を指定する
         *
         * @param notificationIconColorResId 通知共通のアイコン色のリソースID
         */
        @SuppressWarnings("unused")
        public Builder setCommonNotificationIconColorResId(@ColorRes int notificationIconColorResId) {
            // The color resource is resolved immediately through the builder's context, so an
            // unknown ID throws Resources.NotFoundException here rather than later.
            this.commonNotificationIconColor = context.getColor(notificationIconColorResId);
            this.hasCommonNotificationIconColor = true;
            return this;
        }

        /**
         * 通知共通のアイコン色を指定する
         *
         * @param notificationIconColor 通知共通のアイコン色のColor Int値
         */
        public Builder setCommonNotificationIconColor(@ColorInt int notificationIconColor) {
            // Either color setter overrides whatever an earlier call set, and both set the flag.
            this.commonNotificationIconColor = notificationIconColor;
            this.hasCommonNotificationIconColor = true;
            return this;
        }

        /**
         * 指定されたオプションから {@link NotificationConfig} の委譲インスタンスを生成し返す
         */
        public @NonNull NotificationConfig build() {
            // The setters always change the color and the flag together, so this yields the stored
            // color only after a setter ran; otherwise it yields 0.
            int commonNotificationIconColor = this.hasCommonNotificationIconColor ? this.commonNotificationIconColor : INVALID_NOTIFICATION_ICON_COLOR;
            // The enum is turned into the platform int here, so the proxy stores only the raw
            // NotificationManager importance value.
            return new NotificationConfigProxy(context, importance.getImportanceValue(), notificationNameResId, notificationChannelId, commonNotificationIconColor, hasCommonNotificationIconColor);
        }

        /**
         * Each constant wraps the matching NotificationManager.IMPORTANCE_* value, which is what
         * getImportance finally returns.
         */
        public enum NotificationImportance {
            UNSPECIFIED(NotificationManager.IMPORTANCE_UNSPECIFIED),
            NONE(NotificationManager.IMPORTANCE_NONE),
            MIN(NotificationManager.IMPORTANCE_MIN),
            LOW(NotificationManager.IMPORTANCE_LOW),
            DEFAULT(NotificationManager.IMPORTANCE_DEFAULT),
            HIGH(NotificationManager.IMPORTANCE_HIGH),
            MAX(NotificationManager.IMPORTANCE_MAX);

            private final int importance;

            NotificationImportance(int importance) {
                this.importance = importance;
            }

            public int getImportanceValue() {
                return importance;
            }
        }
    }

    /**
     * 設定を Builder の指定値または {@link MetaDataAccessor} から読み取る {@link NotificationConfig} 実装
     */
    class NotificationConfigProxy implements NotificationConfig {
        /** 通知チャンネル名のメタデータキー */
        private static final String KEY_NOTIFICATION_CHANNEL_NAME = "OMOTENASHI_PUSH_NOTIFICATION_CHANNEL_NAME";
        /** 通知時にアイコンに設定される色のメタデータキー */
        private static final String KEY_NOTIFICATION_ICON_COLOR = "OMOTENASHI_PUSH_NOTIFICATION_ICON_COLOR";
        private final Context context;
        private final int importance;
        private @StringRes final int notificationNameResId;
        private @NonNull final String notificationChannelId;
        private final @ColorInt int commonNotificationIconColor;
        private final boolean hasCommonNotificationIconColor;
        /**
         * Each proxy builds its own accessor pair, and every metadata-backed getter reads through
         * it.
         */
        private final MetaDataAccessor metaDataAccessor;

        /**
         * コンストラクタ
         * {@link Builder} から呼ばれる想定
         */
        NotificationConfigProxy(
                Context context,
                int importance,
                @StringRes int notificationNameResId,
                @NonNull String notificationChannelId,
                @ColorInt int commonNotificationIconColor,
                boolean hasCommonNotificationIconColor) {
            this.context = context;
            this.importance = importance;
            this.notificationNameResId = notificationNameResId;
            this.notificationChannelId = notificationChannelId;
            this.commonNotificationIconColor = commonNotificationIconColor;
            this.hasCommonNotificationIconColor = hasCommonNotificationIconColor;

            AppControllerAccessor controllerAccessor = new AppControllerAccessor(context);
            metaDataAccessor = new MetaDataAccessor(controllerAccessor);
        }

        /**
         * An Integer is treated as a string resource ID and resolved, and a String is returned as
         * is. Anything else, including a missing key, gives null, which the caller turns into the
         * default name.
         */
        private String getStringFromMetaData(String key) {
            Object fromMeta = metaDataAccessor.getObject(key);
            String strMeta = null;
            if (fromMeta instanceof Integer) {
                Resources res = context.getResources();
                strMeta = res.getString((Integer)fromMeta);
            } else if (fromMeta instanceof String) {
                strMeta = (String)fromMeta;
            }

            return strMeta;
        }

        /**
         * Only an Integer counts, and it is resolved as a color resource ID through
         * context.getColor. Any other type, or a missing key, returns defValue.
         */
        @ColorInt
        private int getColorFromMetaData(String key, @ColorInt int defValue) {
            Object fromMeta = metaDataAccessor.getObject(key);
            if (fromMeta instanceof Integer) {
                return context.getColor((int)fromMeta);
            }

            return defValue;
        }

        /**
         * This tests the same condition as getColorFromMetaData, so it reports true exactly when
         * that method would not fall back to its default.
         */
        private boolean hasIntInMetaData(String key) {
            Object fromMeta = metaDataAccessor.getObject(key);
            return (fromMeta instanceof Integer);
        }

        @Override
        public int getImportance() {
            return importance;
        }

        @NonNull
        @Override
        public String getNotificationName() {
            String notificationName;
            // IDs of 0 or below count as unset. This covers the builder's -1 and also 0, which is
            // never a valid resource ID.
            if (notificationNameResId <= 0) {
                // resIdが無効の時はメタデータを参照する
                String strMeta = getStringFromMetaData(KEY_NOTIFICATION_CHANNEL_NAME);
                if (strMeta != null) {
                    notificationName = strMeta;
                } else {
                    notificationName = DEFAULT_NOTIFICATION_CHANNEL_NAME;
                }
            } else {
                Resources res = context.getResources();
                // An ID given through the Builder wins over the metadata. If that string resource
                // is missing, this throws rather than falling back.
                notificationName = res.getString(notificationNameResId);
            }

            return notificationName;
        }

        @NonNull
        @Override
        public String getNotificationChannelId() {
            return notificationChannelId;
        }

        @NonNull
        @ColorInt
        @Override
        public int getCommonNotificationIconColor() {
            // Builderで明示的に指定された場合はそれを返す
            if (hasCommonNotificationIconColor) {
                return commonNotificationIconColor;
            }

            // For example, with no Builder color and the metadata holding a color resource ID,
            // this returns the resolved color; with no such entry it returns 0.
            return getColorFromMetaData(KEY_NOTIFICATION_ICON_COLOR, INVALID_NOTIFICATION_ICON_COLOR);
        }

        @Override
        public boolean hasCommonNotificationIconColor() {
            // Builderで明示的に指定された場合はその事実を返す
            if (hasCommonNotificationIconColor) {
                return true;
            }

            // This follows the same order as getCommonNotificationIconColor, so a true result
            // means that method returned a configured color and not the 0 fallback.
            return hasIntInMetaData(KEY_NOTIFICATION_ICON_COLOR);
        }
    }
}
