/*
 * Static builders shared by every request type. getUri joins the configured server URL with a
 * per-type path. createV1Headers and createV2Headers start from one common header set and differ
 * only in the identity headers added on top. createBody turns a string map into the JSON payload,
 * and since headers use a HashMap their order is not fixed.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * リクエストの URI、ヘッダー、ボディを組み立てる。値が null のヘッダーは付けない。
 */
final class ApiRequestHelper {
    private ApiRequestHelper() {
    }

    static Uri getUri(String serverUrl, String relativePath) {
        // appendEncodedPath adds the path as already encoded and inserts the slash, so a server
        // URL whose path is /base plus "v2/conversion" gives /base/v2/conversion.
        return Uri.parse(serverUrl).buildUpon().appendEncodedPath(relativePath).build();
    }

    /**
     * 端末の現在の UTC からのずれ (分)
     */
    static int getTimeZoneOffsetMinute() {
        // getOffset uses the current instant, so daylight saving is included. For example, an
        // offset of 32,400,000 ms becomes 540, and any partial minute is truncated toward zero.
        return (int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }

    static Map<String, String> createV1Headers(Context context, ApiConfig config, Date eventDate, String appViewerId,
                                               String uniqueId, String persistentId, int timeZoneOffsetMinute,
                                               PlatformInfoProvider platformInfoProvider) {
        Map<String, String> headers = createCommonHeaders(config, eventDate, uniqueId, persistentId, timeZoneOffsetMinute, platformInfoProvider);
        // Only V1 carries the viewer ID; push passes the ID its pending request resolved.
        putIfNotNull(headers, "X-App-Viewer-Id", appViewerId);
        return headers;
    }

    static Map<String, String> createV2Headers(Context context, ApiConfig config, Date eventDate, String userId,
                                               String deviceId, String uniqueId, String persistentId,
                                               int timeZoneOffsetMinute, PlatformInfoProvider platformInfoProvider) {
        Map<String, String> headers = createCommonHeaders(config, eventDate, uniqueId, persistentId, timeZoneOffsetMinute, platformInfoProvider);
        // Conversion passes null for both, so neither header is sent for it.
        putIfNotNull(headers, "X-User-Id", userId);
        putIfNotNull(headers, "X-Device-Id", deviceId);
        return headers;
    }

    private static Map<String, String> createCommonHeaders(ApiConfig config, Date eventDate, String uniqueId, String persistentId,
                                                           int timeZoneOffsetMinute, PlatformInfoProvider platformInfoProvider) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-App-Id", String.valueOf(config.getAppId()));
        // Sent as epoch seconds with milliseconds dropped: an event at 90,500 ms is sent as "90".
        headers.put("X-Event-Date", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(eventDate.getTime())));
        // The offset comes from the caller rather than being read here, so RequestResponse can
        // supply its own.
        headers.put("X-Timezone-Offset", String.valueOf(timeZoneOffsetMinute));
        putIfNotNull(headers, "X-Unique-Id", uniqueId);
        putIfNotNull(headers, "X-Persistent-Id", persistentId);
        putIfNotNull(headers, "X-Platform", platformInfoProvider.getPlatformName());
        putIfNotNull(headers, "X-Platform-Version", platformInfoProvider.getPlatformVersion());
        return headers;
    }

    private static void putIfNotNull(Map<String, String> headers, String key, String value) {
        // Optional IDs are left out entirely rather than sent as empty values.
        if (value != null) headers.put(key, value);
    }

    /**
     * パラメータに "sandbox" ("1" か "0") を加えた JSON オブジェクトの UTF-8 バイト列
     */
    static byte[] createBody(Map<String, String> params, boolean sandbox) {
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }
            // Written after the params, so a parameter named "sandbox" is replaced by this flag.
            body.put("sandbox", sandbox ? "1" : "0");
        } catch (JSONException e) {
            // On failure the entries put before the exception stay, and a body is still returned
            // rather than null.
            OmoteLog.printStackTrace(e);
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
