/*
 * Declares what a central-side Bluetooth link offers its callers: a readiness check, scanning,
 * connecting to one TelphoneDevice, reading signal strength, writing bytes to a characteristic,
 * toggling its notifications and listing the remote GATT services. Boolean results report whether
 * a request was accepted.
 */
package net.evdenex.app.telphone.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface TelphoneCentra {
    public abstract boolean isInitialized();

    public abstract void setIsboxUpdate(boolean isUpdate);

    public abstract boolean startDiscover();

    public abstract void stopDiscover();

    public abstract boolean connect(TelphoneDevice device);

    public abstract void readRssi();

    public abstract void disconnect();

    public abstract boolean writeData(TelphoneDevice device, byte[] data);

    public abstract boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] values);

    public abstract boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value);

    public abstract boolean setCharacteristic(BluetoothGattCharacteristic characteristic,
                                              boolean enabled);

    public abstract List<BluetoothGattService> getService();
}
