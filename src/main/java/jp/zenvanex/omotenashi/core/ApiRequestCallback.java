/*
 * The implementations in Omotenashi forward each response to the CallbackBlock before any
 * type-specific follow-up.
 */
package jp.zenvanex.omotenashi.core;

/**
 * 試行ごとのレスポンスを受け取る
 */
interface ApiRequestCallback {
    void onResponse(ApiResponse response);
}
