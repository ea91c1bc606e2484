/*
 * Sends POST requests over HttpURLConnection on a single background thread, each after a delay in
 * seconds. A Task bundles the headers, URI, body and a ResultCallback. The scheduled job opens the
 * connection, writes the body, reads the response and reports to onFinish. HTTP error statuses
 * arrive with their status code and a null error, while any thrown exception arrives with status 0
 * and that exception.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ApiExecutor {
    private static final int TIMEOUT_CONNECTION_MILLISECONDS = 5000;
    private static final int TIMEOUT_READ_MILLISECONDS = 30000;

    static class Task {
        @NonNull private final Map<String, String> headers;
        @NonNull private final Uri uri;
        @NonNull private final byte[] body;
        @NonNull private final ResultCallback callback;

        Task(@NonNull Map<String, String> headers, @NonNull Uri uri, @NonNull byte[] body, @NonNull ResultCallback callback) {
            this.headers = headers;
            this.uri = uri;
            this.body = body;
            this.callback = callback;
        }
    }

    interface ResultCallback {
        /**
         * 0 is never a real HTTP status, so it can mark attempts that produced no status at all.
         */
        int STATUS_CODE_NETWORK_ERROR = 0;

        void onFinish(int statusCode, @Nullable String responseBody, @Nullable Exception error);
    }

    /**
     * A single thread means tasks run one at a time in delay order, so a slow request holds back
     * the ones due after it.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    @WorkerThread
    void schedule(int delaySecond, @NonNull Task task) {
        this.executorService.schedule(() -> {
            send(task.headers, task.uri, task.body, task.callback);
        }, delaySecond, TimeUnit.SECONDS);
    }

    @WorkerThread
    void send(@NonNull Map<String, String> headers, @NonNull Uri uri, @NonNull byte[] body, @NonNull ResultCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = prepareConnection(new URL(uri.toString()), headers);
            conn.connect();

            try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
                os.write(body);
            }

            int responseCode = conn.getResponseCode();
            // For error statuses of 400 and above, getInputStream throws IOException, so
            // readResponseBody returns null and the error stream's body is used instead.
            String responseBody = readResponseBody(conn);

            // Any 2xx status counts as success. For example, 204 / 100 == 2, while 404 / 100 == 4
            // takes the error path.
            if (responseCode / 100 == 2) {
                callback.onFinish(responseCode, responseBody, null);
            } else {
                String errorBody = readErrorBody(conn);

                callback.onFinish(responseCode, responseBody == null ? errorBody : responseBody, null);
            }
        } catch (Exception e) {
            // Failures to connect, write or read end here with status 0 and the exception. The
            // callback is expected to treat that combination as a network error.
            callback.onFinish(ResultCallback.STATUS_CODE_NETWORK_ERROR, null, e);
        } finally {
            if (conn != null) {
                // The connection is released whether the attempt succeeded or threw.
                conn.disconnect();
            }
        }
    }

    @WorkerThread
    @Nullable
    private static String readResponseBody(@NonNull HttpURLConnection conn) {
        try (InputStream is = conn.getInputStream()) {
            return readStream(is);
        } catch (IOException e) {
            return null;
        }
    }

    @Nullable
    private static String readErrorBody(@NonNull HttpURLConnection conn) {
        try (InputStream is = conn.getErrorStream()) {
            // getErrorStream returns null when the server sent no error data, which gives a null
            // body rather than an exception.
            return (is == null) ? null : readStream(is);
        } catch (IOException e) {
            return null;
        }
    }

    @WorkerThread
    @NonNull
    private static String readStream(@NonNull InputStream stream) throws IOException {
        StringBuilder result = new StringBuilder();

        try (InputStreamReader inputStreamReader = createInputStreamReader(stream)) {
            try (BufferedReader bufferReader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = bufferReader.readLine()) != null) result.append(line);
            }
        } catch (UnsupportedEncodingException ignored) {
            return "";
        }

        return result.toString();
    }

    @NonNull
    private static InputStreamReader createInputStreamReader(@NonNull InputStream stream) {
        // Responses are always decoded as UTF-8, whatever charset the server declares.
        return new InputStreamReader(stream, StandardCharsets.UTF_8);
    }

    @NonNull
    private static HttpURLConnection prepareConnection(@NonNull URL url, @NonNull Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        // Every request is a POST with output enabled for the body, with a 5 s connect timeout and
        // a 30 s read timeout.
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setConnectTimeout(TIMEOUT_CONNECTION_MILLISECONDS);
        conn.setReadTimeout(TIMEOUT_READ_MILLISECONDS);

        for (Map.Entry<String, String> header: headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }

        return conn;
    }
}
