package com.welvora.unityandroidbluetoothlelib.massdatasender;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.welvora.unityandroidbluetoothlelib.BluetoothLeService;
import com.welvora.unityandroidbluetoothlelib.UnityDataSender;
import com.welvora.unityandroidbluetoothlelib.listeners.WriteCharacteristicListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is responsible for maintaining and sending queue of data to
 * robot's characteristic. Data has to be divided into 20 bytes chunks
 */
@SuppressWarnings("Annotator")
public abstract class MassDataSender implements WriteCharacteristicListener {

    protected final Context context;

    private final BluetoothLeService bluetoothLeService;
    protected final String filePath;

    private final String robotAddress;
    private final String serviceString;
    private final String characteristicString;

    /**
     * The head chunk stays queued until its write is confirmed. completedCommand removes it.
     */
    private final Queue<byte[]> bytesQueue = new ConcurrentLinkedQueue<>();

    // Boolean flag that indicates if bytes sending is in progress
    private boolean bytesQueueBusy;

    // Number of chunks to send
    private int totalSize;

    private final Handler mHandler;

    /**
     * On API 20 and lower each write is posted with an 8 ms delay instead of being issued
     * directly.
     */
    private final boolean isAndroid4;

    public MassDataSender(Context ctx, BluetoothLeService bluetoothLeService, String filePath, String addr, String serviceUUID, String characteristicUUID) {
        context = ctx;
        this.bluetoothLeService = bluetoothLeService;
        this.filePath = filePath;
        robotAddress = addr;
        serviceString = serviceUUID;
        characteristicString = characteristicUUID;

        // Adds a listener for write characteristic event
        bluetoothLeService.WriteObserver.addWriteCharacteristicListener(this);

        // The Handler binds to the constructing thread's Looper, so the constructor must run on a
        // Looper thread. Delayed writes run on that thread.
        mHandler = new Handler();
        isAndroid4 = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * Start sending data
     */
    public void startSendingData() {
        try {
            // Loading must finish before the first write. An empty file gives an empty queue, so
            // nextCommand finishes at once.
            loadBytesToQueue();
            nextCommand();
        } catch (Exception ex) {
            Log.e(getTag(), "startSendingDataData: Error occured", ex);
            bluetoothLeService.WriteObserver.removeWriteCharacteristicListener(this);
            UnityDataSender.SendDebugInfo("[" + getTag() + "] | startSendingDataData] Error occured: " + ex.getMessage());
        }
    }

    /**
     * Finish sending data
     */
    private void finish() {
        //Stops the listener for write characteristic event
        bluetoothLeService.WriteObserver.removeWriteCharacteristicListener(this);

        // The listener is removed before notifying the subclass, so later write events no longer
        // reach this sender.
        sendFinishSending();
    }

    /**
     * Loads bytes queue with data
     *
     * @throws IOException if the data can't be read
     */
    private void loadBytesToQueue() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // The stream, and the file behind it, is closed once read, also when reading throws
        try (InputStream is = getFileInputStream()) {
            // A zero-length buffer would make read() return 0 forever
            byte[] readData = new byte[Math.max(is.available(), 1024)];

            // Read data
            int readBytesCount;
            while ((readBytesCount = is.read(readData)) != -1) {
                os.write(readData, 0, readBytesCount);
            }
        }

        // Chunk data to 20 bytes arrays and add to queue
        byte[][] byteList = chunkArray(os.toByteArray());
        Collections.addAll(bytesQueue, byteList);

        // Save queue size
        totalSize = bytesQueue.size();
    }

    /**
     * Helper that divides byte array to smaller bytes arrays of up to 20 bytes
     *
     * @param bytes     bytes to divide
     * @return          bytes divided to smaller bytes arrays
     */
    private byte[][] chunkArray(byte[] bytes) {
        // The last chunk may be short. For example, 45 bytes gives ceil(2.25) = 3 chunks of 20, 20
        // and 5 bytes. 0 bytes gives no chunks.
        int nbChunks = (int) Math.ceil(bytes.length * 1.0 / 20);

        byte[][] ret = new byte[nbChunks][];

        for (int i = 0; i < nbChunks; i++) {
            int start = i * 20;
            int length = Math.min(bytes.length - start, 20);

            byte[] temp = new byte[length];
            System.arraycopy(bytes, start, temp, 0, length);
            ret[i] = temp;
        }

        return ret;
    }

    /**
     * Helper that takes bytes from queue and sends it
     * If queue is empty it finishes sending data
     */
    private void nextCommand() {
        synchronized (this) {
            // Only one write is in flight at a time. The next one is issued from the write
            // callback through completedCommand.
            if (bytesQueueBusy)
                return;

            // Check if queue is empty, if yes, finish sending data
            final byte[] bytes = bytesQueue.peek();
            if (bytes == null) {
                finish();
            } else {
                // Queue is not empty, write first item in queue
                bytesQueueBusy = true;
                if (isAndroid4) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bluetoothLeService.writeData(robotAddress, serviceString, characteristicString, bytes, false, false);
                        }
                    }, 8);
                } else {
                    bluetoothLeService.writeData(robotAddress, serviceString, characteristicString, bytes, false, false);
                }
            }
        }
    }

    /**
     * Helper that handles succeeded write to characteristic event. Each 5 items it sends progress of sending data to Unity.
     */
    private void completedCommand() {
        bytesQueue.poll();
        bytesQueueBusy = false;

        // Send progress each 5 items
        if ((bytesQueue.size() % 5) == 0) {
            sendProgress(totalSize - bytesQueue.size(), totalSize);
        }

        nextCommand();
    }


    /**
     * Override of WriteCharacteristicListener interface that is informed about succeeded
     * or failed write to the characteristic event.
     *
     * @param success whether the write succeeded
     */
    @Override
    public void onWriteCharacteristicEvent(boolean success) {
        // On failure nothing is dequeued and no further write is issued. Sending stops with the
        // failed chunk at the head, and finish() is not called. The listener is removed, so later
        // writes of another sender don't resume this one.
        if (success) {
            completedCommand();
        } else {
            String tag = getTag();

            Log.e(tag, "onWriteCharacteristicEvent: something failed during sending bytes");
            bluetoothLeService.WriteObserver.removeWriteCharacteristicListener(this);
            UnityDataSender.SendDebugInfo("[" + tag + "] | onWriteCharacteristicEvent] Sending bytes failed, stopping sending. Progress: " + (totalSize - bytesQueue.size()) + " / " + totalSize);
        }
    }

    /**
     * Returns tag used for debugging
     */
    protected abstract String getTag();

    /**
     * Returns file input stream that contains data
     */
    protected abstract InputStream getFileInputStream() throws IOException;

    /**
     * Informs that sending is finished
     */
    protected abstract void sendFinishSending();

    /**
     * Sends progress of sending data
     */
    protected abstract void sendProgress(int sent, int totalSize);
}
