/*
 * Turns plugin events (debug text, and the progress and end of a robot software update or a sound
 * upload) into UnitySendMessage calls on one Unity GameObject, each event calling the Unity method
 * of the same name.
 */
package com.welvora.unityandroidbluetoothlelib;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to Unity. Each call invokes one method of the Unity GameObject below; progress is
 * sent as "sent/total".
 */
public class UnityDataSender {

    /**
     * Every message goes to this GameObject, which is why the tests expect each message to start
     * with "BluetoothLeManager.".
     */
    private static final String GAME_OBJECT = "BluetoothLeManager";

    public static void SendDebugInfo(String info) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "SendDebugInfo", info);
    }

    public static void UnitySendUpdateProgress(int sent, int totalSize) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "UnitySendUpdateProgress", sent + "/" + totalSize);
    }

    /**
     * A finished event carries an empty message, so the tests expect it as
     * "BluetoothLeManager.UnitySendUpdateFinished()".
     */
    public static void UnitySendUpdateFinished() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "UnitySendUpdateFinished", "");
    }

    public static void UnitySendSoundProgress(int sent, int totalSize) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "UnitySendSoundProgress", sent + "/" + totalSize);
    }

    public static void UnitySendSoundUploadFinished() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "UnitySendSoundUploadFinished", "");
    }
}
