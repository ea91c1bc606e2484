/*
 * Handles a broadcast for a scheduled local notification. It checks the intent, reads the JSON in
 * its "LOCAL_DATA_KEY" extra into a PushLocalDataModel, and tells PushInternal about the delivery
 * and which stored entries to remove. It then calls the registered PushCallback with the
 * foreground or background variant. Only when the app is in the background does it build a launch
 * intent and hand it to PushLocalNotifier to post the notification.
 */
package jp.zenvanex.omotenashi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local通知
 */
public class PushLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OmoteLog.d("Local Notification Received.");

        // The action is required because it is passed on as the completion key and copied onto the
        // launch intent below.
        if (context == null || intent == null || intent.getAction() == null) {
            OmoteLog.d("Received null context or intent.");
            return;
        }

        String localData = intent.getStringExtra("LOCAL_DATA_KEY");
        // Without a payload there is nothing to parse, so the broadcast is dropped before any
        // PushInternal call is made.
        if (localData == null) {
            return;
        }

        NotificationConfig notificationConfig = Push.getNotificationConfig(context);

        // This runs before parsing, so it happens even when the payload below turns out to be
        // invalid JSON.
        PushInternal.completeLocalNotification(context, intent.getAction());

        OmoteLog.d(localData);

        try {
            JSONObject localDataJson = new JSONObject(localData);
            PushLocalDataModel model = PushLocalDataModel.fromJson(localDataJson);

            PushInternal.removePassedAndSameNotification(context, model);

            boolean isForeground = AppForegroundDetector.isAppForeground(context);
            PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                // The callback is called directly on the receiver's thread, with no Handler post
                // as in the remote listener.
                if (isForeground) {
                    callback.onLocalNotificationReceivedInForeground(model);
                } else {
                    callback.onLocalNotificationReceivedInBackground(model);
                }
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // アプリ起動時に呼び出すActivityクラスのフルネーム
            if (!isForeground) {
                Intent appLaunchIntent = new Intent();
                ConfigModel configModel = new ConfigModel(context);
                appLaunchIntent.setClassName(context.getPackageName(), configModel.getTargetLaunchActivityName());
                appLaunchIntent.setAction(intent.getAction());
                appLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                appLaunchIntent.setFlags(configModel.getIntentFlags());
                appLaunchIntent.putExtras(AppLaunchIntentFactory.createBundleExtra(intent.getAction(), model));

                PushLocalNotifier notifier = new PushLocalNotifier(
                    context,
                    model,
                    appLaunchIntent,
                    notificationConfig
                );
                notifier.show(new ConfigModel(context));
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }
}
