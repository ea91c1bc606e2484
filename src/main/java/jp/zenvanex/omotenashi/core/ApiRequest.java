/*
 * Contract for a fully resolved request: where to send it, its headers and body, whom to call
 * back, and how it reads and advances the shared ApiContext.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import java.util.Map;

/**
 * 送信できる状態になったリクエスト
 */
interface ApiRequest {
    String getRequestId();

    ApiRequestType getType();

    ApiRequestCallback getCallback();

    Uri getUri();

    Map<String, String> getHeaders(int timeZoneOffsetMinute);

    byte[] getBody();

    boolean shouldSkip(ApiContext lastContext);

    ApiContext updateContext(ApiContext.Editor editor);
}
