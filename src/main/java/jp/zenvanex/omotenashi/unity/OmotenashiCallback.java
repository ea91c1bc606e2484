/*
 * Converts each RequestResponse from the core into a JSON object and sends it as a string to the
 * Unity method CallbackOnRequestResult. The message goes to the game object named in
 * OmotenashiBase. Every field is a string: the request type's ordinal, a mapped result code,
 * headers and body as arrays of key/value objects, the endpoint, the status code and an empty
 * reason.
 */
package jp.zenvanex.omotenashi.unity;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import jp.zenvanex.omotenashi.core.ApiResultType;
import jp.zenvanex.omotenashi.core.CallbackBlock;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.RequestResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OmotenashiCallback implements CallbackBlock {
    private static final String CALLBACK_METHOD_REQUEST_RESULT = "CallbackOnRequestResult";

    public OmotenashiCallback() {
    }

    @Override
    public void onRequestResult(RequestResponse response) {
        JSONObject result = new JSONObject();
        try {
            // The enum ordinal is sent, so reordering the request type constants changes the
            // numbers Unity receives.
            result.put("type", String.valueOf(response.getRequestType().ordinal()));
            result.put("result", convertToUnityResult(response.getResultType()));
            result.put("header", mapToKeyValueJsonArray(response.getHeaders()));
            result.put("body", mapToKeyValueJsonArray(response.getBody()));
            result.put("endpoint", response.getEndpoint());
            result.put("statusCode", String.valueOf(response.getResponseCode()));
            result.put("reason", "");
        } catch (JSONException e) {
            OmoteLog.e("Cannot append JSON element: %s", e.toString());
        }
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_REQUEST_RESULT, result.toString());
    }

    private static String convertToUnityResult(ApiResultType result) {
        // SUCCESS maps to "1", FAILURE to "0", SKIPPED to "-2", and any other constant to "-1".
        switch (result) {
            case SUCCESS:
                return "1";
            case SKIPPED:
                return "-2";
            case FAILURE:
                return "0";
            default:
                return "-1";
        }
    }

    /**
     * A map {"a":"1"} becomes [{"key":"a","value":"1"}]. Element order follows the map's iteration
     * order.
     */
    private JSONArray mapToKeyValueJsonArray(Map<String, String> map) {
        JSONArray results = new JSONArray();
        map.forEach((key, value) -> {
            JSONObject entry = new JSONObject();
            try {
                entry.put("key", key);
                entry.put("value", value);
            } catch (JSONException e) {
                OmoteLog.e("Cannot append JSON element: %s = %s", key, value);
            }

            // Appended even if a put failed, so an entry can lack a key or value.
            results.put(entry);
        });
        return results;
    }
}
