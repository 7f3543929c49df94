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
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RobotFileSendingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application context;
    private BluetoothLeService bluetoothLeService;
    private Robot robot;

    @Before
    public void connectRobot() {
        context = RuntimeEnvironment.getApplication();
        bluetoothLeService = new BluetoothLeService(context);
        robot = new Robot(context);
        robot.connect(bluetoothLeService);
    }

    @Test
    public void robotSoftwareFromAssetsReachesRobotInChunks() throws Exception {
        byte[] software;
        try (InputStream is = context.getAssets().open("RobotSoft/robot.bin")) {
            software = readAll(is);
        }

        new DeviceUpdateManager(context, bluetoothLeService, "robot.bin", Robot.ADDRESS, Robot.SERVICE_UUID, Robot.CHARACTERISTIC_UUID).startSendingData();
        shadowOf(getMainLooper()).idle();

        assertArrayEquals(software, robot.received());
        assertEquals(7, robot.chunks.size());
        assertEquals(15, robot.chunks.get(6).length);
        assertEquals(Arrays.asList(
                "BluetoothLeManager.UnitySendUpdateProgress(2/7)",
                "BluetoothLeManager.UnitySendUpdateProgress(7/7)",
                "BluetoothLeManager.UnitySendUpdateFinished()"), unityMessages());
    }

    @Test
    public void soundFileReachesRobotInChunks() throws Exception {
        byte[] sound = new byte[45];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) (i * 7);
        }
        File file = folder.newFile("sound.wav");
        Files.write(file.toPath(), sound);

        sendSound(file.getPath());

        assertArrayEquals(sound, robot.received());
        assertEquals(Arrays.asList(20, 20, 5), chunkSizes());
        assertEquals(Arrays.asList(
                "BluetoothLeManager.UnitySendSoundProgress(3/3)",
                "BluetoothLeManager.UnitySendSoundUploadFinished()"), unityMessages());
    }

    @Test
    public void failedWriteStopsSendingWithDebugInfo() throws Exception {
        File file = folder.newFile("sound.wav");
        Files.write(file.toPath(), new byte[60]);
        robot.refuseWrites = true;

        sendSound(file.getPath());

        assertEquals(1, robot.chunks.size());
        assertEquals(1, unityMessages().size());
        assertTrue(unityMessages().get(0), unityMessages().get(0).startsWith("BluetoothLeManager.SendDebugInfo("));
        assertTrue(unityMessages().get(0), unityMessages().get(0).contains("Progress: 0 / 3"));
    }

    @Test
    public void writeWithoutConnectionStopsSendingWithDebugInfo() throws Exception {
        File file = folder.newFile("sound.wav");
        Files.write(file.toPath(), new byte[60]);

        new SendingSoundToRobotManager(context, bluetoothLeService, file.getPath(), "0C:61:CF:00:99:99", Robot.SERVICE_UUID, Robot.CHARACTERISTIC_UUID).startSendingData();
        shadowOf(getMainLooper()).idle();

        assertEquals(0, robot.chunks.size());
        assertEquals(1, unityMessages().size());
        assertTrue(unityMessages().get(0), unityMessages().get(0).contains("Sending bytes failed"));
    }

    @Test
    public void unreadableFileSendsDebugInfo() {
        sendSound(new File(folder.getRoot(), "missing.wav").getPath());

        assertEquals(0, robot.chunks.size());
        assertEquals(1, unityMessages().size());
        assertTrue(unityMessages().get(0), unityMessages().get(0).contains("missing.wav"));
    }

    @Test
    public void emptyFileFinishesAtOnce() throws Exception {
        sendSound(folder.newFile("empty.wav").getPath());

        assertEquals(0, robot.chunks.size());
        assertEquals(Arrays.asList("BluetoothLeManager.UnitySendSoundUploadFinished()"), unityMessages());
    }

    private void sendSound(String path) {
        new SendingSoundToRobotManager(context, bluetoothLeService, path, Robot.ADDRESS, Robot.SERVICE_UUID, Robot.CHARACTERISTIC_UUID).startSendingData();
        shadowOf(getMainLooper()).idle();
    }

    private List<Integer> chunkSizes() {
        List<Integer> sizes = new ArrayList<>();
        for (byte[] chunk : robot.chunks) {
            sizes.add(chunk.length);
        }
        return sizes;
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static byte[] readAll(InputStream is) throws Exception {
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = is.read(buffer)) != -1; ) {
            os.write(buffer, 0, n);
        }
        return os.toByteArray();
    }
}
