/*
 * Public entry point tying Firebase token retrieval, settings uploads through PushInternal,
 * alarm-based local notifications and launch handling together. initialize must run first: it sets
 * up Firebase, stores callback and core in PushInternal and creates the notification channel, and
 * startPush and the settings calls depend on that state. Local schedules are saved by scheduled id
 * and armed as AlarmManager broadcasts to PushLocalNotificationReceiver; cancel and reschedule
 * read the saved list back. processIntent decodes the launch intent held in IntentHolder and hands
 * it to the callback.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.UUID;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push 機能の入り口。リモート通知のトークン、ローカル通知の予約、通知からの起動を扱う。
 */
public class Push {
    private static final String PREFERENCES_NAME = "jp.zenvanex.omotenashi.push";
    private static final String KEY_REMOTE_NOTIFICATION_ENABLED = "remoteNotificationEnabled";
    /**
     * Extra key carrying the model JSON in each alarm broadcast.
     */
    private static final String LOCAL_DATA_KEY = "LOCAL_DATA_KEY";

    /**
     * Static so repeated initialize calls register the permission receiver at most once per
     * process.
     */
    private static BroadcastReceiver exactAlarmPermissionReceiver;

    /**
     * @param options null なら既定の Firebase アプリを使う
     */
    public static void initialize(Context context, FirebaseOptions options, PushCallback callback, Omotenashi core) {
        if (options == null) {
            FirebaseApp.initializeApp(context);
        } else {
            FirebaseApp.initializeApp(context, options);
        }
        // The application context is stored so the long-lived singleton does not keep an Activity.
        PushInternal.getInstance().initialize(context.getApplicationContext(), callback, core);

        NotificationConfig config = getNotificationConfig(context);
        // Creating a channel with an existing id does not add a second one, so calling initialize
        // again does not duplicate it.
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                config.getNotificationChannelId(), config.getNotificationName(), config.getImportance()));

        // The receiver is added only when the config asks for it, only once, and only on API 31
        // and later, where the exact-alarm permission can change at runtime.
        if (new ConfigModel(context).isRescheduleExactAlarmPermissionStateChanged() && exactAlarmPermissionReceiver == null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            exactAlarmPermissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // Re-arming every saved schedule lets HIGH entries switch between exact and
                    // inexact alarms as the permission changes.
                    rescheduleLocalNotification(receiverContext);
                }
            };
            IntentFilter filter = new IntentFilter(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
            context.getApplicationContext().registerReceiver(exactAlarmPermissionReceiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * チャンネルを保持し、Firebase のトークンを取得してサーバーに送る
     */
    public static void startPush(String channelId) {
        // The channel is stored before the token request so the settings sent along with the token
        // include it.
        PushInternal.getInstance().setChannelId(channelId);
        // The listener runs later; on success the token is cached, passed to the callback and
        // uploaded with the other settings.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                PushInternal.getInstance().registerTokenToOmotenashi(task.getResult());
            } else {
                OmoteLog.e("Cannot get the registration token: %s", String.valueOf(task.getException()));
            }
        });
    }

    public static NotificationConfig getNotificationConfig(Context context) {
        Omotenashi core = PushInternal.getInstance().getCore();
        // Falls back to a default-built config when there is no core yet or the core has none.
        if (core != null && core.getNotificationConfig() != null) {
            return core.getNotificationConfig();
        }
        return new NotificationConfig.Builder(context).build();
    }

    public static boolean isNotificationAuthorized(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static boolean isRemoteNotificationEnabled(Context context) {
        // Defaults to true, so remote notifications count as enabled until
        // setNotificationsEnabled(false) is called.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_REMOTE_NOTIFICATION_ENABLED, true);
    }

    public static void setNotificationsEnabled(Context context, boolean enabled) {
        // apply writes to disk later, but the in-memory value is already updated when
        // sendPushSettings reads it.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_REMOTE_NOTIFICATION_ENABLED, enabled).apply();
        // The callback is looked up when the result arrives; without a core the result is FAILURE
        // at once.
        PushInternal.getInstance().sendPushSettings(result -> {
            PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) callback.onNotificationEnableChanged(toResult(result));
        });
    }

    public static void updateCountry(String countryCode) {
        PushInternal.getInstance().setCountryCode(countryCode);
        PushInternal.getInstance().sendPushSettings(result -> {
            PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) callback.onNotificationCountryChanged(toResult(result));
        });
    }

    private static PushCallback.Result toResult(boolean result) {
        return result ? PushCallback.Result.SUCCESS : PushCallback.Result.FAILURE;
    }

    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    public static void openExactAlarmSettings(Context context) {
        // The package URI opens the page for this app, and NEW_TASK lets a non-Activity context
        // start it.
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void scheduleLocalNotification(Context context, String notificationId, String label, Calendar scheduleAt,
                                                 String message, LocalNotificationPriority priority, int count,
                                                 String imagePath, String extra) {
        // A fresh UUID becomes the scheduled id, so scheduling the same label twice keeps two
        // entries and two alarms; the title is null on this path.
        PushLocalDataModel model = new PushLocalDataModel(label, notificationId, UUID.randomUUID().toString(), scheduleAt,
                null, message, imagePath, extra, priority, count);
        // Saved before arming so rescheduleLocalNotification can restore the alarm later.
        PushInternal.saveLocalNotification(context, model);
        setAlarm(context, model);
    }

    public static void cancelLocalNotification(Context context, String label) {
        for (PushLocalDataModel model : PushInternal.getLocalNotifications(context)) {
            // Matches on the label, so every schedule sharing it is cancelled.
            if (label.equals(model.getId())) cancel(context, model);
        }
    }

    public static void cancelAllLocalNotification(Context context) {
        for (PushLocalDataModel model : PushInternal.getLocalNotifications(context)) {
            cancel(context, model);
        }
    }

    public static void rescheduleLocalNotification(Context context) {
        for (PushLocalDataModel model : PushInternal.getLocalNotifications(context)) {
            // The same scheduled id yields an equal PendingIntent, so AlarmManager replaces the
            // old alarm instead of adding another.
            setAlarm(context, model);
        }
    }

    /**
     * HIGH は許可があれば正確なアラーム、それ以外は省電力中も鳴る不正確なアラーム
     */
    private static void setAlarm(Context context, PushLocalDataModel model) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        PendingIntent operation = createAlarmIntent(context, model);
        // RTC_WAKEUP reads this as wall-clock epoch milliseconds and wakes the device; HIGH
        // without the permission falls back to the inexact call, like NORMAL.
        long triggerAt = model.getScheduledAt().getTimeInMillis();
        if (model.getPriority() == LocalNotificationPriority.HIGH && canScheduleExactAlarms(context)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        }
    }

    private static void cancel(Context context, PushLocalDataModel model) {
        // The rebuilt PendingIntent matches the armed one because intent matching compares the
        // action, which holds the scheduled id, and ignores extras.
        context.getSystemService(AlarmManager.class).cancel(createAlarmIntent(context, model));
        PushInternal.removeLocalNotification(context, model.getScheduledId());
    }

    private static PendingIntent createAlarmIntent(Context context, PushLocalDataModel model) {
        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        // Example: scheduled id "abc" gives action ACTION_LOCAL_PREFIX + ".abc", so each schedule
        // gets its own PendingIntent although the request code is always 0.
        intent.setAction(NotificationType.ACTION_LOCAL_PREFIX + "." + model.getScheduledId());
        intent.putExtra(LOCAL_DATA_KEY, model.toJson().toString());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 通知から起動した Intent を一度だけコールバックに渡す
     */
    public static void processIntent(Context context) {
        Intent intent = IntentHolder.getInstance().getIntent();
        PushCallback callback = PushInternal.getInstance().getCallback();
        // Returning early keeps the intent held, so a later call made once the callback exists
        // still delivers it.
        if (intent == null || callback == null) return;

        try {
            // The type comes from the "action" extra written by AppLaunchIntentFactory, not from
            // the intent's own action.
            switch (NotificationType.getNotificationTypeFromAction(intent.getStringExtra("action"))) {
                case Remote:
                    JSONObject payload = new JSONObject(intent.getStringExtra("payload"));
                    callback.onLaunchFromRemotePushNotification(PushRemoteDataModel.fromJson(payload), payload);
                    break;
                case Local:
                    callback.onLaunchFromLocalNotification(PushLocalDataModel.fromJson(new JSONObject(intent.getStringExtra("envelop"))));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
        // Cleared after any delivery attempt so one launch reaches the callback at most once.
        IntentHolder.getInstance().holdIntent(null);
    }
}
