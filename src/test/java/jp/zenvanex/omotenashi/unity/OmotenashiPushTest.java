/*
 * Tests OmotenashiPush, the push and local-notification side of the plug-in, against an in-process
 * BackendServer and Robolectric's shadows of the alarm, notification and activity managers. setUp
 * starts the host with app id 5, initializes push through the default Firebase setup, and marks
 * the process as background, so notifications are posted unless a test switches to foreground,
 * where they go to Unity instead. Remote pushes are fed straight into
 * PushRemoteListenerService.onMessageReceived, and local ones fire when the test sends the
 * scheduled alarm's PendingIntent. Each check then reads the posted Notification, the intent
 * behind it, the server's push settings or the Unity messages.
 */
package jp.zenvanex.omotenashi.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import jp.co.zenvanex.umamusume_activity.UmamusumeActivity;
import jp.zenvanex.omotenashi.push.AppLauncherActivity;
import jp.zenvanex.omotenashi.push.PushRemoteListenerService;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiPushTest {
    private UnityHost host;
    private OmotenashiPush push;
    private ShadowAlarmManager alarms;
    /**
     * Shadow used to read posted notifications by id and to count them; manager gives channels and
     * cancelAll.
     */
    private ShadowNotificationManager notifications;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        host.start(5);
        push = new OmotenashiPush(host.base);
        push.initializeByDefaultFirebase();
        host.setForeground(false);
        alarms = shadowOf(host.activity.getSystemService(AlarmManager.class));
        manager = host.activity.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Sends a conversion and waits for its result, so the plug-in holds an app viewer id; the
     * server stores push settings only for a known viewer.
     */
    private void convert() throws Exception {
        host.base.sendConversion("userId,u1");
        UnityHost.await("CallbackOnRequestResult", 1);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /**
     * Builds the data Bundle of a remote message: a message JSON with notification_id 7 and title
     * "News", an optional v2 block and a fixed extra. It delivers the message straight to a newly
     * created service, then idles the looper so work posted to the main thread runs; 7 is the id
     * the posted notification is later looked up by.
     */
    private void remote(String message, String v2) {
        Bundle data = new Bundle();
        data.putString("message", "{\"id\":\"m1\",\"notification_id\":\"7\",\"message\":\"" + message + "\",\"title\":\"News\"}");
        if (v2 != null) data.putString("v2", v2);
        data.putString("extra", "{\"page\":\"shop\"}");
        Robolectric.buildService(PushRemoteListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        UnityHost.idle();
    }

    @Test
    public void tokenReachesUnityAndTheServerWithTheChannel() throws Exception {
        new OmotenashiPush(host.base).initialize("key", "project", "1:app", "123");
        push.startPush("news");
        String token = UnityHost.await("CallbackOnTokenReceived", 1).get(0);
        // startPush hands a non-empty token to Unity.
        assertFalse(token.isEmpty());
        // The server has no push settings yet, because no conversion has created an app viewer to
        // attach them to.
        assertTrue(host.server.getPushSettings().isEmpty());

        convert();
        // The second result is awaited so the push settings upload that waited for the conversion
        // has finished before the server is read.
        UnityHost.await("CallbackOnRequestResult", 2);
        Map<String, String> settings = host.server.getPushSettings().values().iterator().next();
        assertEquals(token, settings.get("token"));
        assertEquals("news", settings.get("channel"));
        assertEquals("1", settings.get("enabled"));
        // Starting push also creates the notification channel "default".
        assertNotNull(manager.getNotificationChannel("default"));

        // A renewed token from the service is passed on to Unity as a second
        // CallbackOnTokenReceived.
        Robolectric.buildService(PushRemoteListenerService.class).create().get().onNewToken("renewed");
        assertEquals("renewed", UnityHost.await("CallbackOnTokenReceived", 2).get(1));
    }

    @Test
    public void localNotificationsAreScheduledFiredAndCancelled() throws Exception {
        // Schedule times are epoch seconds, so milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        push.scheduleLocalNotification("42", "daily", now + 60, "Hello", 0, 1, null, "{\"k\":1}");
        push.scheduleLocalNotification("43", "weekly", now + 120, "Bye", 1, 1, null, "x");
        push.scheduleLocalNotification("44", null, now + 120, "Nope", 0, 1, null, "x");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Three calls but two alarms: the call with a null label schedules nothing.
        assertEquals(2, scheduled.size());
        // The order of getScheduledAlarms is not relied on; sorting by trigger time puts the +60 s
        // alarm (id 42) first and the +120 s one (id 43) second.
        scheduled.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));

        scheduled.get(0).operation.send();
        UnityHost.idle();
        // In the background the alarm posts a notification whose id is the first argument, "42".
        Notification posted = notifications.getNotification(42);
        assertEquals("Hello", text(posted, Notification.EXTRA_TEXT));
        // No title is passed, so the posted title is "Omotenashi Host".
        assertEquals("Omotenashi Host", text(posted, Notification.EXTRA_TITLE));
        Intent launch = shadowOf(posted.contentIntent).getSavedIntent();
        // A tap goes through AppLauncherActivity, which the launch test below shows forwarding to
        // the game activity.
        assertEquals(AppLauncherActivity.class.getName(), launch.getComponent().getClassName());

        host.setForeground(true);
        scheduled.get(1).operation.send();
        UnityHost.idle();
        JSONObject received = new JSONObject(UnityHost.await("CallbackOnReceivedLocalNotificationInForeground", 1).get(0));
        assertEquals("weekly", received.getString("label"));
        assertEquals("Bye", received.getString("message"));
        // In the foreground the alarm is handed to Unity with its label and message and nothing is
        // posted, so the only notification is still 42.
        assertEquals(1, notifications.size());

        push.scheduleLocalNotification("45", "daily", now + 60, "Again", 0, 1, null, "x");
        push.scheduleLocalNotification("46", "weekly", now + 60, "Again", 0, 1, null, "x");
        // The alarms are cancelled through AlarmManager alone, leaving the plug-in's own record of
        // them in place.
        alarms.getScheduledAlarms().forEach(a -> host.activity.getSystemService(AlarmManager.class).cancel(a.operation));
        push.rescheduleLocalNotification();
        // rescheduleLocalNotification rebuilds the alarms from that record, giving two again.
        assertEquals(2, alarms.getScheduledAlarms().size());
        push.cancelLocalNotification("daily");
        // cancelLocalNotification takes a label and removes only the alarm with that label.
        assertEquals(1, alarms.getScheduledAlarms().size());
        push.cancelAllLocalNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        push.rescheduleLocalNotification();
        // After cancelAllLocalNotification a reschedule brings nothing back, so the record was
        // cleared as well as the alarms.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void remoteMessagesAreShownOrHandedToUnity() throws Exception {
        // Loopback server on a free port (port 0) that serves the app's own notification icon as
        // the banner image.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_icon.png"));
        images.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            remote("Sale", null);
            Notification text = notifications.getNotification(7);
            // Without a v2 block the message text is posted in big-text style, with the title
            // taken from the message JSON.
            assertEquals("Sale", text(text, Notification.EXTRA_BIG_TEXT));
            assertEquals("News", text(text, Notification.EXTRA_TITLE));
            // Clearing lets the next check wait for the count to go from zero to one.
            manager.cancelAll();

            remote("Sale", "{\"large_image_url\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/banner.png\"}");
            // The image notification appears only after the download, so the test idles and sleeps
            // up to 100 × 50 ms = 5 s until it is posted.
            for (int i = 0; i < 100 && notifications.size() == 0; i++) {
                Thread.sleep(50);
                UnityHost.idle();
            }
            // With a large image URL the notification uses the big-picture template.
            assertEquals(Notification.BigPictureStyle.class.getName(),
                    notifications.getNotification(7).extras.getString(Notification.EXTRA_TEMPLATE));
        } finally {
            images.stop(0);
        }
        manager.cancelAll();

        remote("", null);
        // An empty message text posts no notification.
        assertEquals(0, notifications.size());

        host.setForeground(true);
        remote("Live", null);
        JSONObject received = new JSONObject(UnityHost.await("CallbackOnReceivedPushNotificationInForeground", 1).get(0));
        assertEquals("Live", received.getString("message"));
        // In the foreground the remote message goes to Unity with its extra kept as the raw JSON
        // string, and nothing is posted.
        assertEquals("{\"page\":\"shop\"}", received.getString("extra"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void launchFromANotificationIsReportedOnce() throws Exception {
        // Posts remote notification 7 and local notification 42, whose content intents are opened
        // below.
        remote("Sale", null);
        push.scheduleLocalNotification("42", "daily", System.currentTimeMillis() / 1000 + 60, "Hello", 0, 1, null, "{}");
        alarms.getScheduledAlarms().get(0).operation.send();
        UnityHost.idle();

        // Each pair gives a notification id and the Unity callback that launching from it should
        // produce.
        String[][] launches = {{"7", "CallbackOnLaunchFromPushNotification"}, {"42", "CallbackOnLaunchFromLocalNotification"}};
        for (String[] launch : launches) {
            Intent intent = shadowOf(notifications.getNotification(Integer.parseInt(launch[0])).contentIntent).getSavedIntent();
            AppLauncherActivity launcher = Robolectric.buildActivity(AppLauncherActivity.class, intent).setup().get();
            Intent started = shadowOf(launcher).getNextStartedActivity();
            // AppLauncherActivity starts the game activity and finishes itself.
            assertEquals(UmamusumeActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(launcher.isFinishing());

            push.focus();
            push.focus();
            // Two focus calls give one callback, so a launch is reported only once.
            assertEquals(1, UnityHost.await(launch[1], 1).size());
        }
        assertEquals("Sale", new JSONObject(UnityHost.await("CallbackOnLaunchFromPushNotification", 1).get(0)).getString("message"));
        // The launch payloads carry the remote message text and the local notification's label.
        assertEquals("daily", new JSONObject(UnityHost.await("CallbackOnLaunchFromLocalNotification", 1).get(0)).getString("label"));
    }

    @Test
    public void notificationsEnabledAndCountryAreSent() throws Exception {
        convert();
        push.setNotificationsEnabled(false);
        assertFalse(push.isNotificationsEnabled());
        // Turning notifications off updates the local flag and uploads the change; result "1"
        // reports success.
        assertEquals("{\"result\":\"1\"}", UnityHost.await("CallbackOnNotificationEnableChanged", 1).get(0));
        push.updateCountry("JP");
        assertEquals("{\"result\":\"1\"}", UnityHost.await("CallbackOnNotificationCountryChanged", 1).get(0));
        Map<String, String> settings = host.server.getPushSettings().values().iterator().next();
        assertEquals("0", settings.get("enabled"));
        // The server keeps enabled and country in the same push settings entry for this viewer.
        assertEquals("JP", settings.get("country"));

        host.server.stop();
        BackendServer fresh = BackendServer.start(18080);
        try {
            push.setNotificationsEnabled(true);
            // The new server knows no app viewer, so the upload is refused and Unity gets result
            // "0".
            assertEquals("{\"result\":\"0\"}", UnityHost.await("CallbackOnNotificationEnableChanged", 2).get(1));
        } finally {
            fresh.stop();
        }
    }

    @Test
    public void authorizationPermissionAndExactAlarms() {
        assertTrue(OmotenashiPush.isNotificationAuthorized());
        notifications.setNotificationsEnabled(false);
        // Authorization follows NotificationManager's enabled state.
        assertFalse(OmotenashiPush.isNotificationAuthorized());

        OmotenashiPush.requestPermission();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(push.canScheduleExactAlarms());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // canScheduleExactAlarms follows AlarmManager's answer.
        assertFalse(push.canScheduleExactAlarms());

        push.openExactAlarmSettings();
        // The settings screen is read from the application's shadow, not the activity's, and opens
        // with a package URI for this app.
        Intent settings = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:jp.zenvanex.omotenashi", settings.getDataString());
    }
}
