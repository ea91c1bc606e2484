/*
 * Connects Unity to the static Push API and reports Push events back to Unity. Unity-facing
 * methods use UnityPlayer.currentActivity, and most post their Push call to the UI thread with
 * runOnUiThread. The query methods and requestPermission run on the caller's thread. One of the
 * two initialize methods must run after OmotenashiBase has created its core, because they pass
 * that core to Push.initialize and throw otherwise. As the PushCallback, this class flattens
 * notification data into string maps and sends them as JSON through UnitySendMessage to the fixed
 * method names below.
 */
package jp.zenvanex.omotenashi.unity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import com.google.firebase.FirebaseOptions;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.push.Push;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushLocalDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unityから使用する際に呼び出す、PushのAPIへのラッパー。
 * Pushのコア機能をOmotenashiBaseから仲介する。
 */
public class OmotenashiPush implements PushCallback {
    /**
     * Method names Unity receives. Each must match a method on the receiving game object, because
     * UnitySendMessage looks methods up by name.
     */
    private static final String CALLBACK_METHOD_LAUNCH_PUSH = "CallbackOnLaunchFromPushNotification";
    private static final String CALLBACK_METHOD_LAUNCH_LOCAL = "CallbackOnLaunchFromLocalNotification";
    private static final String CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND = "CallbackOnReceivedPushNotificationInForeground";
    private static final String CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND = "CallbackOnReceivedLocalNotificationInForeground";
    private static final String CALLBACK_METHOD_TOKEN_RECEIVED = "CallbackOnTokenReceived";
    private static final String CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED = "CallbackOnNotificationEnableChanged";
    private static final String CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED = "CallbackOnNotificationCountryChanged";

    /**
     * JSON keys used in the payloads sent to Unity.
     */
    private static final String MAPDATA_ID = "id";
    private static final String MAPDATA_MESSAGE = "message";
    private static final String MAPDATA_TITLE = "title";
    private static final String MAPDATA_EXTRA = "extra";
    private static final String MAPDATA_SCHEDULE_ID = "scheduleId";
    private static final String MAPDATA_LABEL = "label";
    private static final String MAPDATA_SCHEDULED = "scheduled";
    private static final String MAPDATA_IMAGE = "image";
    /**
     * The activity's permission-result callback receives this code back with the outcome of the
     * POST_NOTIFICATIONS request.
     */
    public static final int PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION = 101;

    /**
     * The core is read from this inside each UI-thread task, not at construction, so construction
     * order does not matter.
     */
    private final OmotenashiBase base;

    public OmotenashiPush(OmotenashiBase base) {
        this.base = base;
    }

