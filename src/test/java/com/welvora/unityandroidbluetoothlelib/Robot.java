/*
 * Stand-in for the robot, a Bluetooth LE device that can't be had here. Robolectric's Bluetooth
 * shadows play it: it offers one writable characteristic, records each chunk written to it and
 * answers each write later through the main looper, as a real robot does, so the caller runs
 * shadowOf(getMainLooper()).idle() to let the answers through. It can be told to refuse writes.
 */
package com.welvora.unityandroidbluetoothlelib;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Robot {

    public static final String ADDRESS = "0C:61:CF:00:12:34";
    public static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    public final List<byte[]> chunks = new ArrayList<>();
    public boolean refuseWrites;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(getMainLooper());

    public Robot(Context context) {
        device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC_UUID),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);

            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    app.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    chunks.add(characteristic.getValue().clone());
                    int answer = refuseWrites ? BluetoothGatt.GATT_FAILURE : status;
                    handler.post(() -> app.onCharacteristicWrite(gatt, characteristic, answer));
                }
            });
        });
    }

    /** Connects the service to this robot and brings the connection up. */
    public void connect(BluetoothLeService bluetoothLeService) {
        bluetoothLeService.connect(ADDRESS);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(getMainLooper()).idle();
    }

    /** All bytes received, in order. */
    public byte[] received() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            bytes.write(chunk, 0, chunk.length);
        }
        return bytes.toByteArray();
    }
}
