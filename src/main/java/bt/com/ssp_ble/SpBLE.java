/*
 * A GATT client for a serial-style link. After connecting it discovers services, picks the service
 * and the txo and rxi characteristics given to setUUID, and turns on notifications from rxi. Setup
 * runs connect, onConnectionStateChange, discoverServices, onServicesDiscovered, servicesReady,
 * enableNotify, onDescriptorWrite, then notifyEnabled; subclasses override servicesReady and
 * notifyEnabled to change the later steps. Outgoing data goes through a queue with one write in
 * flight at a time: each onCharacteristicWrite moves it on, and disconnect empties it.
 */
package bt.com.ssp_ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * BLE serial link: a GATT client that writes to the txo characteristic and takes notifications
 * from rxi, reporting to the Handler (1 state, 2 received, 3 written, 100 RSSI, 101 setup error,
 * 103 ready).
 */
public class SpBLE {
    private static final String TAG = "SpBLE";
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID UART = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID UART_RXTX = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    final Handler mHandler;
    BluetoothGatt mGatt;
    BluetoothGattCharacteristic mTx, mRx;
    /**
     * Defaults are service FFE0 with FFE1 in both directions, so mTx and mRx can be the same
     * characteristic. onServicesDiscovered reads these fields, so setUUID must run before
     * discovery to take effect.
     */
    private UUID mService = UART, mTxo = UART_RXTX, mRxi = UART_RXTX;
    /**
     * 0 disconnected, 2 connecting, 3 GATT connected (services may not be ready yet).
     */
    private int mState = 0;
    // pieces waiting to be written; the head is the one on the air
    private final LinkedList<byte[]> mPieces = new LinkedList<>();

    public SpBLE(Context context, Handler handler) {
        mHandler = handler;
    }

    public void setUUID(UUID service, UUID txo, UUID rxi) {
        mService = service;
        mTxo = txo;
        mRxi = rxi;
    }

    private synchronized void setState(int state) {
        // A repeated value posts nothing, e.g. a second setState(0) after disconnect().
        if (mState == state) return;
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getConnectionState() {
        return mState;
    }

    public void connect(BluetoothDevice device, Context context) {
        setState(2);
        // a client left open by a lost link is released before the next one
        if (mGatt != null) mGatt.close();
        // autoConnect is false, so this is a direct connection attempt.
        mGatt = device.connectGatt(context, false, mCallback);
    }

    public void disconnect() {
        if (mGatt == null) return;
        mGatt.disconnect();
        mGatt.close();
        mGatt = null;
        // Clearing mTx makes queue drop any later data until the services are found again.
        mTx = mRx = null;
        synchronized (mPieces) {
            mPieces.clear();
        }
        setState(0);
    }

    public void getRSSI() {
        if (mGatt != null) mGatt.readRemoteRssi();
    }

    /**
     * Splits data into pieces of at most 20 bytes, e.g. 45 bytes go out as 20, 20 and 5.
     */
    public void Write(byte[] data) {
        for (int i = 0; i < data.length; i += 20)
            queue(Arrays.copyOfRange(data, i, Math.min(i + 20, data.length)));
    }

    void queue(byte[] piece) {
        synchronized (mPieces) {
            if (mGatt == null || mTx == null) return;
            mPieces.add(piece);
            // Starts a write only when this piece is alone in the queue; otherwise a write is
            // already in flight and written() will send this one.
            if (mPieces.size() == 1) writeHead();
        }
    }

    /**
     * Called with the mPieces lock held. If the write cannot start, the whole queue is dropped, so
     * the next queue call starts over with its own piece.
     */
    private void writeHead() {
        mTx.setValue(mPieces.peek());
        if (!mGatt.writeCharacteristic(mTx)) {
            Log.e(TAG, "write failed");
            mPieces.clear();
        }
    }

    private void written() {
        synchronized (mPieces) {
            // Null when disconnect emptied the queue while the write was in flight.
            byte[] piece = mPieces.poll();
            if (piece == null) return;
            mHandler.obtainMessage(3, piece.length, -1, piece).sendToTarget();
            if (!mPieces.isEmpty()) writeHead();
        }
    }

    /**
     * Needs both the local notification switch and a write of the client configuration descriptor
     * on the device; a failure of either posts 101 with arg1 1, while arg1 0 means the
     * characteristics were not found.
     */
    void enableNotify() {
        BluetoothGattDescriptor d = mRx == null ? null : mRx.getDescriptor(CLIENT_CONFIG);
        if (d == null || !mGatt.setCharacteristicNotification(mRx, true)) {
            mHandler.obtainMessage(101, 1, -1).sendToTarget();
            return;
        }
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!mGatt.writeDescriptor(d)) mHandler.obtainMessage(101, 1, -1).sendToTarget();
    }

    // services and characteristics found
    void servicesReady() {
        enableNotify();
    }

    // client configuration written: the link takes data
    void notifyEnabled() {
        mHandler.obtainMessage(103).sendToTarget();
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(3);
                // Services are discovered only after the link is up; notifications and writes wait
                // for them.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setState(0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService s = gatt.getService(mService);
            mTx = s == null ? null : s.getCharacteristic(mTxo);
            mRx = s == null ? null : s.getCharacteristic(mRxi);
            if (mTx == null || mRx == null) {
                mHandler.obtainMessage(101, 0, -1).sendToTarget();
                return;
            }
            servicesReady();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) notifyEnabled();
            else mHandler.obtainMessage(101, 1, -1).sendToTarget();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            written();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            mHandler.obtainMessage(2, v.length, -1, v).sendToTarget();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Characteristic reads, such as BLEIbeaconSet's battery level, are posted as message
            // 2, the same as notifications.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            byte[] v = c.getValue();
            mHandler.obtainMessage(2, v.length, -1, v).sendToTarget();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI in dBm goes in arg1.
            mHandler.obtainMessage(100, rssi, -1).sendToTarget();
        }
    };
}
