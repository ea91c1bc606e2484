/*
 * Captures the data for an unregister call and builds a request from it only when an initialized
 * config and a non-empty app viewer ID are both available. The viewer ID passed to createRequest
 * is stored in the nested request and sent in the V1 headers. The remaining header fields come
 * from the pending request. Before sending, shouldSkip drops the request if the latest context no
 * longer holds a viewer ID.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Unregisterリクエスト用クラス
 */
class UnregisterApiPendingRequest implements ApiPendingRequest {

    /**
     * One ID per pending request, shared by each request built from it.
     */
    private final String requestId = IdentifierUtil.createApiRequestId();

    private final Date eventDate;
    private final String uniqueId;
    private final String persistentId;
    private final ApiRequestCallback callback;
    private final PlatformInfoProvider platformInfoProvider;

    public UnregisterApiPendingRequest(Date eventDate, String uniqueId, String persistentId,
                                       ApiRequestCallback callback, PlatformInfoProvider platformInfoProvider) {
        this.eventDate = eventDate;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @Override
    public ApiRequest createRequest(Context applicationContext, ApiConfig config, String appViewerId) {
        // Unlike the session request, unregister needs a viewer ID. TextUtils.isEmpty is true for
        // both null and "", so both cases return null after logging.
        if (!ApiConfig.isInitialized(config) || TextUtils.isEmpty(appViewerId)) {
            OmoteLog.w("Insufficient parameters are provided for Unregister API request: appID=%d, appViewerID=%s",
                    config == null ? 0 : config.getAppId(), appViewerId);
            return null;
        }
        return new UnregisterApiRequest(applicationContext, config, appViewerId, this);
    }

    static class UnregisterApiRequest implements ApiRequest {

        private static final String URI_RELATIVE_PATH = "v1/Unregister";

        private final Context context;
        private final ApiConfig config;
        /**
         * Comes from the createRequest argument, not from the pending request, so it holds the
         * value current when the request was built.
         */
        private final String appViewerId;
        private final UnregisterApiPendingRequest pendingRequest;

        UnregisterApiRequest(Context context, ApiConfig config, String appViewerId,
                             UnregisterApiPendingRequest pendingRequest) {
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
            return ApiRequestType.UNREGISTER;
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
            // V1 headers take the app viewer ID where the session request's V2 headers take the
            // user and device IDs.
            return ApiRequestHelper.createV1Headers(context, config, pendingRequest.eventDate, appViewerId,
                    pendingRequest.uniqueId, pendingRequest.persistentId, timeZoneOffsetMinute,pendingRequest.platformInfoProvider);
        }

        @Override
        public byte[] getBody() {
            // The body is built from an empty map, so only the config's sandbox flag can change
            // it.
            return ApiRequestHelper.createBody(Collections.emptyMap(), config.isSandbox());
        }

        /**
         * lastContext is read without a null check, so callers must pass a non-null context.
         */
        @Override
        public boolean shouldSkip(ApiContext lastContext) {
            // appViewerIdが消えていたら無視
            return TextUtils.isEmpty(lastContext.getAppViewerId());
        }

        @Override
        public ApiContext updateContext(ApiContext.Editor editor) {
            // No context edits are made before building.
            return editor.build();
        }
    }
}
