/*
 * Implements the link over Bluetooth Low Energy with one GATT connection kept in static fields, so
 * every instance shares the adapter, connection, characteristic, handler and connector. Callers
 * scan with startDiscover, which passes each advertisement to the connector, then connect to a
 * chosen device; the GATT callback discovers services, keeps characteristic FFE1 of service FFE0
 * and only then reports the device as connected. Writes go to that characteristic, incoming
 * notifications reach the connector as raw bytes, and both disconnect and a dropped link report
 * the device as disconnected.
 */
package net.evdenex.app.telphone.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class TelphoneCentraBLE implements TelphoneCentra {
    private static final String tag = "TelphoneCentraBLE";
    /**
     * The peripheral must expose this service and characteristic; a device lacking either is
     * dropped in onServicesDiscovered.
     */
    private static final UUID FTDI_SERIAL_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    private static final UUID FTDI_SERIAL_CHARACT = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    private static BluetoothAdapter mAdapter;
    private static BluetoothGatt mGatt;
    private static BluetoothGattCharacteristic mCharacteristic;
    private static Context mContext;

    private static Handler mHandler;
    /**
     * Set while a writeCharacteristic(characteristic, values) call awaits its callback; volatile
     * because the GATT callback clears it on a thread other than the caller's.
     */
    private static volatile boolean mBusy = false;
    private static boolean mInitialized = false;
    private static boolean mScanning = false;
    private static boolean mIsBoxUpdate = false;
    /**
     * Last connection state seen, written by connect, disconnect and the GATT callback; connect
     * reads it to avoid relinking a device that is already connected.
     */
    private static int mConnectState = BluetoothProfile.STATE_DISCONNECTED;//引用系统状态

    private static TelphoneConnector mTelphoneConnector;

    /**
     * With a null argument every static field keeps whatever an earlier instance left there.
     */
    public TelphoneCentraBLE(Context pContext, TelphoneConnector pTelphoneConnector) {
        if (pContext == null) return;
        if (pTelphoneConnector == null) return;

        mContext = pContext;
        mTelphoneConnector = pTelphoneConnector;
        // new Handler() binds to the constructing thread's Looper, so construction needs a thread
        // that has one; the scan timeout and disconnect notices run there.
        mHandler = new Handler();

        mInitialized = Init();
    }

    /**
     * Returns true only when a manager and adapter exist and the adapter is on; it logs a warning
     * but never switches the adapter on, and mAdapter is kept even when false is returned.
     */
    private static boolean Init() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(tag, "没有蓝牙管理器,移动设备可能无蓝牙服务");
            return false;
        }

        mAdapter = bluetoothManager.getAdapter();
        if (mAdapter == null) {
            Log.e(tag, "不能获得蓝牙适配器,是否忘记添加权限?");
            return false;
        }
        if (mAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Log.w(tag, "蓝牙适配器当前为关闭,打开它");
        }
        return (mAdapter.getState() == BluetoothAdapter.STATE_ON);
    }

    @Override
    public boolean isInitialized() {
        // Re-checks the adapter on every call and keeps the result in mInitialized, so an adapter
        // switched on after construction serves the methods that test mInitialized too.
        mInitialized = Init();
        return mInitialized;
    }

    @Override
    public void setIsboxUpdate(boolean isUpdate) {
        mIsBoxUpdate = isUpdate;
    }

    @Override
    public boolean startDiscover() {
        if (!isInitialized()) return false;
        // A running scan already has its stop scheduled, so no second timer is posted.
        if (mScanning) return true;

        // The scan ends after 6 seconds through stopDiscover, which does nothing if the scan was
        // stopped sooner.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopDiscover();
            }
        }, 6000);

        mScanning = true;
        // Every advertisement received, repeats from the same device included, reaches
        // mLeScanCallBack.
        mAdapter.startLeScan(mLeScanCallBack);
        return mScanning;
    }

    @Override
    public void stopDiscover() {
        // A running scan is stopped even if the adapter went off since it started.
        if (mAdapter == null) return;
        if (mScanning) {
            mAdapter.stopLeScan(mLeScanCallBack);
            mScanning = false;
        }
    }

    @Override
    public void readRssi() {
        // Needs a GATT created by connect; the reading arrives in onReadRemoteRssi, which only
        // logs it.
        mGatt.readRemoteRssi();
    }

    @Override
    public boolean connect(TelphoneDevice device) {
        // Reads the stored flag without re-checking, so isInitialized or startDiscover should have
        // run to refresh it.
        if (!mInitialized) return false;

        if (mGatt != null) {
            String address = mGatt.getDevice().getAddress();
            // Example: the address already linked with state CONNECTED returns true at once; a
            // different address, or the same one still connecting, tears down the old GATT first.
            if (address.equals(device.getAddr()) && mConnectState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(tag, device.getAddr() + "已经是连接的");
                return true;
            } else {
                mGatt.close();
                mGatt.disconnect();
                mConnectState = BluetoothProfile.STATE_DISCONNECTED;
                try {
                    // Blocks the calling thread for 200 ms before the new link is opened.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        BluetoothDevice remoteDevice = mAdapter.getRemoteDevice(device.getAddr());
        if (remoteDevice == null) {
            Log.w(tag, "没有找到远程蓝牙设备,无法连接");
            return false;
        }

        // autoConnect false makes a direct attempt. A non-null result means only that the request
        // was issued; the outcome arrives in mGattCallBack. A write pending on a closed link never
        // gets its callback, so the new link starts with none in flight.
        mBusy = false;
        mGatt = remoteDevice.connectGatt(mContext, false, mGattCallBack);
        return (mGatt != null);
    }

    @Override
    public void disconnect() {
        if (!mInitialized) return;
        if (mGatt == null) return;

        // Only a connected link is torn down; a GATT that is still connecting is left in place.
        if (mConnectState == BluetoothProfile.STATE_CONNECTED) {
            final BluetoothDevice device = mGatt.getDevice();
            mConnectState = BluetoothProfile.STATE_DISCONNECTED;

            mGatt.close();
            mGatt.disconnect();

            // close() unregisters mGattCallBack, so no disconnect event will arrive; the notice is
            // posted here instead, using a device rebuilt from the saved BluetoothDevice because
            // mGatt is cleared below.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TelphoneDevice tmpDev = new TelphoneDevice(device);
                    tmpDev.setConn(TelphoneDevice.TEL_DEV_STATE_DISCONNECTED);
                    mTelphoneConnector.onDisconnected(tmpDev);
                }
            }, 1);

            mGatt = null;
        }
    }

    @Override
    public boolean writeData(TelphoneDevice device, byte[] data) {
        if (!mInitialized) return false;
        if (mGatt == null) return false;
        if (mCharacteristic == null) return false;
        // Writes only to the device currently linked, and neither checks nor sets mBusy.
        if (!mGatt.getDevice().getAddress().equals(device.getAddr())) return false;

        // If setValue fails, the write is never attempted.
        return mCharacteristic.setValue(data) && mGatt.writeCharacteristic(mCharacteristic);
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] values) {
        if (!mInitialized) return false;
        if (mGatt == null) return false;
        if (mCharacteristic == null) return false;
        if (mBusy) {
            Log.w(tag, "LeService busy");
            return false;
        }

        // Allows one write in flight. The flag is cleared in onCharacteristicWrite, or here when
        // the stack refuses the write (no callback follows then).
        mBusy = true;
        characteristic.setValue(values);
        if (mGatt.writeCharacteristic(characteristic)) return true;
        mBusy = false;
        return false;
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {
        // Skips every guard of the array overload, so mGatt must already exist; mBusy is neither
        // checked nor set.
        byte[] values = new byte[]{value};
        Log.i(tag, "发送数据:" + EvdenexSmartPhone.echoBytes(values));
        characteristic.setValue(values);
        return mGatt.writeCharacteristic(characteristic);
    }

    @Override
    public boolean setCharacteristic(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Local delivery of changes is turned on first; the descriptor write below asks the
        // peripheral to send them.
        if (!mGatt.setCharacteristicNotification(characteristic, enabled)) {
            Log.w(tag, "setCharacteristicNotification failed");
            return false;
        }
        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor == null) {
            return false;
        } else if (enabled) {
            Log.i(tag, "enable notification");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(tag, "disable notification");
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return mGatt.writeDescriptor(descriptor);
    }

    @Override
    public List<BluetoothGattService> getService() {
        // Needs mGatt to be set; the list is filled only once service discovery has finished.
        return mGatt.getServices();
    }

    //--------------------------------------------------------------------------
    private static BluetoothAdapter.LeScanCallback mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A new TelphoneDevice per callback, carrying the RSSI of this one advertisement.
            TelphoneDevice mDevice = new TelphoneDevice(device);
            mDevice.setType(TelphoneDevice.TEL_DEV_TYPE_BLE);
            mDevice.setRssi(rssi);
            mTelphoneConnector.onDiscovered(mDevice);
        }
    };

    private static final BluetoothGattCallback mGattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.w(tag, "onConnectionStateChange: State = " + Integer.toString(status) + " newState = " + Integer.toString(newState));

            TelphoneDevice device = new TelphoneDevice(gatt.getDevice());
            device.setType(TelphoneDevice.TEL_DEV_TYPE_BLE);

            // Only CONNECTED and DISCONNECTED are handled; the status argument is logged but not
            // checked.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    // The device is not reported yet; onConnected waits until the required service
                    // is found.
                    gatt.discoverServices();
                    mConnectState = newState;
                    break;
                }
                // Reached when the remote side or the stack drops a link whose callback is still
                // registered.
                case BluetoothProfile.STATE_DISCONNECTED: {
                    mConnectState = newState;
                    device.setConn(TelphoneDevice.TEL_DEV_STATE_DISCONNECTED);
                    mTelphoneConnector.onDisconnected(device);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) return;

            List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
            for (BluetoothGattService ser : bluetoothGattServices) {
                Log.e(tag, "-->service uuid:" + ser.getUuid());
            }

            BluetoothGattService localService = gatt.getService(FTDI_SERIAL_SERVICE);
            // Dropping the link here skips onConnected. close() unregisters the callback, so no
            // onDisconnected follows either; the state is set here so a later connect links again.
            if (localService == null) {
                Log.w(tag, "-该周边设备没有数据传输服务");
                gatt.close();
                gatt.disconnect();
                mConnectState = BluetoothProfile.STATE_DISCONNECTED;
                return;
            }

            // Kept in the static field that every later write goes through.
            mCharacteristic = localService.getCharacteristic(FTDI_SERIAL_CHARACT);
            if (mCharacteristic == null) {
                Log.i(tag, "该周边设备没有数据传输特征");
                gatt.close();
                gatt.disconnect();
                mConnectState = BluetoothProfile.STATE_DISCONNECTED;
                return;
            }

            TelphoneDevice device = new TelphoneDevice(gatt.getDevice());
            device.setType(TelphoneDevice.TEL_DEV_TYPE_BLE);
            device.setConn(TelphoneDevice.TEL_DEV_STATE_CONNECTED);
            mTelphoneConnector.onConnected(device);

            // In box-update mode notifications stay off. Otherwise only local delivery is enabled;
            // no descriptor is written, unlike in setCharacteristic.
            if (!mIsBoxUpdate) {
                gatt.setCharacteristicNotification(mCharacteristic, true);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();

            // Built from the linked device's name and address only; its connection state keeps the
            // default.
            TelphoneDevice device = new TelphoneDevice();
            BluetoothDevice bleDevice = gatt.getDevice();
            device.setType(TelphoneDevice.TEL_DEV_TYPE_BLE);
            device.setName(bleDevice.getName());
            device.setAddr(bleDevice.getAddress());

            // The raw notification bytes are passed to the connector without parsing.
            mTelphoneConnector.onReceivedData(device, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Cleared whatever the status, so a failed write also frees the slot for the next one.
            mBusy = false;
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.i(tag, "周边设备" + gatt.getDevice().getAddress() + " 信号强度:" + Integer.toString(rssi));
        }
    };
}
