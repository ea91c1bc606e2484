/*
 * Outcome of one attempt, reported through RequestResponse to the CallbackBlock.
 */
package jp.zenvanex.omotenashi.core;

public enum ApiResultType {
    SUCCESS,
    FAILURE,
    SKIPPED
}
