/*
 * Drives OmotenashiBase the way a game's Unity scripts would, through UnityHost against an
 * in-process BackendServer on port 18080, and checks both what the server records and the JSON
 * results sent back to Unity. setUp makes a new UnityHost for each test, which binds the fixed
 * port, so tearDown must stop that server before the next test binds it again. tearDown also
 * resets the debug-log flag and the game object name, which are set through static calls and would
 * otherwise carry into later tests. Results arrive asynchronously, so tests poll with
 * UnityHost.await and run the main looper with UnityHost.idle.
 */
package jp.zenvanex.omotenashi.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import backend.BackendServer;
import jp.zenvanex.omotenashi.core.Omotenashi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiBaseTest {
    /**
     * Unity callback that carries each request's outcome as JSON.
     */
    private static final String RESULT = "CallbackOnRequestResult";
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
    }

    @After
    public void tearDown() {
        host.server.stop();
        Omotenashi.setDebugLogEnabled(false);
        OmotenashiBase.setGameObjectName("OmotePlugin");
    }

    /**
     * Looks a key up in one of the result's arrays of key/value objects, such as header or body,
     * and returns the first match, or null when the key is absent.
     */
    private static String value(JSONArray pairs, String key) throws Exception {
        for (int i = 0; i < pairs.length(); i++) {
            if (pairs.getJSONObject(i).getString("key").equals(key)) return pairs.getJSONObject(i).getString("value");
        }
        return null;
    }

    @Test
    public void initializeThenStartSendsWithTheAppId() throws Exception {
        host.base.initialize();
        // initialize does not create the core at once; it exists only after the main looper has
        // run, so start must wait for an idle.
        assertNull(host.base.getCore());
        UnityHost.idle();
        assertNotNull(host.base.getCore());
        host.base.start(77, false);

        host.base.sendConversion("userId,u1");
        JSONObject result = new JSONObject(UnityHost.await(RESULT, 1).get(0));
        // The result echoes the request headers, so the app id given to start can be read back
        // from X-App-Id.
        assertEquals("77", value(result.getJSONArray("header"), "X-App-Id"));
    }

    @Test
    public void conversionReachesTheServerAndUnity() throws Exception {
        host.start(5);
        host.base.sendConversion("userId,u1,level,3");

        JSONObject result = new JSONObject(UnityHost.await(RESULT, 1).get(0));
        // Type "0" marks a conversion (a session gives "1" below), and result "1" goes with the
        // 200 status.
        assertEquals("0", result.getString("type"));
        assertEquals("1", result.getString("result"));
        assertEquals("200", result.getString("statusCode"));
        assertEquals("http://127.0.0.1:18080/v2/conversion", result.getString("endpoint"));
        // sendConversion takes one comma-separated list of alternating keys and values, so
        // "userId,u1,level,3" becomes userId=u1 and level=3; the body also gains a sandbox field
        // of "0" that the caller did not pass.
        assertEquals("u1", value(result.getJSONArray("body"), "userId"));
        assertEquals("3", value(result.getJSONArray("body"), "level"));
        assertEquals("0", value(result.getJSONArray("body"), "sandbox"));
        // The first conversion makes the server create one app viewer.
        assertEquals(1, host.server.getViewerCount());
    }

    @Test
    public void sessionCarriesItsHeaders() throws Exception {
        host.start(5);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched before the request is built and put back after its result
        // arrives, so the offset header reflects Tokyo: +9 hours is 9 × 60 = 540 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // The first argument becomes the X-User-Id header, and the deviceId pair from the list
        // becomes X-Device-Id.
        host.base.sendSession("s-42", "deviceId,d9");

        JSONObject result = new JSONObject(UnityHost.await(RESULT, 1).get(0));
        assertEquals("1", result.getString("type"));
        assertEquals("1", result.getString("result"));
        TimeZone.setDefault(zone);
        JSONArray header = result.getJSONArray("header");
        assertEquals("540", value(header, "X-Timezone-Offset"));
        assertEquals("s-42", value(header, "X-User-Id"));
        assertEquals("d9", value(header, "X-Device-Id"));
        assertEquals("Android", value(header, "X-Platform"));
        assertNotNull(value(header, "X-Unique-Id"));
        // The server's record joins the X-App-Id and X-User-Id headers with the body fields;
        // notificationStatus "1" and sandbox "0" come from the plug-in, not from this call.
        assertEquals(List.of(Map.of("X-App-Id", "5", "X-User-Id", "s-42", "notificationStatus", "1", "sandbox", "0")),
                host.server.getSessions());
    }

    @Test
    public void unregisterWaitsForConversionOrFailsWhenForced() throws Exception {
        host.start(5);
        host.base.unregister("OnForced", true);
        // No conversion has run yet, so there is no app viewer, and a forced unregister reports
        // Fail.
        assertEquals(List.of("Fail"), UnityHost.await("OnForced", 1));

        host.base.unregister("OnUnregistered", false);
        Thread.sleep(300);
        // With count 0, await returns after a single idle, so this reads what has arrived so far:
        // nothing, because a non-forced unregister waits.
        assertEquals(0, UnityHost.await("OnUnregistered", 0).size());
        host.base.sendConversion("userId,u1");
        // Once a conversion gives the plug-in an app viewer, the pending unregister goes out,
        // reports Success, and the server drops the viewer again.
        assertEquals(List.of("Success"), UnityHost.await("OnUnregistered", 1));
        assertEquals(0, host.server.getViewerCount());
    }

    @Test
    public void unregisterOfAViewerTheServerDoesNotKnowFails() throws Exception {
        host.start(5);
        host.base.sendConversion("userId,u1");
        UnityHost.await(RESULT, 1);
        host.server.stop();
        // The new server on the same port starts with no viewers while the plug-in still holds the
        // id from the first conversion, so the unregister gets a 404 and Unity sees Fail.
        BackendServer fresh = BackendServer.start(18080);
        try {
            host.base.unregister("OnUnregistered", true);
            assertEquals(List.of("Fail"), UnityHost.await("OnUnregistered", 1));
        } finally {
            fresh.stop();
        }
    }

    @Test
    public void requestEnabledIsKeptAndStopsSending() throws Exception {
        host.start(5);
        host.base.setRequestEnabled(false);
        host.base.sendConversion("userId,u1");
        host.base.unregister("OnUnregistered", false);
        // With requests disabled, the conversion is not sent and the unregister reports Fail
        // instead of waiting as it did in the test above.
        assertEquals(List.of("Fail"), UnityHost.await("OnUnregistered", 1));

        OmotenashiBase other = new OmotenashiBase();
        other.initialize();
        UnityHost.idle();
        // A separate instance initialized afterwards also reports false, so the setting outlives
        // the instance that set it.
        assertFalse(other.isRequestEnabled());
        assertEquals(0, host.server.getViewerCount());

        host.base.setRequestEnabled(true);
        // After requests are enabled again, a conversion reaches the server normally.
        host.base.sendConversion("userId,u1");
        UnityHost.await(RESULT, 1);
        assertEquals(1, host.server.getViewerCount());
    }

    private static int debugLines() {
        // Counts debug-level entries under the "Omotenashi" tag in the log that Robolectric
        // captures.
        return (int) ShadowLog.getLogsForTag("Omotenashi").stream().filter(l -> l.type == Log.DEBUG).count();
    }

    @Test
    public void debugLogAndGameObjectName() throws Exception {
        host.start(5);
        host.base.setDebugLogEnabled(true);
        OmotenashiBase.setGameObjectName("Other");
        host.base.sendConversion("userId,u1");
        UnityHost.await(RESULT, 1);
        // Each Unity message is logged as "GameObject.Method(message)", so the new name shows up
        // as its prefix.
        assertTrue(UnityHost.messages().get(0).startsWith("Other.CallbackOnRequestResult("));
        int debugLines = debugLines();
        assertTrue(debugLines > 0);

        host.base.setDebugLogEnabled(false);
        host.base.sendConversion("userId,u2");
        UnityHost.await(RESULT, 2);
        // With debug logging off, the second conversion adds no debug lines, so the count stays as
        // it was.
        assertEquals(debugLines, debugLines());
    }

    @Test
    public void requestQueuedBeforeStartGoesOutAfterIt() throws Exception {
        host.base.initialize();
        UnityHost.idle();
        host.base.sendConversion("userId,u1");
        UnityHost.idle();
        // A conversion sent after initialize but before start is held back: nothing reaches the
        // server.
        assertEquals(0, host.server.getViewerCount());

        host.base.start(5, false);
        // start releases the held conversion with no new call from the test.
        UnityHost.await(RESULT, 1);
        assertEquals(1, host.server.getViewerCount());
    }
}
