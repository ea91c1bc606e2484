/*
 * Process-wide singleton holding the state a settings upload needs (token, channel, country) with
 * the callback and core set by initialize, all guarded by its own monitor. Scheduled local
 * notifications live in a separate preferences file as JSON strings keyed by scheduled id; the
 * static methods read, add and remove those entries and share the class lock, so each one runs
 * alone.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push の状態 (コールバック、コア、トークン、チャンネル、国) と予約中のローカル通知の保存先
 */
class PushInternal {
    private static final PushInternal INSTANCE = new PushInternal();
    private static final String LOCAL_NOTIFICATION_PREFERENCES_NAME = "jp.zenvanex.omotenashi.push.local";

    /**
     * Application context from Push.initialize, used here to read the remote-enabled flag.
     */
    private Context context;
    private PushCallback callback;
    private Omotenashi core;
    private String token;
    private String channelId;
    private String countryCode;

    static PushInternal getInstance() {
        return INSTANCE;
    }

    synchronized void initialize(Context context, PushCallback callback, Omotenashi core) {
        this.context = context;
        this.callback = callback;
        this.core = core;
    }

    synchronized PushCallback getCallback() {
        return callback;
    }

    synchronized Omotenashi getCore() {
        return core;
    }

    synchronized void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    synchronized void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * トークンを保持して通知し、Push 設定としてサーバーに送る
     */
    void registerTokenToOmotenashi(String token) {
        PushCallback callback;
        // Token and callback are captured under the lock, and the callback is then invoked without
        // holding it.
        synchronized (this) {
            this.token = token;
            callback = this.callback;
        }
        if (callback != null) callback.onRegistrationTokenReceived(token);
        // Every new token triggers a full settings upload; its result is only logged.
        sendPushSettings(result -> OmoteLog.d("Push token registration result: %b", result));
    }

    /**
     * トークン、チャンネル、受信可否、国をサーバーに送る。コアがなければすぐ false を返す。
     */
    synchronized void sendPushSettings(Omotenashi.ResultCallback resultCallback) {
        // Before initialize there is no core, so the caller gets false without a request.
        if (core == null) {
            OmoteLog.w("Push is not initialized.");
            resultCallback.onResult(false);
            return;
        }
        // Holding the lock across the call makes token, channel and country one consistent
        // snapshot.
        core.sendPushSettings(token, channelId, Push.isRemoteNotificationEnabled(context), countryCode, resultCallback);
    }

    private static SharedPreferences getLocalPreferences(Context context) {
        return context.getSharedPreferences(LOCAL_NOTIFICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static synchronized List<PushLocalDataModel> getLocalNotifications(Context context) {
        List<PushLocalDataModel> models = new ArrayList<>();
        // Every stored value is cast to String; entries that fail to parse are logged and skipped,
        // so the list can be shorter than the file.
        for (Object json : getLocalPreferences(context).getAll().values()) {
            try {
                models.add(PushLocalDataModel.fromJson(new JSONObject((String) json)));
            } catch (JSONException e) {
                OmoteLog.printStackTrace(e);
            }
        }
        return models;
    }

    static synchronized void saveLocalNotification(Context context, PushLocalDataModel model) {
        // Keyed by scheduled id, so saving a model with the same id again overwrites its entry.
        getLocalPreferences(context).edit().putString(model.getScheduledId(), model.toJson().toString()).apply();
    }

    static synchronized void removeLocalNotification(Context context, String scheduledId) {
        getLocalPreferences(context).edit().remove(scheduledId).apply();
    }

    /**
     * 通知した予約 (action の末尾が scheduledId) を保存先から消す
     */
    static void completeLocalNotification(Context context, String action) {
        // Example: ACTION_LOCAL_PREFIX + ".abc" removes "abc"; UUID ids contain no dots, so the
        // text after the last dot is the whole id.
        removeLocalNotification(context, action.substring(action.lastIndexOf('.') + 1));
    }

    /**
     * 時刻の過ぎた予約と、model と同じラベル・同じ時刻の予約を消す
     */
    static void removePassedAndSameNotification(Context context, PushLocalDataModel model) {
        long now = System.currentTimeMillis();
        long at = model.getScheduledAt().getTimeInMillis();
        for (PushLocalDataModel stored : getLocalNotifications(context)) {
            long storedAt = stored.getScheduledAt().getTimeInMillis();
            // Example: with now at 1000, an entry at 900 is removed whatever its label, and an
            // entry at 1500 only if model is also at 1500 with the same label, which includes
            // model's own entry.
            if (storedAt < now || (storedAt == at && model.getId().equals(stored.getId()))) {
                removeLocalNotification(context, stored.getScheduledId());
            }
        }
    }
}
