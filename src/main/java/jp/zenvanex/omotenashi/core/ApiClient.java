/*
 * Holds API requests keyed by token until they can be built, then sends them through ApiExecutor
 * and retries failures with randomized exponential backoff. A queued request is offered for
 * building again each time the client gets a config (notifyInitialization) or an appViewerId
 * (notifyConversion); one whose createRequest returns null stays queued. The shared state is the
 * pending map, config, appViewerId and the ApiContext that requests read in shouldSkip and replace
 * when they finish. The notify methods, enqueue and the context update change that state under the
 * instance lock, while response callbacks run on the executor's thread.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class ApiClient {
    private static final int MAX_RETRY_COUNT = 5;
    private static final int RETRY_WAIT_BASE_SECONDS = 4;

    /**
     * Supplies the random jitter for the delay before each retry.
     */
    private final Random random = new SecureRandom();

    private final ApiExecutor executor = new ApiExecutor();

    @Nullable
    private String appViewerId;

    @NonNull
    private ApiContext context = new ApiContext();

    /**
     * Keyed by request token, so enqueueing the same token again replaces the earlier request.
     */
    @NonNull
    private final Map<String, ApiPendingRequest> pendingRequests = new HashMap<>();

    /**
     * Until notifyInitialization stores a config, this field holds null, and that null is what
     * enqueue and send pass to createRequest.
     */
    @NonNull
    private ApiConfig config;

    @Nullable
    public String getAppViewerId() {
        return appViewerId;
    }

    /**
     * Every enqueue immediately tries to flush the whole queue with the current config and
     * appViewerId, not just the new request.
     */
    public synchronized void enqueuePendingRequest(@NonNull Context context, @NonNull String requestToken, @NonNull ApiPendingRequest pendingRequest) {
        pendingRequests.put(requestToken, pendingRequest);
        sendPendingRequests(context, this.config, this.appViewerId);
    }

    /**
     * Bypasses the queue. If the request cannot be built yet, it is not kept and the caller gets
     * false.
     */
    public boolean send(@NonNull Context context, @NonNull ApiPendingRequest pendingRequest) {
        ApiRequest request = pendingRequest.createRequest(context, this.config, this.appViewerId);

        if (request == null) return false;
        processRequest(request, 0);

        return true;
    }

    /**
     * 渡された appViewerId を使って未送信のリクエストを送り、以後のリクエストのためにその appViewerId を保持する。
     */
    public synchronized void notifyConversion(@NonNull Context context, @NonNull String appViewerId) {
        if (TextUtils.isEmpty(appViewerId)) OmoteLog.w("Empty appViewerId is set to ApiClient");

        // The context gets the new id before the flush, because a flushed request's shouldSkip
        // reads it; the field is passed in explicitly and stored after.
        this.context = new ApiContext.Editor(this.context).setAppViewerId(appViewerId).build();
        sendPendingRequests(context, this.config, appViewerId);
        this.appViewerId = appViewerId;
    }

    public synchronized void notifyInitialization(@NonNull Context context, @NonNull ApiConfig config) {
        if (!ApiConfig.isInitialized(config)) OmoteLog.w("Invalid AppID (%d) set to ApiClient", config.getAppId());

        // The new config is passed in explicitly and stored only afterwards, so the flush builds
        // pending requests with the new config rather than the old one.
        sendPendingRequests(context, config, this.appViewerId);
        this.config = config;
    }

    /**
     * Drops all queued requests and clears the appViewerId in both the field and the shared
     * context.
     */
    public synchronized void notifyUninstall() {
        pendingRequests.clear();
        this.appViewerId = null;
        this.context = new ApiContext.Editor(this.context).setAppViewerId(null).build();
    }

    private synchronized void sendPendingRequests(@NonNull Context context, @NonNull ApiConfig config, @Nullable String appViewerId) {
        // Tokens are gathered and removed after the loop, because removing from the map while
        // iterating over its entry set would throw ConcurrentModificationException.
        final Set<String> sentRequestTokens = new HashSet<>(pendingRequests.size());

        for (Map.Entry<String, ApiPendingRequest> entry: pendingRequests.entrySet()) {
            final ApiRequest request = entry.getValue().createRequest(context, config, appViewerId);

            if (request == null) continue;

            processRequest(request, 0);
            sentRequestTokens.add(entry.getKey());
        }

        for (String requestToken: sentRequestTokens) {
            pendingRequests.remove(requestToken);
        }
    }

    private void processRequest(@NonNull ApiRequest request, int retryCount) {
        String requestToken = request.getRequestId();
        OmoteLog.d("omotenashi Request [%s] ---> %s", requestToken, getRequestDescription(request, retryCount));

        // A skipped request still gets a response through its callback, but it never reaches the
        // executor or the retry logic.
        if (request.shouldSkip(context)) {
            OmoteLog.d("omotenashi Request Skipped: [%s]", requestToken);
            ApiResponse response = ApiResponse.withSkipped(request);
            request.getCallback().onResponse(response);

            return;
        }

        ApiExecutor.Task task = new ApiExecutor.Task(
            request.getHeaders(ApiRequestHelper.getTimeZoneOffsetMinute()),
            request.getUri(),
            request.getBody(),
            (statusCode, responseBody, error) -> {
                ApiResponse response = ApiResponse.fromResponse(request, retryCount, statusCode, responseBody, error);
                OmoteLog.d("omotenashi Response [%s] <--- %s", requestToken, getResponseDescription(request, response));

                // The callback sees every attempt's response, including ones that will be retried,
                // before the retry decision is made.
                request.getCallback().onResponse(response);

                if (shouldRetry(request, response, retryCount)) {
                    // A retry builds a new task from inside the executor thread's callback, with
                    // the retry count raised by one.
                    processRequest(request, retryCount + 1);
                } else {
                    // The shared context is updated only once a request stops retrying, under the
                    // lock that notifyConversion and notifyUninstall hold.
                    synchronized (this) {
                        context = request.updateContext(new ApiContext.Editor(this.context));
                    }
                }
            }
        );

        int delaySeconds = getDelaySeconds(retryCount, request.getType().allowInitialDelay());
        OmoteLog.d("API Request [%s] runs after %d seconds.", request.getUri().toString(), delaySeconds);
        this.executor.schedule(delaySeconds, task);
    }

    /**
     * Returns a random wait in [0, 4·2^retryCount) seconds. For example, retryCount 0 gives 0–3 s,
     * 1 gives 0–7 s and 5 gives 0–127 s. A first attempt whose type disallows an initial delay
     * runs at once.
     */
    private int getDelaySeconds(int retryCount, boolean allowInitialDelay) {
        if (retryCount < 0) {
            throw new IllegalStateException(String.format("Invalid retryCount: %d", retryCount));
        }

        if (!allowInitialDelay && retryCount == 0) {
            return 0;
        }

        int max = (1 << retryCount) * RETRY_WAIT_BASE_SECONDS;
        return this.random.nextInt(max);
    }

    @NonNull
    private static String getRequestDescription(@NonNull ApiRequest request, int retryCount) {
        StringBuilder builder = new StringBuilder();
        // "POST" is hard-coded to match ApiExecutor, which always sends POST.
        builder.append(String.format("%s %s%n", "POST", request.getUri()));

        for (Map.Entry<String, String> entry: request.getHeaders(ApiRequestHelper.getTimeZoneOffsetMinute()).entrySet()) {
            builder.append(String.format("%s: %s%n", entry.getKey(), entry.getValue()));
        }

        // new String(byte[]) decodes with the platform default charset.
        builder.append(new String(request.getBody()));

        return builder.toString();
    }

    @NonNull
    private static String getResponseDescription(@NonNull ApiRequest request, @NonNull ApiResponse response) {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format("%s %s%n", "POST", request.getUri()));

        if (response.getError() != null) {
            builder.append(response.getError().getLocalizedMessage());
            builder.append(getStackTraceAsString(response.getError()));
        } else {
            builder.append(String.format(Locale.ROOT, "Status: %d", response.getStatusCode()));
            if (!TextUtils.isEmpty(response.getResponseBody())) builder.append(response.getResponseBody());
            else builder.append("(No response body)");
        }

        return builder.toString();
    }

    @SuppressWarnings("resource")
    @NonNull
    private static String getStackTraceAsString(@NonNull Throwable throwable) {
        // StringWriter.close declares IOException, which is why a catch is required; the fallback
        // text is returned only if that exception occurs.
        try (final StringWriter sw = new StringWriter()) {
            try (final PrintWriter pw = new PrintWriter(sw)) {
                throwable.printStackTrace(pw);
                return sw.toString();
            }
        } catch (IOException e) { /* no-op */ }

        return "Cannot open StringWriter";
    }

    /**
     * Retrying stops once retryCount reaches MAX_RETRY_COUNT, so a request is tried at most 6
     * times: retry counts 0 through 5. Both the response and the request type must also allow a
     * retry.
     */
    private static boolean shouldRetry(@NonNull ApiRequest request, @NonNull ApiResponse response, int retryCount) {
        return retryCount < MAX_RETRY_COUNT && response.shouldRetry() && request.getType().shouldRetry();
    }
}
