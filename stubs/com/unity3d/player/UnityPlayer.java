/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which only the Unity engine ships and which
 * can't be had here. It holds the two members this plugin uses. UnitySendMessage writes what Unity
 * would receive to the Android log under the tag "Unity", so that a run or a test can read it.
 * It is left out of the plugin jar: in an app, Unity's own class is used.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
