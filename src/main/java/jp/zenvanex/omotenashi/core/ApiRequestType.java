/*
 * Kinds of request; shouldRetry admits only CONVERSION and SESSION, and allowInitialDelay only
 * SESSION.
 */
package jp.zenvanex.omotenashi.core;

/**
 * 並び順が Unity に渡す番号になる
 */
public enum ApiRequestType {
    CONVERSION,
    SESSION,
    UNREGISTER,
    PUSH;

    boolean shouldRetry() {
        return this == CONVERSION || this == SESSION;
    }

    boolean allowInitialDelay() {
        return this == SESSION;
    }
}
