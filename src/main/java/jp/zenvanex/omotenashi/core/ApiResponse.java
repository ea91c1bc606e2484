/*
 * Immutable record of one attempt, created either by withSkipped or by fromResponse. fromResponse
 * derives the result type from the status code alone, and shouldRetry is also decided from the
 * status code, independent of the result type.
 */
package jp.zenvanex.omotenashi.core;

/**
 * 一回の試行の結果。2xx なら SUCCESS、それ以外は FAILURE、送らなかった場合は SKIPPED。
 */
class ApiResponse {
    private final ApiRequest request;
    private final ApiResultType resultType;
    private final int statusCode;
    private final String responseBody;
    private final Exception error;

    private ApiResponse(ApiRequest request, ApiResultType resultType, int statusCode, String responseBody, Exception error) {
        this.request = request;
        this.resultType = resultType;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.error = error;
    }

    static ApiResponse withSkipped(ApiRequest request) {
        return new ApiResponse(request, ApiResultType.SKIPPED, 0, null, null);
    }

    static ApiResponse fromResponse(ApiRequest request, int retryCount, int statusCode, String responseBody, Exception error) {
        // Integer division keeps only the hundreds digit. 204 gives 2 and SUCCESS, 404 gives 4 and
        // FAILURE, and a status of 0 is FAILURE. The error argument does not affect the type.
        ApiResultType resultType = statusCode / 100 == 2 ? ApiResultType.SUCCESS : ApiResultType.FAILURE;
        return new ApiResponse(request, resultType, statusCode, responseBody, error);
    }

    ApiRequest getRequest() {
        return request;
    }

    ApiResultType getResultType() {
        return resultType;
    }

    int getStatusCode() {
        return statusCode;
    }

    String getResponseBody() {
        return responseBody;
    }

    Exception getError() {
        return error;
    }

    /**
     * 通信エラー (ステータス 0) と 5xx は再送してよい
     */
    boolean shouldRetry() {
        // 503 / 100 is 5, so it may be retried; 404 may not.
        return statusCode == ApiExecutor.ResultCallback.STATUS_CODE_NETWORK_ERROR || statusCode / 100 == 5;
    }
}
