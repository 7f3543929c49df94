/*
 * Drives the plugin's GPS and sending code the way Unity would and prints what happens. First come
 * the GPS checks and turnGPSOn's answer or the activity it started. Then come a robot software
 * update and a sound upload to Robot, each followed by the bytes and chunks the robot got and the
 * Unity messages sent during that job.
 */
package com.welvora.unityandroidbluetoothlelib;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.unity3d.player.UnityPlayer;
import com.welvora.unityandroidbluetoothlelib.gps.GpsUtils;
import com.welvora.unityandroidbluetoothlelib.soundsending.SendingSoundToRobotManager;
import com.welvora.unityandroidbluetoothlelib.update.DeviceUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The start: plays Unity's part, as its C# would, with Robolectric as the Android host and Robot as
 * the robot. It shows and asserts nothing. Properties: robotSoft (a file in the assets' RobotSoft/),
 * sound (a file path), gps (true or false).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Index of the next Unity log message to print, so each show prints only the messages logged
     * since the previous show.
     */
    private int unityMessagesShown;

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The gps property, which defaults to true, turns the GPS provider on or off before
        // GpsUtils is built.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, Boolean.parseBoolean(System.getProperty("gps", "true")));

        GpsUtils gpsUtils = new GpsUtils(activity);
        System.out.println("gpsTurnedOn: " + gpsUtils.gpsTurnedOn());
        System.out.println("isGooglePlayServicesAvailable: " + gpsUtils.isGooglePlayServicesAvailable(activity));
        gpsUtils.turnGPSOn(isGPSEnable -> System.out.println("turnGPSOn listener: " + isGPSEnable));
        // When turnGPSOn started no activity, this is null, so only a started activity's action is
        // printed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null)
            System.out.println("turnGPSOn started: " + started.getAction());

        BluetoothLeService bluetoothLeService = new BluetoothLeService(activity);
        Robot robot = new Robot(activity);
        robot.connect(bluetoothLeService);

        String robotSoft = System.getProperty("robotSoft", "robot.bin");
        new DeviceUpdateManager(activity, bluetoothLeService, robotSoft, Robot.ADDRESS, Robot.SERVICE_UUID, Robot.CHARACTERISTIC_UUID).startSendingData();
        show("Robot software RobotSoft/" + robotSoft, robot);

        // The default sound is the robot software asset file itself, given by its path.
        String sound = System.getProperty("sound", "src/test/assets/RobotSoft/robot.bin");
        new SendingSoundToRobotManager(activity, bluetoothLeService, sound, Robot.ADDRESS, Robot.SERVICE_UUID, Robot.CHARACTERISTIC_UUID).startSendingData();
        show("Sound " + sound, robot);
    }

    private void show(String job, Robot robot) {
        // Idling delivers the robot's queued write answers, so the job has run before the chunks
        // are counted.
        shadowOf(getMainLooper()).idle();
        int largest = 0;
        for (byte[] chunk : robot.chunks) {
            largest = Math.max(largest, chunk.length);
        }
        System.out.println(job + ": the robot received " + robot.received().length + " bytes in " + robot.chunks.size() + " chunks of at most " + largest + " bytes");
        List<ShadowLog.LogItem> unityMessages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; unityMessagesShown < unityMessages.size(); unityMessagesShown++) {
            System.out.println("  Unity <- " + unityMessages.get(unityMessagesShown).msg);
        }
        // Clearing the chunks makes the next job's counts and received() start from zero.
        robot.chunks.clear();
    }
}
