/*
 * Sends a sound file from a file system path to the robot over Bluetooth LE, using
 * MassDataSender's queue of 20-byte chunks. It reports progress and completion to Unity through
 * the sound-specific UnityDataSender calls. The constructor only forwards its arguments; sending
 * begins when startSendingData is called.
 */
package com.welvora.unityandroidbluetoothlelib.soundsending;

import android.content.Context;

import com.welvora.unityandroidbluetoothlelib.BluetoothLeService;
import com.welvora.unityandroidbluetoothlelib.UnityDataSender;
import com.welvora.unityandroidbluetoothlelib.massdatasender.MassDataSender;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SendingSoundToRobotManager extends MassDataSender {

    private static final String TAG = SendingSoundToRobotManager.class.getName();

    @Override
    protected void sendFinishSending() {
        UnityDataSender.UnitySendSoundUploadFinished();
    }

    @Override
    protected void sendProgress(int sent, int totalSize) {
        // Called each time the count of remaining chunks is a multiple of 5. For 12 chunks it
        // reports (2,12), (7,12) and (12,12).
        UnityDataSender.UnitySendSoundProgress(sent, totalSize);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected InputStream getFileInputStream() throws IOException {
        // filePath is opened as a plain file path. A missing file throws here, and
        // startSendingData catches and reports that error. The base class closes the stream after
        // reading it.
        return new BufferedInputStream(new FileInputStream(filePath));
    }

    public SendingSoundToRobotManager(Context ctx,
                                      BluetoothLeService bluetoothLeService,
                                      String filePath,
                                      String addr,
                                      String serviceUUID,
                                      String characteristicUUID) {
        super(ctx, bluetoothLeService, filePath, addr, serviceUUID, characteristicUUID);
    }
}
