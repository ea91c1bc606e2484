/*
 * Set through Omotenashi.setCallbackBlock; conversion, session, unregister and push results all
 * reach it.
 */
package jp.zenvanex.omotenashi.core;

/**
 * 全リクエストの試行ごとの結果を受け取る
 */
public interface CallbackBlock {
    void onRequestResult(RequestResponse response);
}
