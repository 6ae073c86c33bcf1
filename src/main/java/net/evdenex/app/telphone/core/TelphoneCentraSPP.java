/*
 * Runs classic Bluetooth serial (RFCOMM) traffic for one remote device at a time and reports
 * events to a TelphoneConnector. The constructor stores the context and connector in static
 * fields, and Init registers a static broadcast receiver. That receiver passes classic-device
 * discoveries and ACL link changes to the connector. connect starts a ThreadSPPConnection that
 * opens the socket, reads incoming chunks and hands each one to onReceivedData; writeData sends
 * bytes through the same thread's output stream. The GATT-style methods have no SPP meaning here
 * and return false, null or nothing.
 */
package net.evdenex.app.telphone.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 根据输入的蓝牙适配器与回调函数进行蓝牙2.0 SPP的数据通信
 */
public class TelphoneCentraSPP implements TelphoneCentra {

    private static final String tag = "TelphoneCentraSPP";

    /**
     * Every connection thread builds its RFCOMM socket from this one service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set from Init's return, so it is true only if the adapter existed and was on at
     * construction; isInitialized does not read it.
     */
    private static boolean mInitialized = false; /* 初始化完成的标准 */
    private static boolean mIsBoxUpdate = false; /* 是否有升级命令在队列之中 */
    /**
     * These three are static, so a later instance overwrites the adapter, context and connector
     * that the shared receiver and all threads use.
     */
    private static BluetoothAdapter mAdapter = null;
    private static Context mContext = null;
    private static TelphoneConnector mTelphoneConnector = null;
    /**
     * Per instance; connect keeps at most one live connection thread here.
     */
    private ThreadSPPConnection mThreadSpp = null;

    /**
     * With a null context or connector it returns early, so no receiver is registered and the
     * static fields keep their earlier values.
     */
    public TelphoneCentraSPP(Context context, TelphoneConnector connector) {
        if (null == context) {
            return;
        }

        if (null == connector) {
            return;
        }

        mContext = context;
        mTelphoneConnector = connector;
        mInitialized = Init();
    }

    private static final IntentFilter mFilter = new IntentFilter();
    /**
     * Registered once per Init call through mContext, and it calls the connector that was stored
     * most recently.
     */
    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The RSSI is 0 when the broadcast carries no RSSI extra.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                // This starts an SDP service query, but nothing here reads its result.
                device.fetchUuidsWithSdp();
                TelphoneDevice dev = new TelphoneDevice(device);

