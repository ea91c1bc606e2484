/*
 * Immutable holder of the three values every request needs; request classes check it with
 * isInitialized before building anything.
 */
package jp.zenvanex.omotenashi.core;

import android.text.TextUtils;

/**
 * API の送信に使う設定値 (AppID, sandbox, サーバーURL)
 */
class ApiConfig {
    private final int appId;
    private final boolean sandbox;
    private final String serverUrl;

    ApiConfig(int appId, boolean sandbox, String serverUrl) {
        this.appId = appId;
        this.sandbox = sandbox;
        this.serverUrl = serverUrl;
    }

    int getAppId() {
        return appId;
    }

    boolean isSandbox() {
        return sandbox;
    }

    String getServerUrl() {
        return serverUrl;
    }

    /**
     * null, AppID 0 以下, サーバーURL未設定のいずれかなら未初期化
     */
    static boolean isInitialized(ApiConfig config) {
        // TextUtils.isEmpty rejects both null and "", so appId 5 with an empty URL still counts as
        // uninitialized.
        return config != null && config.appId > 0 && !TextUtils.isEmpty(config.serverUrl);
    }
}
