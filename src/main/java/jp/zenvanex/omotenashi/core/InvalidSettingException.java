/*
 * Joins key and message with one space, e.g. "A" and "is invalid" give "A is invalid".
 */
package jp.zenvanex.omotenashi.core;

/**
 * AndroidManifest.xml の設定値が不正な場合に投げる
 */
public class InvalidSettingException extends RuntimeException {
    public InvalidSettingException(String key, String message) {
        super(key + " " + message);
    }
}
