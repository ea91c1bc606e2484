/*
 * Builds and posts one local notification. The constructor wraps the model's title, message,
 * numeric id, image path and launch intent in a NotifierUtility. show then fills a
 * Notification.Builder from ConfigModel and NotificationConfig, and notify hands it to the
 * NotificationManager under that id. If the notification id is not an integer, the helper stays
 * null and show only logs.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

class PushLocalNotifier {

    /**
     * Stays null when the id fails to parse, which is why show and notify check it before any use.
     */
    private NotifierUtility _notifierUtility;
    private final NotificationConfig _notificationConfig;

    public PushLocalNotifier(Context context, PushLocalDataModel localModel, Intent appLaunchIntent, NotificationConfig notificationConfig) {
        _notificationConfig = notificationConfig;

        try {
            // The id must parse as a decimal int: "42" gives 42, while "4a" throws and is only
            // logged.
            _notifierUtility = new NotifierUtility(
                    context,
                    localModel.getTitle(),
                    localModel.getMessage(),
                    Integer.parseInt(localModel.getNotificationId()),
                    localModel.getImagePath(),
                    appLaunchIntent
            );
        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", localModel.getNotificationId());
        }
    }

    public void show(ConfigModel configModel) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushLocalNotifier has not be initialized. (_notifierUtility is null)");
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

        _notifierUtility.setDefaults(configModel, builder);

        builder.setAutoCancel(true);
        _notifierUtility.setContentIntent(builder);
        // This path always applies the expanded big-text style; no image-based style is chosen
        // here.
        _notifierUtility.setBigTextStyle(builder);

        // Channel ids exist only from API 26 (O), so earlier versions skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(_notificationConfig.getNotificationChannelId());
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);

        notify(builder);
    }

    private void notify(Notification.Builder builder) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        NotificationManager nManager = _notifierUtility.getManager();
        if (nManager == null) {
            OmoteLog.e("notificationManager is null");
            return;
        }

        // Posting again with the same id replaces a notification already shown under that id
        // instead of adding a second one.
        nManager.notify(_notifierUtility.getNotificationId(), builder.build());
    }
}
