/*
 * Captures push settings, the event time and device IDs when Omotenashi.sendPushSettings runs. It
 * becomes a PushApiRequest only once both a usable config and a non-empty appViewerId are
 * available. That appViewerId is fixed into the built request and sent as the V1 X-App-Viewer-Id
 * header, while the settings map becomes the JSON body. Like the conversion request, the inner
 * class reads the captured fields from its pending request each time.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;
import java.util.Map;

/**
 * Push設定 (トークン、チャンネル、受信可否、国) の送信用クラス。appViewerId が分かるまで送れない。
 */
class PushApiPendingRequest implements ApiPendingRequest {

    /**
     * One ID per pending request, shared by any request built from it.
     */
    private final String requestId = IdentifierUtil.createApiRequestId();

    private final Date eventDate;
    private final Map<String, String> settings;
    private final String uniqueId;
    private final String persistentId;
    private final ApiRequestCallback callback;
    private final PlatformInfoProvider platformInfoProvider;

    PushApiPendingRequest(Date eventDate, Map<String, String> settings, String uniqueId, String persistentId,
                          ApiRequestCallback callback, PlatformInfoProvider platformInfoProvider) {
        this.eventDate = eventDate;
        this.settings = settings;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @Override
    public ApiRequest createRequest(Context applicationContext, ApiConfig config, String appViewerId) {
        // TextUtils.isEmpty rejects null and "", so until some appViewerId is known this returns
        // null.
        if (!ApiConfig.isInitialized(config) || TextUtils.isEmpty(appViewerId)) {
            OmoteLog.w("Insufficient parameters are provided for Push API request: appID=%d, appViewerID=%s",
                    config == null ? 0 : config.getAppId(), appViewerId);
            return null;
        }
        // The ID is captured here, so a later change of appViewerId does not alter this request.
        return new PushApiRequest(applicationContext, config, appViewerId, this);
    }

    static class PushApiRequest implements ApiRequest {

        private static final String URI_RELATIVE_PATH = "v1/push";

        private final Context context;
        private final ApiConfig config;
        private final String appViewerId;
        private final PushApiPendingRequest pendingRequest;

        PushApiRequest(Context context, ApiConfig config, String appViewerId, PushApiPendingRequest pendingRequest) {
            this.context = context;
            this.config = config;
            this.appViewerId = appViewerId;
            this.pendingRequest = pendingRequest;
        }

        @Override
        public String getRequestId() {
            return pendingRequest.requestId;
        }

        @Override
        public ApiRequestType getType() {
            return ApiRequestType.PUSH;
        }

        @Override
        public ApiRequestCallback getCallback() {
            return pendingRequest.callback;
        }

        @Override
        public Uri getUri() {
            return ApiRequestHelper.getUri(config.getServerUrl(), URI_RELATIVE_PATH);
        }

        @Override
        public Map<String, String> getHeaders(int timeZoneOffsetMinute) {
            // The V1 headers add X-App-Viewer-Id from this request's own appViewerId.
            return ApiRequestHelper.createV1Headers(context, config, pendingRequest.eventDate, appViewerId,
                    pendingRequest.uniqueId, pendingRequest.persistentId, timeZoneOffsetMinute, pendingRequest.platformInfoProvider);
        }

        @Override
        public byte[] getBody() {
            // The body holds the four settings plus "sandbox", and enabled is already "1" or "0".
            return ApiRequestHelper.createBody(pendingRequest.settings, config.isSandbox());
        }

        @Override
        public boolean shouldSkip(ApiContext lastContext) {
            // Never skipped, whatever the last context holds.
            return false;
        }

        @Override
        public ApiContext updateContext(ApiContext.Editor editor) {
            // Returns the context unchanged, since an Editor with no setter calls builds a copy.
            return editor.build();
        }
    }
}
