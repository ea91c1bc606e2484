/*
 * Listener the host app passes to Push.initialize. Push and PushInternal invoke the token, launch
 * and settings-change methods; the others cover notifications received in foreground or
 * background. Result turns the boolean from sendPushSettings into SUCCESS or FAILURE, with an int
 * form of 1 or 0.
 */
package jp.zenvanex.omotenashi.push;

import org.json.JSONObject;

/**
 * Push 機能の結果を受け取るコールバック
 */
public interface PushCallback {
    void onRegistrationTokenReceived(String token);

    void onLaunchFromRemotePushNotification(PushRemoteDataModel dataModel, JSONObject payload);

    void onLaunchFromLocalNotification(PushLocalDataModel dataModel);

    void onRemoteNotificationReceivedInForeground(PushRemoteDataModel dataModel);

    void onLocalNotificationReceivedInForeground(PushLocalDataModel dataModel);

    void onRemoteNotificationReceivedInBackground(PushRemoteDataModel dataModel);

    void onLocalNotificationReceivedInBackground(PushLocalDataModel dataModel);

    void onNotificationEnableChanged(Result result);

    void onNotificationCountryChanged(Result result);

    enum Result {
        SUCCESS(1),
        FAILURE(0);

        private final int resultValue;

        Result(int resultValue) {
            this.resultValue = resultValue;
        }

        public int getResultValue() {
            return resultValue;
        }
    }
}
