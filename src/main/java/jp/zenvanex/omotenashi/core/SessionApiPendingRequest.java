/*
 * Captures the data for a session report when it is constructed, and later turns it into a request
 * object that the request pipeline reads. createRequest checks the config and returns null if it
 * is not initialized. Otherwise it wraps this object in the nested request. That request reads the
 * pending request's final fields directly whenever headers and body are built. The appViewerId
 * argument is not used here, so a session request can be built before any viewer ID exists.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Session APIリクエスト用クラス
 */
class SessionApiPendingRequest implements ApiPendingRequest {

    /**
     * Generated once per pending request, so every request built from it by createRequest reports
     * the same ID through getRequestId.
     */
    private final String requestId = IdentifierUtil.createApiRequestId();

    private final Date eventDate;
    private final String userId;
    private final String deviceId;
    private final String uniqueId;
    private final String persistentId;
    private final NotificationStatus notificationStatus;
    private final ApiRequestCallback callback;
    private final PlatformInfoProvider platformInfoProvider;

    SessionApiPendingRequest(Date eventDate, String userId, String deviceId, String uniqueId, String persistentId,
                             NotificationStatus notificationStatus, ApiRequestCallback callback,
                             PlatformInfoProvider platformInfoProvider) {
        this.eventDate = eventDate;
        this.userId = userId;
        this.deviceId = deviceId;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.notificationStatus = notificationStatus;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @Override
    public ApiRequest createRequest(Context applicationContext, ApiConfig config, String appViewerId) {
        // Only the config is checked. When config is null the warning logs app ID 0, so the log
        // call itself does not dereference null.
        if (!ApiConfig.isInitialized(config)) {
            OmoteLog.w("Insufficient parameters are provided for Session API request: appID=%d",
                    config == null ? 0 : config.getAppId());
            // Returning null tells the caller that no request could be built from the current
            // config.
            return null;
        }
        return new SessionApiRequest(applicationContext, config, this);
    }

    static class SessionApiRequest implements ApiRequest {

        private static final String URI_RELATIVE_PATH = "v2/session";

        private final Context context;
        private final ApiConfig config;
        private final SessionApiPendingRequest pendingRequest;

        SessionApiRequest(Context context, ApiConfig config, SessionApiPendingRequest pendingRequest) {
            this.context = context;
            this.config = config;
            this.pendingRequest = pendingRequest;
        }

        @Override
        public String getRequestId() {
            return pendingRequest.requestId;
        }

        @Override
        public ApiRequestType getType() {
            return ApiRequestType.SESSION;
        }

        @Override
        public ApiRequestCallback getCallback() {
            return pendingRequest.callback;
        }

        @Override
        public Uri getUri() {
            // The endpoint is the configured server URL joined with the v2/session relative path.
            return ApiRequestHelper.getUri(config.getServerUrl(), URI_RELATIVE_PATH);
        }

        @Override
        public Map<String, String> getHeaders(int timeZoneOffsetMinute) {
            // Session uses the V2 headers, which carry the user and device IDs that the unregister
            // request does not send. The time-zone offset comes from the caller on each call.
            return ApiRequestHelper.createV2Headers(context, config, pendingRequest.eventDate, pendingRequest.userId,
                    pendingRequest.deviceId, pendingRequest.uniqueId, pendingRequest.persistentId,
                    timeZoneOffsetMinute,pendingRequest.platformInfoProvider);
        }

        @Override
        public byte[] getBody() {
            Map<String, String> bodyParam = new HashMap<>();
            // The body holds one key: the notification status's raw value as a decimal string. A
            // null notificationStatus would throw a NullPointerException here.
            bodyParam.put("notificationStatus", String.valueOf(pendingRequest.notificationStatus.getRawValue()));
            return ApiRequestHelper.createBody(bodyParam, config.isSandbox());
        }

        @Override
        public ApiContext updateContext(ApiContext.Editor editor) {
            // Adds no edits of its own before building, so a session request records nothing new
            // in the context.
            return editor.build();
        }

        @Override
        public boolean shouldSkip(ApiContext lastContext) {
            // Session requests are never skipped, whatever the last context holds.
            return false;
        }
    }
}