    /**
     * Check if notification is allowed.
     *
     * @return True if allow notification
     */
    public static boolean isNotificationAuthorized() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return Push.isNotificationAuthorized(context);
    }

    /**
     * Request permission.
     * This function will be shown system dialog on Android 13 or later.
     */
    public static void requestPermission() {
        // Below Android 13 (API 33), POST_NOTIFICATIONS is not a runtime permission, so no dialog
        // is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        Activity currentActivity = UnityPlayer.currentActivity;
        final String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        currentActivity.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION);
    }

    /**
     * Initialize push functions with the default Firebase options.
     */
    public void initializeByDefaultFirebase() {
        final Activity currentActivity = UnityPlayer.currentActivity;
        // The core check runs inside the posted task, so the IllegalStateException is thrown on
        // the UI thread, not back to the Unity caller.
        currentActivity.runOnUiThread(() -> {
            Omotenashi core = base.getCore();
            if (core == null) {
                throw new IllegalStateException("OmotenashiBase should be initialized before OmotenashiPush.");
            }
            // Passes null where initialize(...) passes explicit FirebaseOptions.
            Push.initialize(
                    currentActivity.getApplicationContext(),
                    null,
                    this,
                    core);
            // Handles the launch intent right after setup; focus() makes the same call later.
            Push.processIntent(currentActivity.getApplicationContext());
        });
    }

    /**
     * Initialize a Firebase app.
     *
     * @param apiKey    your firebase apiKey
     * @param projectId your firebase projectId
     * @param appId     your firebase app id
     * @param senderId  your firebase sender id
     */
    public void initialize(String apiKey, String projectId, String appId, String senderId) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Omotenashi core = base.getCore();
            if (core == null) {
                throw new IllegalStateException("OmotenashiBase should be initialized before OmotenashiPush.");
            }
            FirebaseOptions option = new FirebaseOptions.Builder()
                    .setApiKey(apiKey)
                    .setProjectId(projectId)
                    .setApplicationId(appId)
                    .setGcmSenderId(senderId)
                    .build();

            Push.initialize(
                    currentActivity.getApplicationContext(),
                    option,
                    this,
                    core);
            Push.processIntent(currentActivity.getApplicationContext());
        });
    }

    /**
     * Start push with the given channel.
     */
    public void startPush(String channelId) {
        // A null channel returns without logging.
        if (channelId == null) {
            return;
        }

        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() ->
                Push.startPush(channelId)
        );
    }

    /**
     * Reschedule all local notification.
     */
    public void rescheduleLocalNotification() {
        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.rescheduleLocalNotification(currentActivity.getApplicationContext());
        });
    }

    /**
     * Schedule local notification.
     */
    public void scheduleLocalNotification(
            String notificationId,
            String label,
            long timestamp,
            String message,
            int priority,
            int count,
            String imagePath,
            String extra
    ) {
        // notificationId and imagePath are not checked and may reach Push as null.
        if (label == null || message == null || extra == null) {
            OmoteLog.e("ローカル通知登録時の引数が不正であるため登録をキャンセルします");
            return;
        }

        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Calendar scheduleAt = Calendar.getInstance();
            // The timestamp is taken as seconds since the epoch; for example, 90 becomes 90000 ms.
            scheduleAt.setTimeInMillis(timestamp * 1000L);
            Push.scheduleLocalNotification(
                    currentActivity.getApplicationContext(),
                    notificationId,
                    label,
                    scheduleAt,
                    message,
                    LocalNotificationPriority.PRIORITY_FROM_VALUE(priority),
                    count,
                    imagePath,
                    extra);
        });

    }

    /**
     * Cancel local notification by label.
     */
    public void cancelLocalNotification(String label) {
        // A null label is logged as an error and nothing is cancelled.
        if (label == null) {
            OmoteLog.e("ローカル通知キャンセルのラベルが不正であるためキャンセルしません");
            return;
        }

        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.cancelLocalNotification(currentActivity.getApplicationContext(), label);
        });
    }

    /**
     * Cancel all local notification.
     */
    public void cancelAllLocalNotification() {
        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.cancelAllLocalNotification(currentActivity.getApplicationContext());
        });
    }

    /**
     * Check if receipt of notification is set.
     *
     * @return True if enabled
     */
    public boolean isNotificationsEnabled() {
        // Runs on the calling thread, while setNotificationsEnabled posts to the UI thread, so a
        // read right after a set can run before the set does.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return Push.isRemoteNotificationEnabled(context);
    }

    /**
     * Set the notification of remote push.
     */
    public void setNotificationsEnabled(boolean isEnable) {
        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.setNotificationsEnabled(currentActivity.getApplicationContext(), isEnable);
        });
    }

    /**
     * Check if exact alarms are available.
     */
    public boolean canScheduleExactAlarms() {
        // Also answered on the calling thread, without posting.
        Activity currentActivity = UnityPlayer.currentActivity;
        Context context = currentActivity.getApplicationContext();
        return Push.canScheduleExactAlarms(context);
    }

    /**
     * Open setting of exact alarms.
     */
    public void openExactAlarmSettings() {
        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.openExactAlarmSettings(currentActivity.getApplicationContext());
        });
    }

    /**
     * Process the intent the application was launched with.
     */
    public void focus() {
        // The same intent handling the initialize methods run, so Unity can request it again after
        // startup.
        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.processIntent(currentActivity.getApplicationContext());
        });
    }

    /**
     * Update the PUSH country.
     */
    public void updateCountry(String countryCode) {
        // A null country code returns without logging.
        if (countryCode == null) {
            return;
        }

        Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.updateCountry(countryCode);
        });
    }

    // <editor-fold desc="PushCallback">

    /**
     * Call a method in Unity.
     */
    @Override
    public void onRegistrationTokenReceived(String token) {
        // Only this callback posts its send to the UI thread; the others send on whatever thread
        // Push calls them from.
        UnityPlayer.currentActivity.runOnUiThread(() ->
                UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_TOKEN_RECEIVED, token)
        );
    }

    /**
     * Call a method in Unity.
     */
    @Override
    public void onLaunchFromRemotePushNotification(PushRemoteDataModel dataModel, JSONObject payload) {
        // The payload argument is not forwarded; only id, message, title and an optional extra are
        // sent.
        Map<String, String> result = new HashMap<>();
        result.put(MAPDATA_ID, dataModel.getNotificationId());
        result.put(MAPDATA_MESSAGE, dataModel.getMessage());
        result.put(MAPDATA_TITLE, dataModel.getTitle());
        // The extra key is absent when there is no extra, so Unity must treat it as optional.
        if (dataModel.getExtra() != null) {
            result.put(MAPDATA_EXTRA, dataModel.getExtra().toString());
        }
        String json = createJson(result);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_LAUNCH_PUSH, json);
    }

    /**
     * Call a method in Unity.
     */
    @Override
    public void onLaunchFromLocalNotification(PushLocalDataModel dataModel) {
        // The pattern 'kk' is the 1–24 hour, so 00:30 is written as 24:30. The string is in local
        // time and carries no zone.
        CharSequence time = DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", dataModel.getScheduledAt());

        Map<String, String> result = new HashMap<>();
        result.put(MAPDATA_SCHEDULE_ID, dataModel.getScheduledId());
        // The label key is filled from getId(), not from a separate label field.
        result.put(MAPDATA_LABEL, dataModel.getId());
        result.put(MAPDATA_SCHEDULED, time.toString());
        result.put(MAPDATA_TITLE, dataModel.getTitle());
        result.put(MAPDATA_MESSAGE, dataModel.getMessage());
        // Null values stay in the HashMap, but Android's JSONObject.put with a null value removes
        // the key, so such fields are missing from the JSON.
        result.put(MAPDATA_IMAGE, dataModel.getImagePath());
        result.put(MAPDATA_EXTRA, dataModel.getExtraString());
        String json = createJson(result);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_LAUNCH_LOCAL, json);
    }

    /**
     * Call a method in Unity.
     */
    @Override
    public void onRemoteNotificationReceivedInForeground(PushRemoteDataModel dataModel) {
        Map<String, String> result = new HashMap<>();
        result.put(MAPDATA_ID, dataModel.getNotificationId());
        result.put(MAPDATA_MESSAGE, dataModel.getMessage());
        result.put(MAPDATA_TITLE, dataModel.getTitle());
        if (dataModel.getExtra() != null) {
            result.put(MAPDATA_EXTRA, dataModel.getExtra().toString());
        }
        String json = createJson(result);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND, json);
    }

    /**
     * Call a method in Unity.
     */
    @Override
    public void onLocalNotificationReceivedInForeground(PushLocalDataModel dataModel) {
        // Built like the launch payload, but without title and image.
        CharSequence time = DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", dataModel.getScheduledAt());

        Map<String, String> result = new HashMap<>();
        result.put(MAPDATA_SCHEDULE_ID, dataModel.getScheduledId());
        result.put(MAPDATA_LABEL, dataModel.getId());
        result.put(MAPDATA_SCHEDULED, time.toString());
        result.put(MAPDATA_MESSAGE, dataModel.getMessage());
        result.put(MAPDATA_EXTRA, dataModel.getExtraString());
        String json = createJson(result);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND, json);
    }

    /**
     * Background receipts are not forwarded to Unity; this and the next override do nothing.
     */
    @Override
    public void onRemoteNotificationReceivedInBackground(PushRemoteDataModel pushRemoteDataModel) {

    }

    @Override
    public void onLocalNotificationReceivedInBackground(PushLocalDataModel pushLocalDataModel) {

    }

    /**
     * Call a method in Unity.
     */
    @Override
    public void onNotificationEnableChanged(Result result) {
        // Sends {"result":"<value>"}, with the numeric result value turned into a string.
        Map<String, String> params = new HashMap<>();
        params.put("result", String.valueOf(result.getResultValue()));
        String json = createJson(params);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED, json);
    }

    @Override
    public void onNotificationCountryChanged(PushCallback.Result result) {
        Map<String, String> params = new HashMap<>();
        params.put("result", String.valueOf(result.getResultValue()));
        String json = createJson(params);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED, json);
    }
    // </editor-fold>

    // Unityへ渡すためにMapをJSON文字列に変換する
    private String createJson(Map<String, String> mapData) {
        // Each value becomes a JSON string in one flat object, such as {"id":"n1","title":"Hi"};
        // key order follows the HashMap and is not fixed.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : mapData.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                OmoteLog.e("Cannot append JSON element: %s = %s", entry.getKey(), entry.getValue());
            }
        }
        return json.toString();
    }
}
