package com.welvora.unityandroidbluetoothlelib.listeners;

/**
 * Is told the outcome of each write to a robot's characteristic.
 */
public interface WriteCharacteristicListener {
    void onWriteCharacteristicEvent(boolean success);
}
