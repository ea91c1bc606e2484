/*
 * Captures a conversion's event time, key-value parameters and device identifiers when
 * Omotenashi.sendConversion runs. Once the API config is usable, it turns them into a sendable
 * ConversionApiRequest. Unlike push, it needs no appViewerId, so it can go first, and its
 * successful response is where Omotenashi obtains that ID. The inner request keeps a reference to
 * its pending request and reads the captured fields from it on every header or body call.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;

import java.util.Date;
import java.util.Map;

/**
 * Conversion APIリクエスト用クラス。成功すると appViewerId が返る。
 */
class ConversionApiPendingRequest implements ApiPendingRequest {

    /**
     * Made once per pending request, so every ApiRequest created from it reports the same ID.
     */
    private final String requestId = IdentifierUtil.createApiRequestId();

    private final Date eventDate;
    private final Map<String, String> keyValues;
    private final String uniqueId;
    private final String persistentId;
    private final ApiRequestCallback callback;
    private final PlatformInfoProvider platformInfoProvider;

    ConversionApiPendingRequest(Date eventDate, Map<String, String> keyValues, String uniqueId, String persistentId,
                                ApiRequestCallback callback, PlatformInfoProvider platformInfoProvider) {
        this.eventDate = eventDate;
        this.keyValues = keyValues;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @Override
    public ApiRequest createRequest(Context applicationContext, ApiConfig config, String appViewerId) {
        // The appViewerId argument is ignored; only the config decides readiness, and null is
        // returned when it is not usable.
        if (!ApiConfig.isInitialized(config)) {
            OmoteLog.w("Insufficient parameters are provided for Conversion API request: appID=%d",
                    config == null ? 0 : config.getAppId());
            return null;
        }
        return new ConversionApiRequest(applicationContext, config, this);
    }

    static class ConversionApiRequest implements ApiRequest {

        private static final String URI_RELATIVE_PATH = "v2/conversion";

        private final Context context;
        private final ApiConfig config;
        private final ConversionApiPendingRequest pendingRequest;

        ConversionApiRequest(Context context, ApiConfig config, ConversionApiPendingRequest pendingRequest) {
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
            return ApiRequestType.CONVERSION;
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
            // The V2 headers get null user and device IDs, so only the common headers are sent.
            return ApiRequestHelper.createV2Headers(context, config, pendingRequest.eventDate, null, null,
                    pendingRequest.uniqueId, pendingRequest.persistentId, timeZoneOffsetMinute,
                    pendingRequest.platformInfoProvider);
        }

        @Override
        public byte[] getBody() {
            // The sandbox flag comes from the config held when this request was created, not from
            // the pending request.
            return ApiRequestHelper.createBody(pendingRequest.keyValues, config.isSandbox());
        }

        @Override
        public ApiContext updateContext(ApiContext.Editor editor) {
            // The appViewerId from the answer reaches the context through ApiClient.notifyConversion.
            return editor.build();
        }

        @Override
        public boolean shouldSkip(ApiContext lastContext) {
            // Never skipped, whatever the last context holds.
            return false;
        }
    }
}
