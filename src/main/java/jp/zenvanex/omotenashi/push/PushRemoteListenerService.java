/*
 * Receives FCM callbacks. New tokens are forwarded to PushInternal for registration. Each incoming
 * message's data map carries the message, v2 and extra parts as separate JSON strings, which are
 * reassembled into one object, parsed into a PushRemoteDataModel, and reported to the registered
 * PushCallback on the main thread. A notification is then posted through PushRemoteNotifier only
 * when the message text is non-empty and the app is in the background.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRemoteListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        if (TextUtils.isEmpty(token)) {
            OmoteLog.i("onNewToken received null string");
        } else {
            OmoteLog.i("onNewToken received token : %s", token);
        }
        // Called even when the token is empty; the two cases differ only in the log line.
        PushInternal.getInstance().registerTokenToOmotenashi(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        int originalPriority = remoteMessage.getOriginalPriority();
        int priority = remoteMessage.getPriority();

        ConfigModel configModel = new ConfigModel(getApplicationContext());

        NotificationConfig notificationConfig = Push.getNotificationConfig(getApplicationContext());

        OmoteLog.v("Remote Notification Received: %s", data.toString());
        OmoteLog.v("OrigianlPriority: %s  Priority: %s", getPriorityString(originalPriority), getPriorityString(priority));

        try {
            String messageData = data.get("message");
            String extendedData = data.get("v2");
            String extraData = data.get(PushRemoteDataModel.EXTRA_KEY);
            // message is the only required part; v2 and extra are added only when their keys are
            // present.
            if (messageData == null) {
                OmoteLog.e("Remote Notification contains no data.");
                return;
            }
            JSONObject messageModel = new JSONObject();
            // Each part is a JSON string inside the flat data map, so it is parsed and nested
            // under the same key to give the shape fromJson expects, e.g.
            // {"message":{...},"v2":{...}}. Any part that is not valid JSON throws, and the whole
            // message is dropped in the catch.
            JSONObject messageObject = new JSONObject(data.get("message"));
            messageModel.put("message", messageObject);
            if (extendedData != null) {
                JSONObject v2Object = new JSONObject(data.get("v2"));
                messageModel.put("v2", v2Object);
            }
            if (extraData != null) {
                JSONObject extraObject = new JSONObject(data.get(PushRemoteDataModel.EXTRA_KEY));
                messageModel.put(PushRemoteDataModel.EXTRA_KEY, extraObject);
            }

            final PushRemoteDataModel dataModel = PushRemoteDataModel.fromJson(messageModel);
            final boolean isForeground = AppForegroundDetector.isAppForeground(getApplicationContext());

            // ハンドラ経由でコールバック
            final PushCallback callback = PushInternal.getInstance().getCallback();

            if (callback != null) {
                // onMessageReceived runs on a background thread, so the callback is posted to the
                // main looper. The foreground flag is read beforehand, so the callback sees the
                // state at the moment of receipt.
                new Handler(Looper.getMainLooper()).post(
                    () -> {
                        if (isForeground) {
                            callback.onRemoteNotificationReceivedInForeground(dataModel);
                        } else {
                            callback.onRemoteNotificationReceivedInBackground(dataModel);
                        }
                    }
                );
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // 「message」に当たる部分が空っぽの場合は、
            // Omotenashi SDK側としては「無通知」のケースなので通知処理をスキップ
            // （開発者コードとしてはRemoteNotificationReceivedInBackgroundにて通知可能）
            if (TextUtils.isEmpty(messageObject.getString("message"))) {
                // The callback has already been posted above, so a silent push still reaches app
                // code even though no notification is shown.
                OmoteLog.v("A notification with an empty message is treated as a \"Silent Notification.\"");
                return;
            }

            // フォアグラウンドの場合は通知しない
            if (isForeground) return;

            // アプリ起動時に呼び出すActivityクラスのフルネーム
            Context context = getApplicationContext();
            // The launch intent targets the configured activity in this app's package and carries
            // the parsed model as extras, so that activity can tell, by the fixed action, that it
            // was opened from a remote notification.
            Intent appLaunchIntent = new Intent();
            appLaunchIntent.setClassName(context .getPackageName() , configModel.getTargetLaunchActivityName());
            appLaunchIntent.setAction("jp.co.zenvanex.sdk.launch_from_remote_notification");
            appLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            appLaunchIntent.setFlags(configModel.getIntentFlags());
            appLaunchIntent.putExtras(AppLaunchIntentFactory.createBundleExtra(dataModel));

            PushRemoteNotifier pushRemoteNotifier = new PushRemoteNotifier(context, dataModel, appLaunchIntent, notificationConfig);
            pushRemoteNotifier.show(configModel);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    /**
     * Used only for logging: the two known FCM priorities map to their names, and any other value
     * gives "PRIORITY_UNKNOWN".
     */
    private String getPriorityString(int priority) {
        switch(priority) {
            case RemoteMessage.PRIORITY_HIGH:
                return "PRIORITY_HIGH";
            case RemoteMessage.PRIORITY_NORMAL:
                return "PRIORITY_NORMAL";
        }
        return "PRIORITY_UNKNOWN";
    }
}
