/*
 * Snapshot of one attempt given to the CallbackBlock. Type, result and status come from the
 * ApiResponse, while endpoint, headers and body are rebuilt from the request itself. The body
 * bytes are parsed back from JSON into a flat string map.
 */
package jp.zenvanex.omotenashi.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * {@link CallbackBlock} に渡す、一回の試行の結果と送ったリクエストの内容
 */
public class RequestResponse {
    private final ApiRequestType requestType;
    private final ApiResultType resultType;
    private final Map<String, String> headers;
    private final Map<String, String> body = new HashMap<>();
    private final String endpoint;
    private final int responseCode;

    RequestResponse(ApiResponse response) {
        ApiRequest request = response.getRequest();
        this.requestType = request.getType();
        this.resultType = response.getResultType();
        // Headers are regenerated with the device offset at construction time rather than taken
        // from the response.
        this.headers = request.getHeaders(ApiRequestHelper.getTimeZoneOffsetMinute());
        this.endpoint = request.getUri().toString();
        this.responseCode = response.getStatusCode();
        try {
            JSONObject json = new JSONObject(new String(request.getBody(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns every value into a string, so all fields, including sandbox,
                // appear as text.
                body.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            // If parsing fails, the body map stays empty or partly filled, and construction still
            // succeeds.
            OmoteLog.printStackTrace(e);
        }
    }

    public ApiRequestType getRequestType() {
        return requestType;
    }

    public ApiResultType getResultType() {
        return resultType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getBody() {
        return body;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
