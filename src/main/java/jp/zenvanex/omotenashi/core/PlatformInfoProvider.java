/*
 * Injected into Omotenashi and passed through every pending request to the header builder.
 */
package jp.zenvanex.omotenashi.core;

/**
 * X-Platform / X-Platform-Version ヘッダーに載せる値を返す
 */
public interface PlatformInfoProvider {
    String getPlatformName();

    String getPlatformVersion();
}
