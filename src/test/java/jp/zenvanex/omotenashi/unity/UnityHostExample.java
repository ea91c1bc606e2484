package jp.zenvanex.omotenashi.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: does what a game's Unity scripts do with the plug-in, against the back-end stand-in,
 * and prints every message that reaches Unity. Plain "mvn test" skips it; run it with
 * "mvn -B -ntp test -Dtest=UnityHostExample".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private int printed;

    private void print() {
        List<String> messages = UnityHost.messages();
        for (; printed < messages.size(); printed++) System.out.println("UnitySendMessage " + messages.get(printed));
    }

    @Test
    public void run() throws Exception {
        UnityHost host = new UnityHost();
        try {
            host.start(1001);
            host.base.sendConversion("userId,player-1,level,3");
            UnityHost.await("CallbackOnRequestResult", 1);
            print();
            host.base.sendSession("session-1", "deviceId,device-1");
            UnityHost.await("CallbackOnRequestResult", 2);
            print();

            OmotenashiPush push = new OmotenashiPush(host.base);
            push.initialize("example-api-key", "example-project", "1:1001:android:example", "1001");
            push.startPush("news");
            UnityHost.await("CallbackOnTokenReceived", 1);
            UnityHost.await("CallbackOnRequestResult", 3);
            print();

            // In the background, a local notification three seconds ahead: once the clock passes
            // it, the alarm's broadcast reaches the receiver, which posts the notification.
            host.setForeground(false);
            push.scheduleLocalNotification("42", "daily", System.currentTimeMillis() / 1000 + 3, "Your stamina is full", 1, 1, null, "{}");
            Thread.sleep(3500);
            AlarmManager alarmManager = host.activity.getSystemService(AlarmManager.class);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) alarm.operation.send();
            }
            UnityHost.idle();
            Notification shown = shadowOf(host.activity.getSystemService(NotificationManager.class)).getNotification(42);
            System.out.println("Notification 42 posted: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));

            host.base.unregister("OnUnregistered", false);
            UnityHost.await("OnUnregistered", 1);
            print();
        } finally {
            host.server.stop();
        }
    }
}
