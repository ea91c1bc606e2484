/*
 * Holds one notification's title, message, id, image path and launch intent, and offers steps the
 * caller applies to the Notification.Builder from createBuilder; ConfigModel supplies the
 * fallbacks for icon, title and default options. Each step sets one builder property, so of the
 * two style methods the one called last wins.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

/**
 * ローカル通知とリモート通知で共通の Notification.Builder の組み立て
 */
class NotifierUtility {
    private final Context context;
    private final String title;
    private final String message;
    private final int notificationId;
    private final String imagePath;
    private final Intent appLaunchIntent;

    NotifierUtility(Context context, String title, String message, int notificationId, String imagePath, Intent appLaunchIntent) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.notificationId = notificationId;
        this.imagePath = imagePath;
        this.appLaunchIntent = appLaunchIntent;
    }

    Notification.Builder createBuilder(String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * 画像ファイルが読めればそれを、読めなければ設定された大きいアイコンを使う
     */
    void setLargeIcon(ConfigModel configModel, Notification.Builder builder) {
        // A null path skips file decoding; decodeFile also yields null for a missing or unreadable
        // file, and either case falls back to the configured resource.
        Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), configModel.getNotificationLargeIcon());
        }
        // If the resource cannot be decoded either, the builder is left without a large icon
        // instead of receiving null.
        if (bitmap != null) builder.setLargeIcon(bitmap);
    }

    /**
     * タイトルがなければアプリ名
     */
    void setMessageTitle(ConfigModel configModel, Notification.Builder builder) {
        // isEmpty treats both null and "" as missing, so an empty title also takes the configured
        // one.
        builder.setContentTitle(TextUtils.isEmpty(title) ? configModel.getNotificationTitle() : title);
    }

    String getMessageText() {
        return message;
    }

    void setDefaults(ConfigModel configModel, Notification.Builder builder) {
        builder.setDefaults(configModel.getDefaultNotificationOptions());
    }

    void setContentIntent(Notification.Builder builder) {
        // The notification id is the request code, which keeps pending intents of different
        // notifications apart; FLAG_UPDATE_CURRENT puts the newest extras into an existing one
        // with the same id.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, appLaunchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    void setBigTextStyle(Notification.Builder builder) {
        builder.setStyle(new Notification.BigTextStyle().bigText(message));
    }

    void setBigPictureStyle(Notification.Builder builder, Bitmap bitmap) {
        builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
    }

    NotificationManager getManager() {
        return context.getSystemService(NotificationManager.class);
    }

    int getNotificationId() {
        return notificationId;
    }
}
