package com.welvora.unityandroidbluetoothlelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.welvora.unityandroidbluetoothlelib.listeners.WriteCharacteristicListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one GATT connection per robot address and writes data to the robots' characteristics.
 * The outcome of each write is told to the listeners of WriteObserver.
 */
public class BluetoothLeService {

    private static final String TAG = BluetoothLeService.class.getName();

    public final WriteCharacteristicObserver WriteObserver = new WriteCharacteristicObserver();

    private final Context context;

    private final Map<String, BluetoothGatt> connections = new ConcurrentHashMap<>();

    public BluetoothLeService(Context context) {
        this.context = context;
    }

    /**
     * Opens a GATT connection to the robot at this address; its services are discovered once it
     * is connected.
     */
    public void connect(String address) {
        if (connections.containsKey(address))
            return;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothGatt gatt = bluetoothManager.getAdapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
        connections.put(address, gatt);
    }

    /**
     * Writes data to a characteristic of the robot connected at this address.
     *
     * @param noResponse      writes without response
     * @param sendDataToUnity also sends the written bytes to Unity as debug info
     */
    public void writeData(String address, String serviceUUID, String characteristicUUID, byte[] data, boolean noResponse, boolean sendDataToUnity) {
        BluetoothGatt gatt = connections.get(address);
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUUID));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
        if (characteristic == null) {
            Log.e(TAG, "writeData: no characteristic " + characteristicUUID + " of service " + serviceUUID + " at " + address);
            WriteObserver.notifyListeners(false);
            return;
        }

        characteristic.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(data);
        if (sendDataToUnity) {
            UnityDataSender.SendDebugInfo("[" + TAG + "] | writeData] " + Arrays.toString(data));
        }
        if (!gatt.writeCharacteristic(characteristic)) {
            Log.e(TAG, "writeData: write to " + characteristicUUID + " at " + address + " was refused");
            WriteObserver.notifyListeners(false);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connections.remove(gatt.getDevice().getAddress());
                gatt.close();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            WriteObserver.notifyListeners(status == BluetoothGatt.GATT_SUCCESS);
        }
    };

    /**
     * Tells its listeners the outcome of each characteristic write. A listener may remove itself
     * while it is being told.
     */
    public static class WriteCharacteristicObserver {

        private final List<WriteCharacteristicListener> listeners = new CopyOnWriteArrayList<>();

        public void addWriteCharacteristicListener(WriteCharacteristicListener listener) {
            listeners.add(listener);
        }

        public void removeWriteCharacteristicListener(WriteCharacteristicListener listener) {
            listeners.remove(listener);
        }

        private void notifyListeners(boolean success) {
            for (WriteCharacteristicListener listener : listeners) {
                listener.onWriteCharacteristicEvent(success);
            }
        }
    }
}
