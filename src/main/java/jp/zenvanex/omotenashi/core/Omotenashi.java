/*
 * Entry point of the SDK core. Each public send method checks a persisted on/off flag, captures
 * the event time and device identifiers at call time, and builds a pending request of the matching
 * type. It hands the request to ApiClient, either to wait under a token or, for a forced
 * unregister, to send at once. The callbacks report to the CallbackBlock first, then react per
 * type; a successful conversion supplies the appViewerId to ApiClient through notifyConversion.
 * The flag and the install ID share one SharedPreferences file.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.InitConfig;
import jp.zenvanex.omotenashi.NotificationConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK のコア。リクエストを組み立てて {@link ApiClient} に渡し、試行ごとの結果を {@link CallbackBlock} に通知する。
 */
public class Omotenashi {
    private static final String PREFERENCES_NAME = "jp.zenvanex.omotenashi.sdk";
    private static final String KEY_REQUEST_ENABLED = "requestEnabled";
    private static final String REQUEST_TOKEN_CONVERSION = "conversion";
    private static final String REQUEST_TOKEN_UNREGISTER = "unregister";
    private static final String REQUEST_TOKEN_PUSH = "push";

    /**
     * Static and volatile, so one switch covers every instance and OmoteLog on any thread sees
     * changes at once.
     */
    private static volatile boolean debugLogEnabled = false;

    /**
     * 成否だけを返すコールバック
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }

    private final Context context;
    private final PlatformInfoProvider platformInfoProvider;
    private final NotificationConfig notificationConfig;
    private final ApiClient apiClient = new ApiClient();
    /**
     * Volatile so that a block set on one thread is seen by notifyResult running on another.
     */
    private volatile CallbackBlock callbackBlock;

