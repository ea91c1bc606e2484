package jp.zenvanex.omotenashi.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;
import android.os.Process;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import backend.BackendServer;
import jp.co.zenvanex.umamusume_activity.UmamusumeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part for tests and the example: the back-end stand-in on the port the manifest
 * names, the game activity, and the messages that reach Unity.
 */
public class UnityHost {
    public final BackendServer server;
    public final UmamusumeActivity activity;
    public final OmotenashiBase base = new OmotenashiBase();

    public UnityHost() throws IOException {
        server = BackendServer.start(18080);
        activity = Robolectric.buildActivity(UmamusumeActivity.class).setup().get();
    }

    /** As a game's scripts do at launch: initialize, let the main thread run, then start. */
    public void start(int appId) {
        base.initialize();
        idle();
        base.start(appId, false);
    }

    /** Makes this process foreground or background, as AppForegroundDetector reads it. */
    public void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message sent to Unity so far, as "GameObject.Method(message)". */
    public static List<String> messages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The messages sent to {@code method}, once there are {@code count} of them (at most 20 s). */
    public static List<String> await(String method, int count) throws InterruptedException {
        for (int i = 0; ; i++) {
            idle();
            List<String> found = messages().stream().filter(m -> m.contains("." + method + "("))
                    .map(m -> m.substring(m.indexOf('(') + 1, m.length() - 1)).collect(Collectors.toList());
            if (found.size() >= count || i == 200) return found;
            Thread.sleep(100);
        }
    }
}
