/*
 * Connects to a device's serial port over RFCOMM on a ConnectThread, then hands the open socket to
 * a ConnectedThread that reads until the link drops, posting every state change, read, write and
 * error to the Handler. mState and the two thread references are guarded by the service's lock.
 * connect, start and stop each cancel whatever threads exist before moving to a new state. A
 * thread that connects or fails changes the service only while it is still the current thread, so
 * a cancelled attempt cannot disturb a newer link.
 */
package bt.com.ssp_ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * SPP client link: connects to a device's serial port over RFCOMM and reports to the Handler
 * (1 state, 2 read, 3 written, 4 device name, 5 toast).
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * 0 after stop, 1 after start or a failure, 2 while connecting, 3 while connected; write sends
     * only at 3.
     */
    private int mState = 0;

    public BluetoothChatService(Context context, Handler handler) {
        mHandler = handler;
    }

    /**
     * Every call posts message 1 with the state in arg1, even when the value does not change.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * fail ends here too, so a lost or refused link leaves the service at 1, not 0.
     */
    public synchronized void start() {
        cancelThreads();
        setState(1);
    }

    /**
     * Because connected() takes the same lock, it cannot run until this method returns, so state 2
     * is always posted before state 3.
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(2);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(0);
    }

    /**
     * The thread is taken under the lock but written to outside it, so a slow socket write does
     * not hold up connect or stop; if stop closes the socket in between, the write fails and is
     * only logged.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != 3) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Not synchronized itself; each caller already holds the lock.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(ConnectThread t, BluetoothSocket socket, BluetoothDevice device) {
        // a connect that was cancelled meanwhile is dropped
        if (t != mConnectThread) {
            t.cancel();
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(3);
    }

    private synchronized void fail(Thread t, String text) {
        // only the current link reports; one closed by stop() or connect() goes quietly
        if (t != mConnectThread && t != mConnectedThread) return;
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // Cancels both threads, closing the failed socket, and posts state 1.
        start();
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        public void run() {
            try {
                // The socket is kept in a volatile field so that cancel(), called from another
                // thread, sees it and can close it to break a blocking connect().
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                cancel();
                fail(this, "无法连接设备");
                return;
            }
            connected(this, mSocket, mDevice);
        }

        void cancel() {
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        public void run() {
            // One buffer is reused for every read; each message gets a copy trimmed to n, e.g. a
            // 5-byte read posts a 5-byte array with arg1 5.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mSocket.getInputStream();
                while (true) {
                    int n = in.read(buffer);
                    // A closed stream (-1) takes the same path as an I/O error, so the service
                    // reports the drop and resets.
                    if (n < 0) throw new IOException("end of stream");
                    mHandler.obtainMessage(2, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
                fail(this, "设备连接已断开");
            }
        }

        void write(byte[] out) {
            try {
                mSocket.getOutputStream().write(out);
                // The message carries the caller's own array, not a copy.
                mHandler.obtainMessage(3, out.length, -1, out).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
