package jp.zenvanex.omotenashi.core;

import android.content.Context;

/**
 * 送信に必要な値がそろうまで待つリクエスト。そろっていなければ createRequest は null を返す。
 */
interface ApiPendingRequest {
    ApiRequest createRequest(Context applicationContext, ApiConfig config, String appViewerId);
}