                // getType needs API 18, so older systems treat every device as classic. A
                // dual-mode or unknown device matches neither branch and keeps type 0 (NONE).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        dev.setType(TelphoneDevice.TEL_DEV_TYPE_SPP);
                    } else if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        dev.setType(TelphoneDevice.TEL_DEV_TYPE_BLE);
                    }
                } else {
                    dev.setType(TelphoneDevice.TEL_DEV_TYPE_SPP);
                }

                dev.setRssi(rssi);

                // Only SPP-typed devices reach the connector; an LE-only device gets type BLE and
                // is dropped here.
                if (dev.getType() == TelphoneDevice.TEL_DEV_TYPE_SPP) {
                    mTelphoneConnector.onDiscovered(dev);
                }
            }

            // 当设备配对时,触发本事件
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Bond changes are only logged; the connector is not told.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                TelphoneDevice dev = new TelphoneDevice(device);
                dev.setType(TelphoneDevice.TEL_DEV_TYPE_SPP);
                Log.i(tag, "BOND SPP:" + dev.toString());
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.v(tag, "Start Discovery");
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.v(tag, "Stop Discovery");
            }

            //  当设备连接,触发本事件
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // ACL broadcasts fire for any remote link, not only the one opened by connect, and
                // each is reported as an SPP device.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                TelphoneDevice dev = new TelphoneDevice(device);
                dev.setType(TelphoneDevice.TEL_DEV_TYPE_SPP);
                Log.i(tag, "Connected:" + dev.toString());
                mTelphoneConnector.onConnected(dev);
            }

            // 当设备断开时,触发本事件
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                TelphoneDevice dev = new TelphoneDevice(device);
                dev.setType(TelphoneDevice.TEL_DEV_TYPE_SPP);
                Log.i(tag, "Disconnected:" + dev.toString());
                mTelphoneConnector.onDisconnected(dev);
            }
        }
    };

    /**
     * Gets the default adapter and registers the receiver, then returns whether the adapter is on.
     * An adapter that is off is only logged here; connect is the one that calls enable.
     */
    private boolean Init() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == mAdapter) {
            Log.e(tag, "不能获得蓝牙适配器,是否忘记添加权限?");
            return false;
        }

        if (BluetoothAdapter.STATE_ON != mAdapter.getState()) {
            Log.w(tag, "蓝牙适配器当前为关闭,打开它");
        }

        mFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registration happens before the state check, so the receiver is active even when Init
        // returns false.
        mContext.registerReceiver(mReceiver, mFilter);

        return (mAdapter.getState() == BluetoothAdapter.STATE_ON) ? true : false;
    }


    @Override
    public boolean isInitialized() {
        // Re-checks the adapter without running Init again, which would register the receiver
        // once more.
        return null != mAdapter && BluetoothAdapter.STATE_ON == mAdapter.getState();
    }

    @Override
    public void setIsboxUpdate(boolean isUpdate) {
        mIsBoxUpdate = isUpdate;
    }

    /**
     * Returns false without an adapter or while it is off, and true if a scan is already running.
     * Otherwise it returns startDiscovery's result, and the devices it finds arrive later as
     * ACTION_FOUND broadcasts.
     */
    @Override
    public boolean startDiscover() {

        if (null == mAdapter || BluetoothAdapter.STATE_ON != mAdapter.getState()) {
            return false;
        }

        if (mAdapter.isDiscovering()) {
            return true;
        }

        if (mAdapter.startDiscovery()) {
            return true;
        }

        return false;
    }

    @Override
    public void stopDiscover() {

        if (null == mAdapter) {
            return;
        }

        if (!mAdapter.isDiscovering()) {
            return;
        }

        mAdapter.cancelDiscovery();
    }

    /**
     * Returns true whenever an adapter exists. That means a thread was started or one already
     * serves this address, not that the link is up. enable() is asynchronous, so the socket
     * connect may still fail and come back as onDisconnected from the thread.
     */
    @Override
    public boolean connect(TelphoneDevice device) {

        if (null == mAdapter) {
            return false;
        }

        if (BluetoothAdapter.STATE_ON != mAdapter.getState()) {
            mAdapter.enable();
        }

        // An ongoing discovery scan is cancelled before the new socket tries to connect.
        stopDiscover();

        if (null != mThreadSpp && Thread.State.TERMINATED != mThreadSpp.getState()) {

            // Example: a live thread for address A plus connect(A) returns true with no new
            // thread; connect(B) cancels A's thread and starts one for B.
            if (mThreadSpp.getDevice().getAddr().equals(device.getAddr())) {
                /* 如果传入的设备的地址是相同的,直接返回已经连接 */
                return true;
            }

            // cancel closes the old thread's input and socket, so its blocked read fails and the
            // thread ends on its own.
            mThreadSpp.cancel();
            mThreadSpp = null;
        }

        // A new thread starts when none exists, the previous one has finished running or it was
        // cancelled above for another device.
        if (null == mThreadSpp || (null != mThreadSpp && Thread.State.TERMINATED == mThreadSpp.getState())) {
            mThreadSpp = new ThreadSPPConnection(device);
            mThreadSpp.start();
        }

        return true;
    }


    @Override
    public void disconnect() {

        if (null != mThreadSpp) {
            mThreadSpp.cancel();
        }
    }

    @Override
    public boolean setCharacteristic(BluetoothGattCharacteristic character, boolean enabled) {
        return false;
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic character, byte cmd) {
        return false;
    }

    /**
     * Fails when there is no thread or the addresses differ. An empty array gives write a return
     * of 0, so the result is false.
     */
    @Override
    public boolean writeData(TelphoneDevice dev, final byte[] data) {

        if (null == mThreadSpp) {
            return false;
        }

        if (!mThreadSpp.getDevice().getAddr().equals(dev.getAddr())) {
            Log.e(tag, "要写入数据的设备与当前连接设备不是同一个设备");
            return false;
        }

        return mThreadSpp.write(data) > 0 ? true : false;
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic character, byte[] data) {
        /* 本接口只用于蓝牙4.0 BLE, 对于蓝牙2.0无定义  */
        return false;
    }

    @Override
    public void readRssi() {
        return;
    }

    @Override
    public List<BluetoothGattService> getService() {
        return null;
    }

    /**
     * SPP的连接线程
     */
    private class ThreadSPPConnection extends Thread {

        private TelphoneDevice mDevice = null;
        /**
         * mSocket is set on the creating thread, while mInput and mOutput are set by run on the
         * connection thread.
         */
        private BluetoothSocket mSocket;
        private InputStream mInput;
        private OutputStream mOutput;
        /**
         * Checked only after each read returns; cancel also closes the streams so that a blocked
         * read ends.
         */
        private boolean mCancel; /* 退出信号 */

        ThreadSPPConnection(TelphoneDevice device) {
            mDevice = device;
            mCancel = false;
            try {
                // If creation fails, mSocket stays null; run then reports onDisconnected and ends
                // through its catch blocks.
                mSocket = mAdapter.getRemoteDevice(mDevice.getAddr()).createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public TelphoneDevice getDevice() {
            return mDevice;
        }

        /**
         * Can be called from any thread. It closes the input before the socket, and each close
         * runs only if that object exists.
         */
        public void cancel() {
            Log.d(tag, "用户请求关闭SPP连接");
            mCancel = true;
            try {
                if (null != mInput) {
                    mInput.close();
                }

                if (null != mSocket) {
                    mSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 写入数据到蓝牙模块
         *
         * @return 成功返回发送的数据长度，失败返回 -1
         */
        public int write(final byte[] data) {

            if (null == mOutput) {
                return -1;
            }

            int ret = -1;

            try {
                mOutput.write(data);
                ret = data.length;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public void run() {

            int nums;
            // Each read returns at most 256 bytes, so a longer message can arrive split across
            // several onReceivedData calls.
            byte[] buffer = new byte[256];

            try {
                // A connect failure is reported to the connector, and execution goes on to stream
                // setup; any failure there ends in the catch below.
                mSocket.connect();
            } catch (Exception e) {
                e.printStackTrace();
                mTelphoneConnector.onDisconnected(mDevice);
            }

            try {
                mInput = mSocket.getInputStream();
                mOutput = mSocket.getOutputStream();
                do {
                    Arrays.fill(buffer, (byte) 0);
                    // Blocks until data arrives. It returns -1 at end of stream, which ends the
                    // loop, and throws once cancel closes the stream.
                    nums = mInput.read(buffer);

                    if (nums > 0) {
                        // The callback gets its own array of exactly nums bytes because the buffer
                        // is reused, e.g. a 5-byte read yields a 5-byte array. It runs on this
                        // connection thread.
                        final byte[] data = Arrays.copyOf(buffer, nums);
                        mTelphoneConnector.onReceivedData(mDevice, data);
                    }
                } while (nums > 0 && !mCancel);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Log.v(tag, "SPP Socket 线程退出");

                // The socket is closed here whether or not it ever connected.
                mSocket.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
