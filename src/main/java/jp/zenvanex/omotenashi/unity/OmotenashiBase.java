/*
 * Holds one Omotenashi core for calls coming from Unity and passes calls to it. initialize()
 * creates the core on the main thread. start() hands it an app id and sandbox flag through an
 * InitConfig. Every other method checks that the core exists and logs a warning when it doesn't.
 * Results go back to Unity through UnitySendMessage, to the game object named by the static
 * sendGameObjectName, which defaults to "OmotePlugin". OmotenashiPush gets the core through
 * getCore(), so this object must be initialized before push setup runs.
 */
package jp.zenvanex.omotenashi.unity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import jp.zenvanex.omotenashi.InitConfig;
import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.core.PlatformDefaultInfoProvider;

/**
 * Unityから使用する際に呼び出す、Omotenashiのインスタンスのラッパー。
 * Omotenashiのコア機能としてinitialize関数、start関数を仲介する。
 */
public class OmotenashiBase {
    /**
     * OmotenashiCallback and OmotenashiPush read this on every send, so a new name applies to all
     * later messages.
     */
    public static String getGameObjectName() {
        return sendGameObjectName;
    }

    public static void setGameObjectName(String gameObjectName) {
        OmotenashiBase.sendGameObjectName = gameObjectName;
    }

    /**
     * Static, so it is shared by all instances.
     */
    private static String sendGameObjectName = "OmotePlugin";

    /**
     * Null until the task posted by initialize() runs, and null again after tearDown().
     */
    private Omotenashi omotenashi;

    public synchronized void initialize() {
        // The application context, not the activity, is what the core and the configs receive.
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (omotenashi != null) {
            return;
        }
        // Built on the calling thread and captured by the posted task below.
        NotificationConfig notificationConfig = new NotificationConfig.Builder(context).build();
        // Creation is deferred to the main thread, so omotenashi can still be null when
        // initialize() returns; a start() made at once then only logs a warning.
        new Handler(Looper.getMainLooper()).post(() -> {
            // A second initialize() made before this runs posts again; only the first creates a core.
            synchronized (this) {
                if (omotenashi != null) return;
                omotenashi = new Omotenashi(
                        context, new PlatformDefaultInfoProvider(), notificationConfig);
                omotenashi.setCallbackBlock(new OmotenashiCallback());
            }
        });
    }

    /**
     * Works only after the posted creation in initialize() has run.
     */
    public synchronized void start(int appId, boolean sandbox) {
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }
        InitConfig initConfig = new InitConfig
                .Builder(context)
                .setAppId(appId)
                .setSandbox(sandbox)
                .build();
        omotenashi.initializeApiConfig(context, initConfig);
    }

    public void tearDown() {
        // Drops the reference only; later calls log warnings until initialize() creates a new
        // core.
        omotenashi = null;
    }

    public void sendConversion(String keyValuesCsv) {
        // A null CSV is dropped without the warning the other paths log.
        if (keyValuesCsv == null) {
            return;
        }

        // The field is read inside the task, so the check reflects state when the task runs, not
        // when this method was called.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Copied to a local so a tearDown() on another thread cannot null it between the check
            // and the call.
            Omotenashi core = omotenashi;
            if (core == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }
            core.sendConversion(keyValuesCsv);
        });
    }

    public void sendSession(String sessionId, String keyValuesCsv) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Omotenashi core = omotenashi;
            if (core == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }
            core.sendSession(sessionId, keyValuesCsv);
        });
    }

    /**
     * With no core this returns false, the same answer as "disabled".
     */
    public boolean isRequestEnabled() {
        Omotenashi core = omotenashi;
        if (core == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return false;
        }
        return core.isRequestEnabled();
    }

    public void setRequestEnabled(boolean isEnabled) {
        Omotenashi core = omotenashi;
        if (core == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }
        core.setRequestEnabled(isEnabled);
    }

    /**
     * The flag is set through a static Omotenashi method, but only once an instance exists.
     */
    public void setDebugLogEnabled(boolean isEnabled) {
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }
        Omotenashi.setDebugLogEnabled(isEnabled);
    }

    public void unregister(String callBackFunctionName, boolean force) {
        // Without a method name there is nowhere to report the outcome, so nothing is sent to
        // Unity.
        if (TextUtils.isEmpty(callBackFunctionName)) {
            OmoteLog.w("unregister function name is not set.");
            return;
        }
        Omotenashi core = omotenashi;
        if (core == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            // 仲介時点で失敗
            UnityPlayer.UnitySendMessage(getGameObjectName(), callBackFunctionName, "Fail");
            return;
        }
        // The core's boolean result becomes "Success" or "Fail", sent to the named method.
        core.unregister(force, (result) -> {
            UnityPlayer.UnitySendMessage(getGameObjectName(), callBackFunctionName, result ? "Success" : "Fail");
        });
    }

    Omotenashi getCore() {
        return omotenashi;
    }

    boolean isInitialized() { return omotenashi != null; }
}
