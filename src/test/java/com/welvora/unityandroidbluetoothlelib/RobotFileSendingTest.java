/*
 * Sends robot software and sound files through BluetoothLeService to Robot, then checks three
 * things: the bytes the robot received, how they were split into chunks, and the Unity messages
 * read back from the log under UnityPlayer.TAG. After starting a sender, each test idles the main
 * looper so that the robot's queued write answers are delivered. The failure cases check that a
 * sender stops after one debug message. They also check that a stopped or failed sender ignores
 * the writes of the next sender, because every write outcome goes to all listeners of the
 * service's one WriteObserver.
 */
package com.welvora.unityandroidbluetoothlelib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.unity3d.player.UnityPlayer;
import com.welvora.unityandroidbluetoothlelib.soundsending.SendingSoundToRobotManager;
import com.welvora.unityandroidbluetoothlelib.update.DeviceUpdateManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RobotFileSendingTest {

    /**
     * A sound of 3 chunks gives one progress message at 3/3 and then the finished message; no
     * progress message comes for chunks 1 and 2.
     */
    private static final List<String> SOUND_OF_3_CHUNKS_SENT = Arrays.asList(
            "BluetoothLeManager.UnitySendSoundProgress(3/3)",
            "BluetoothLeManager.UnitySendSoundUploadFinished()");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so each test gets its own service and its own
     * Robot, whose constructor hooks the GATT connection of Robot.ADDRESS.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final BluetoothLeService bluetoothLeService = new BluetoothLeService(context);
    private final Robot robot = new Robot(context);

    @Before
    public void connectRobot() {
        // Brings the connection up and idles the looper, so writeData can find the robot's service
        // and characteristic.
        robot.connect(bluetoothLeService);
    }

    @Test
    public void robotSoftwareFromAssetsReachesRobotInChunks() throws Exception {
        // The bare name is looked up under the assets' RobotSoft/ folder, and the received bytes
        // are compared with that file.
        new DeviceUpdateManager(context, bluetoothLeService, "robot.bin", Robot.ADDRESS, Robot.SERVICE_UUID, Robot.CHARACTERISTIC_UUID).startSendingData();
        shadowOf(getMainLooper()).idle();

        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/RobotSoft/robot.bin")), robot.received());
        assertEquals(7, robot.chunks.size());
        assertEquals(15, robot.chunks.get(6).length);
        // For 7 chunks, progress is reported only at 2/7 and 7/7, followed by the finished
        // message.
        assertEquals(Arrays.asList(
                "BluetoothLeManager.UnitySendUpdateProgress(2/7)",
                "BluetoothLeManager.UnitySendUpdateProgress(7/7)",
                "BluetoothLeManager.UnitySendUpdateFinished()"), unityMessages());
    }

    @Test
    public void soundFileReachesRobotInChunks() throws Exception {
        byte[] sound = new byte[45];
        // Bytes 20 to 39 are set to 7, so the content is not all zeros and a misplaced chunk can
        // show up in the compare; 45 bytes make 3 chunks.
        Arrays.fill(sound, 20, 40, (byte) 7);
        sendSound(soundFile(sound));

        assertArrayEquals(sound, robot.received());
        assertEquals(3, robot.chunks.size());
        assertEquals(SOUND_OF_3_CHUNKS_SENT, unityMessages());
    }

    @Test
    public void failedWriteStopsSendingWithDebugInfo() throws Exception {
        // The robot records the first chunk and answers GATT_FAILURE, so the sender stops after
        // one chunk with progress 0 of 3.
        robot.refuseWrites = true;
        sendSound(soundFile(new byte[60]));

        assertEquals(1, robot.chunks.size());
        assertOneDebugInfo("Sending bytes failed, stopping sending. Progress: 0 / 3");

        // The stopped sender stays stopped while the next one sends
        robot.refuseWrites = false;
        // Clears the first sender's messages so that unityMessages holds only the second sender's.
        ShadowLog.reset();
        sendSound(soundFile(new byte[45]));
        // The 4 chunks are the refused one plus the second file's 3.
        assertEquals(4, robot.chunks.size());
        assertEquals(SOUND_OF_3_CHUNKS_SENT, unityMessages());
    }

    @Test
    public void writeToUnconnectedAddressStopsSendingWithDebugInfo() throws Exception {
        // This address has no connection, so writeData reports false to the listeners at once and
        // nothing reaches the robot.
        new SendingSoundToRobotManager(context, bluetoothLeService, soundFile(new byte[60]), "0C:61:CF:00:99:99", Robot.SERVICE_UUID, Robot.CHARACTERISTIC_UUID).startSendingData();
        shadowOf(getMainLooper()).idle();

        assertEquals(0, robot.chunks.size());
        assertOneDebugInfo("Sending bytes failed, stopping sending. Progress: 0 / 3");
    }

    @Test
    public void unreadableFileSendsDebugInfo() throws Exception {
        // The path points into an empty temporary folder, so the file does not exist and the debug
        // message names it.
        sendSound(new File(folder.getRoot(), "missing.wav").getPath());
        assertOneDebugInfo("missing.wav");

        ShadowLog.reset();
        new DeviceUpdateManager(context, bluetoothLeService, "missing.bin", Robot.ADDRESS, Robot.SERVICE_UUID, Robot.CHARACTERISTIC_UUID).startSendingData();
        // The message shows the RobotSoft/ prefix, and it is checked right after the call, without
        // idling.
        assertOneDebugInfo("RobotSoft/missing.bin");

        // Neither failed sender reacts to the writes of the next one
        ShadowLog.reset();
        sendSound(soundFile(new byte[45]));
        // Only the 3 new chunks reached the robot.
        assertEquals(3, robot.chunks.size());
        assertEquals(SOUND_OF_3_CHUNKS_SENT, unityMessages());
    }

    @Test
    public void emptyFileFinishesAtOnce() throws Exception {
        // An empty file sends no chunk and no progress, only the finished message.
        sendSound(soundFile(new byte[0]));

        assertEquals(0, robot.chunks.size());
        assertEquals(Arrays.asList("BluetoothLeManager.UnitySendSoundUploadFinished()"), unityMessages());
    }

    private String soundFile(byte[] bytes) throws Exception {
        // Writes the bytes to a new file in the temporary folder and returns its path, since both
        // managers take a path.
        return Files.write(folder.newFile().toPath(), bytes).toString();
    }

    private void sendSound(String path) {
        new SendingSoundToRobotManager(context, bluetoothLeService, path, Robot.ADDRESS, Robot.SERVICE_UUID, Robot.CHARACTERISTIC_UUID).startSendingData();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Requires exactly one Unity message: a SendDebugInfo call that contains part. The whole list,
     * or the message, is used as the failure text.
     */
    private static void assertOneDebugInfo(String part) {
        List<String> messages = unityMessages();
        assertEquals(messages.toString(), 1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("BluetoothLeManager.SendDebugInfo(") && messages.get(0).contains(part));
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Each UnitySendMessage call is logged as "GameObject.method(message)", so the list holds
        // the messages in the order sent since the last ShadowLog.reset.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
