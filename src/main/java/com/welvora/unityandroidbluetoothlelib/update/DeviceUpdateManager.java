/*
 * Sends an update file bundled in the app's assets to the robot over Bluetooth LE, using
 * MassDataSender's queue of 20-byte chunks. It reports progress and completion to Unity through
 * the update-specific UnityDataSender calls.
 */
package com.welvora.unityandroidbluetoothlelib.update;

import android.content.Context;

import com.welvora.unityandroidbluetoothlelib.BluetoothLeService;
import com.welvora.unityandroidbluetoothlelib.UnityDataSender;
import com.welvora.unityandroidbluetoothlelib.massdatasender.MassDataSender;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("Annotator")
public class DeviceUpdateManager extends MassDataSender {

    private static final String TAG = DeviceUpdateManager.class.getName();

    @Override
    protected void sendFinishSending() {
        // Called once the queue is empty, which happens at once for an empty asset. It is not
        // called after a failed write.
        UnityDataSender.UnitySendUpdateFinished();
    }

    @Override
    protected void sendProgress(int sent, int totalSize) {
        UnityDataSender.UnitySendUpdateProgress(sent, totalSize);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected InputStream getFileInputStream() throws IOException {
        // filePath is relative to the RobotSoft folder in assets, so "a.bin" opens
        // "RobotSoft/a.bin". A missing asset throws an IOException, which startSendingData catches
        // and reports.
        String realFilePath = "RobotSoft/" + filePath;
        return context.getAssets().open(realFilePath);
    }

    public DeviceUpdateManager(Context ctx,
                               BluetoothLeService bluetoothLeService,
                               String filePath,
                               String addr,
                               String serviceUUID,
                               String characteristicUUID) {
        super(ctx, bluetoothLeService, filePath, addr, serviceUUID, characteristicUUID);
    }
}
