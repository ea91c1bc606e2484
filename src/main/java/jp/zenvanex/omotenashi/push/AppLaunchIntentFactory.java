/*
 * Builds the extras bundle for an intent opened from a notification, keyed by "action" plus either
 * "envelop" holding a local model's JSON or "payload" and an optional "extra" holding remote data;
 * Push.processIntent reads these same keys back.
 */
package jp.zenvanex.omotenashi.push;

import android.os.Bundle;

/**
 * 通知から起動する Intent に載せる extra を作る
 */
class AppLaunchIntentFactory {
    static Bundle createBundleExtra(String action, PushLocalDataModel localModel) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("envelop", localModel.toJson().toString());
        return bundle;
    }

    static Bundle createBundleExtra(PushRemoteDataModel remoteModel) {
        Bundle bundle = new Bundle();
        bundle.putString("action", NotificationType.ACTION_REMOTE);
        bundle.putString("payload", remoteModel.getJsonData().toString());
        if (remoteModel.getExtra() != null) {
            bundle.putString("extra", remoteModel.getExtra().toString());
        }
        return bundle;
    }
}