    public Omotenashi(Context context, PlatformInfoProvider platformInfoProvider, NotificationConfig notificationConfig) {
        // Keeping the application context avoids holding a caller's Activity for the life of this
        // object.
        this.context = context.getApplicationContext();
        this.platformInfoProvider = platformInfoProvider;
        this.notificationConfig = notificationConfig;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    public static boolean isDebugLogEnabled() {
        return debugLogEnabled;
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setCallbackBlock(CallbackBlock callbackBlock) {
        this.callbackBlock = callbackBlock;
    }

    public NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    public void initializeApiConfig(Context context, InitConfig initConfig) {
        ApiConfig config = new ApiConfig(initConfig.getAppId(), initConfig.isSandbox(), initConfig.getServerUrl());
        apiClient.notifyInitialization(context.getApplicationContext(), config);
    }

    public boolean isRequestEnabled() {
        // Defaults to true, so requests are sent until setRequestEnabled(false) has been stored.
        return getPreferences(context).getBoolean(KEY_REQUEST_ENABLED, true);
    }

    public void setRequestEnabled(boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_REQUEST_ENABLED, enabled).apply();
    }

    /**
     * @param keyValuesCsv key,value,key,value…
     */
    public void sendConversion(String keyValuesCsv) {
        // Passing null means a disabled conversion is dropped with only a log line.
        if (isRequestDisabled(null)) return;
        ConversionApiPendingRequest request = new ConversionApiPendingRequest(new Date(), parseKeyValues(keyValuesCsv),
                IdentifierUtil.getUniqueId(context), IdentifierUtil.getPersistentId(context), response -> {
                    notifyResult(response);
                    if (response.getResultType() == ApiResultType.SUCCESS) {
                        // Only SUCCESS triggers parsing; no appViewerId is passed on for a failed
                        // or skipped attempt.
                        onConversionSucceeded(response.getResponseBody());
                    }
                }, platformInfoProvider);
        // All conversions share one fixed token, unlike sessions.
        apiClient.enqueuePendingRequest(context, REQUEST_TOKEN_CONVERSION, request);
    }

    public void sendSession(String sessionId, String keyValuesCsv) {
        if (isRequestDisabled(null)) return;
        SessionApiPendingRequest request = new SessionApiPendingRequest(new Date(), sessionId,
                parseKeyValues(keyValuesCsv).get("deviceId"), IdentifierUtil.getUniqueId(context),
                IdentifierUtil.getPersistentId(context), NotificationStatus.fromContext(context),
                this::notifyResult, platformInfoProvider);
        // Every session is an event of its own, so each waits under its own token.
        apiClient.enqueuePendingRequest(context, IdentifierUtil.createApiRequestId(), request);
    }

    /**
     * @param force true なら待たずに今送る。送れない場合はすぐ false を返す。
     *              false なら conversion で appViewerId が分かるまで待つ。
     */
    public void unregister(boolean force, ResultCallback callback) {
        if (isRequestDisabled(callback)) return;
        UnregisterApiPendingRequest request = new UnregisterApiPendingRequest(new Date(), IdentifierUtil.getUniqueId(context),
                IdentifierUtil.getPersistentId(context), response -> {
                    notifyResult(response);
                    // The caller gets false for both FAILURE and SKIPPED.
                    boolean succeeded = response.getResultType() == ApiResultType.SUCCESS;
                    // notifyUninstall runs before the caller's callback.
                    if (succeeded) apiClient.notifyUninstall();
                    callback.onResult(succeeded);
                }, platformInfoProvider);
        if (!force) {
            apiClient.enqueuePendingRequest(context, REQUEST_TOKEN_UNREGISTER, request);
        } else if (!apiClient.send(context, request)) {
            callback.onResult(false);
        }
    }

    /**
     * Push 設定を PUSH リクエストとして送る。conversion で appViewerId が分かるまで待つ。
     */
    public void sendPushSettings(String token, String channelId, boolean enabled, String countryCode, ResultCallback callback) {
        if (isRequestDisabled(callback)) return;
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("token", token);
        settings.put("channel", channelId);
        // Booleans travel as "1" or "0", the same convention as the sandbox field.
        settings.put("enabled", enabled ? "1" : "0");
        settings.put("country", countryCode);
        PushApiPendingRequest request = new PushApiPendingRequest(new Date(), settings, IdentifierUtil.getUniqueId(context),
                IdentifierUtil.getPersistentId(context), response -> {
                    notifyResult(response);
                    callback.onResult(response.getResultType() == ApiResultType.SUCCESS);
                }, platformInfoProvider);
        apiClient.enqueuePendingRequest(context, REQUEST_TOKEN_PUSH, request);
    }

    private boolean isRequestDisabled(ResultCallback callback) {
        if (isRequestEnabled()) return false;
        OmoteLog.i("Request is disabled; nothing is sent.");
        // Callers that pass a callback get false right away instead of waiting on a request that
        // was never made.
        if (callback != null) callback.onResult(false);
        return true;
    }

    private void onConversionSucceeded(String responseBody) {
        // A successful answer with no body leaves appViewerId unknown; only a warning is logged.
        if (responseBody == null) {
            OmoteLog.w("Conversion succeeded without a response body.");
            return;
        }
        try {
            // safeOptString treats a missing key and JSON null alike, so neither reaches
            // notifyConversion. A body that is not a JSON object throws and is logged.
            String appViewerId = SafeJSONUtil.safeOptString(new JSONObject(responseBody), "appViewerId");
            if (appViewerId != null) apiClient.notifyConversion(context, appViewerId);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    private void notifyResult(ApiResponse response) {
        // Read once into a local, so a concurrent setCallbackBlock(null) cannot clear it between
        // the check and the call.
        CallbackBlock block = this.callbackBlock;
        // A fresh RequestResponse is built for each attempt, rebuilding headers and body from the
        // request.
        if (block != null) block.onRequestResult(new RequestResponse(response));
    }

    private static Map<String, String> parseKeyValues(String keyValuesCsv) {
        Map<String, String> keyValues = new LinkedHashMap<>();
        if (keyValuesCsv == null || keyValuesCsv.isEmpty()) return keyValues;
        // The -1 limit keeps trailing empty fields: "a,1,b," splits into four items, giving a="1"
        // and b="".
        String[] items = keyValuesCsv.split(",", -1);
        // Items are taken two at a time, and an unpaired last item is dropped, so "a,1,b" gives
        // only a="1". A repeated key keeps its first position but takes its last value.
        for (int i = 0; i + 1 < items.length; i += 2) {
            keyValues.put(items[i], items[i + 1]);
        }
        return keyValues;
    }
}
