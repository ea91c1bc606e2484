/*
 * Collects the app ID and sandbox flag set on the Builder. When build() runs, it adds the server
 * URL read from the app's manifest meta-data through MetaDataAccessor. The resulting read-only
 * object is what Omotenashi.initializeApiConfig copies into an ApiConfig.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;

/**
 * API の初期化設定。サーバーURLは meta-data OMOTENASHI_API_SERVER_URL から読む。
 */
public class InitConfig {
    private static final String KEY_API_SERVER_URL = "OMOTENASHI_API_SERVER_URL";

    private final int appId;
    private final boolean sandbox;
    private final String serverUrl;

    private InitConfig(int appId, boolean sandbox, String serverUrl) {
        this.appId = appId;
        this.sandbox = sandbox;
        this.serverUrl = serverUrl;
    }

    public int getAppId() {
        return appId;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public static final class Builder {
        private final Context context;
        /**
         * Stays 0 unless setAppId is called. ApiConfig.isInitialized treats 0 as not initialized,
         * so no request would be built.
         */
        private int appId;
        private boolean sandbox;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAppId(int appId) {
            this.appId = appId;
            return this;
        }

        public Builder setSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        public InitConfig build() {
            MetaDataAccessor metaDataAccessor = new MetaDataAccessor(new AppControllerAccessor(context));
            // The URL is read at build time, not in the Builder constructor, and is null when the
            // manifest has no such key.
            return new InitConfig(appId, sandbox, metaDataAccessor.getString(KEY_API_SERVER_URL, null));
        }
    }
}
