/*
 * Builds and posts the notification for one remote push. The constructor turns the model's numeric
 * id, title and message into a NotifierUtility. show fills the builder from ConfigModel and
 * NotificationConfig, maps the model's category and priority onto it, and notify posts it. With a
 * large image URL, posting waits for an asynchronous download and uses the big-picture style;
 * otherwise it posts at once with the big-text style.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

class PushRemoteNotifier {
    /**
     * Null when the notification id is not an integer, in which case show and notify log and stop.
     */
    private NotifierUtility _notifierUtility;
    private final PushRemoteDataModel _model;
    private final NotificationConfig _notificationConfig;

    public PushRemoteNotifier(Context context, PushRemoteDataModel dataModel, Intent appLaunchIntent, NotificationConfig notificationConfig) {
        this._model = dataModel;

        _notificationConfig = notificationConfig;

        try {
            // No image path is passed here; an image comes only from the model's large image URL,
            // handled in notify.
            _notifierUtility = new NotifierUtility(
                    context,
                    dataModel.getTitle(),
                    dataModel.getMessage(),
                    Integer.parseInt(dataModel.getNotificationId()),
                    null,
                    appLaunchIntent
            );
        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", dataModel.getNotificationId());
        }
    }

    public void show(ConfigModel configModel) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        Notification.Builder builder = _notifierUtility.createBuilder(_notificationConfig.getNotificationChannelId());

        builder.setSmallIcon(configModel.getNotificationSmallIcon());
        if (_notificationConfig.hasCommonNotificationIconColor()) {
            builder.setColor(_notificationConfig.getCommonNotificationIconColor());
        }
        builder.setTicker(configModel.getNotificationTitle());

        _notifierUtility.setLargeIcon(configModel, builder);
        _notifierUtility.setMessageTitle(configModel, builder);
        builder.setContentText(_notifierUtility.getMessageText());

        // Both come from the payload's v2 part: a missing category leaves the builder's category
        // unset, and a missing priority becomes default priority.
        setCategory(_model, builder);
        setPriority(_model, builder);

        _notifierUtility.setDefaults(configModel, builder);

        builder.setAutoCancel(true);
        _notifierUtility.setContentIntent(builder);

        notify(builder, _model);
    }

    /**
     * A null category means no category is set.
     */
    private String getCategoryValue(PushRemoteDataModel.CategoryType category) {
        if (category == null) return null;
        switch (category) {
            case PROMO: return Notification.CATEGORY_PROMO;
            case SOCIAL: return Notification.CATEGORY_SOCIAL;
        }
        return null;
    }

    private int getPriorityValue(PushRemoteDataModel.PriorityType priority) {
        // From API 26 the channel decides importance, so any input gives PRIORITY_DEFAULT, as does
        // a missing priority. For example, HIGH gives PRIORITY_HIGH on API 25 but PRIORITY_DEFAULT
        // on API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || priority == null) {
            return Notification.PRIORITY_DEFAULT;
        }
        switch (priority) {
            case LOW: return Notification.PRIORITY_LOW;
            case DEFAULT: return Notification.PRIORITY_DEFAULT;
            case HIGH: return Notification.PRIORITY_HIGH;
        }
        return Notification.PRIORITY_DEFAULT;
    }

    /**
     * PushNotificationのCATEGORYを設定
     *
     * @param model PushRemoteDataModel
     * @param remoteBuilder NotificationBuilder
     */
    private void setCategory(PushRemoteDataModel model, Notification.Builder remoteBuilder) {
        String strCategory = getCategoryValue(model.getCategory());
        if (strCategory != null) {
            remoteBuilder.setCategory(strCategory);
        }
    }

    private void setPriority(PushRemoteDataModel model, Notification.Builder remoteBuilder) {
        // Builder priority is applied only below API 26; newer versions leave it to the channel's
        // importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            remoteBuilder.setPriority(getPriorityValue(model.getPriority()));
        }
    }


    private void notify(Notification.Builder builder, PushRemoteDataModel dataModel) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        // Held in a final local so that the image callback below can post through the same
        // manager.
        final NotificationManager nManager = _notifierUtility.getManager();
        if (nManager == null) {
            OmoteLog.e("NotificationManager has not be initialized. (notificationManager is null)");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(_notificationConfig.getNotificationChannelId());
        }

        String largeImageUrl = dataModel.getLargeImageUrl();

        // Any non-null URL takes this path. The notification is built and posted inside the
        // loader's callback on the main thread, so it appears only after the download ends. If the
        // load throws, the callback never runs and nothing is posted.
        if (largeImageUrl != null) {
            // 非同期処理で画像を取得後、BigPictureStyleで通知
            UtilImageLoader utilImageLoader = new UtilImageLoader(bitmap -> {
                _notifierUtility.setBigPictureStyle(builder, bitmap);
                nManager.notify(_notifierUtility.getNotificationId(), builder.build());
            });
            utilImageLoader.loadAsync(largeImageUrl);
        } else {
            // 画像なし、BigTextStyleで通知
            _notifierUtility.setBigTextStyle(builder);

            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
            nManager.notify(_notifierUtility.getNotificationId(), builder.build());
        }
    }
}
