/*
 * Robolectric tests of ApiClient against a local JDK HTTP server and a closed port, plus one
 * request that is skipped instead of sent. Each pending request records every ApiResponse its
 * callback gets in a thread-safe list. The retry test polls those lists because retried sends
 * finish later, while the skip test checks right after send returns.
 */
package jp.zenvanex.omotenashi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ApiClient clientFor(int port) {
        ApiClient client = new ApiClient();
        client.notifyInitialization(context, new ApiConfig(1, false, "http://127.0.0.1:" + port + "/"));
        return client;
    }

    /**
     * responses::add records every callback result in arrival order.
     */
    private static ConversionApiPendingRequest conversion(List<ApiResponse> responses) {
        return new ConversionApiPendingRequest(new Date(), Map.of(), "u", "p", responses::add, new PlatformDefaultInfoProvider());
    }

    private static void awaitSize(List<?> list, int size) throws InterruptedException {
        // Polls every 100 ms for at most 200 rounds, about 20 seconds, and returns quietly on
        // timeout, so a following get then fails.
        for (int i = 0; list.size() < size && i < 200; i++) Thread.sleep(100);
    }

    @Test
    public void retriesOnServerErrorAndRefusedConnectionButNotOnClientError() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the first call gets 503; every later one gets 200 with no body, since -1 means
            // zero length.
            exchange.sendResponseHeaders(calls.getAndIncrement() == 0 ? 503 : 200, -1);
            exchange.close();
        });
        server.start();
        int closedPort;
        // Binding port 0 and closing at once gives a port with no listener, so connecting there is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            List<ApiResponse> serverError = new CopyOnWriteArrayList<>();
            List<ApiResponse> refused = new CopyOnWriteArrayList<>();
            // Both clients send at once; each list expects a failed attempt followed by a final
            // result.
            clientFor(server.getAddress().getPort()).enqueuePendingRequest(context, "c", conversion(serverError));
            clientFor(closedPort).enqueuePendingRequest(context, "c", conversion(refused));
            awaitSize(serverError, 2);
            awaitSize(refused, 2);

            // The 503 comes first and the retry reports SUCCESS; the refused connection reports
            // status 0, and its second result is FAILURE.
            assertEquals(503, serverError.get(0).getStatusCode());
            assertEquals(ApiResultType.SUCCESS, serverError.get(1).getResultType());
            assertEquals(0, refused.get(0).getStatusCode());
            assertEquals(ApiResultType.FAILURE, refused.get(1).getResultType());
        } finally {
            server.stop(0);
        }
        ApiRequest request = conversion(new CopyOnWriteArrayList<>()).createRequest(context, new ApiConfig(1, false, "http://x/"), null);
        // A 404 response and the unregister request type are not retried, while a 500 response is.
        assertFalse(ApiResponse.fromResponse(request, 0, 404, "", null).shouldRetry());
        assertFalse(ApiRequestType.UNREGISTER.shouldRetry());
        assertTrue(ApiResponse.fromResponse(request, 0, 500, "", null).shouldRetry());
    }

    @Test
    public void skippedRequestStillReachesTheCallback() {
        List<ApiResponse> responses = new CopyOnWriteArrayList<>();
        UnregisterApiPendingRequest pending = new UnregisterApiPendingRequest(new Date(), "u", "p", responses::add,
                new PlatformDefaultInfoProvider());
        ApiClient client = clientFor(1);
        // send returns true, and the single SKIPPED response is already in the list when it
        // returns.
        assertTrue(client.send(context, (c, config, id) -> new UnregisterApiPendingRequest.UnregisterApiRequest(c, config, "v", pending)));

        assertEquals(1, responses.size());
        assertEquals(ApiResultType.SKIPPED, responses.get(0).getResultType());
    }
}
