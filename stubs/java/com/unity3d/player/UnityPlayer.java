// Stand-in for Unity's player (the engine is not rebuilt here): it holds the current activity and
// logs each message a plug-in sends to a game object, so the plug-in's code runs outside Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
