/*
 * Reports whether this process is currently in the foreground by finding it in ActivityManager's
 * running process list.
 */
package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

class AppForegroundDetector {
    /**
     * このプロセスの重要度が FOREGROUND なら true
     */
    static boolean isAppForeground(Context context) {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        // A null manager or a null process list counts as background.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        // Also false when this process is not in the list.
        return false;
    }
}
