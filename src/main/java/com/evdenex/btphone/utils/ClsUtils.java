package com.evdenex.btphone.utils;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙配对工具
 */
public class ClsUtils {

    /**
     * 设置配对的PIN码
     *
     * @param btClass 设备的类 (BluetoothDevice.setPin 为公开方法, 无需反射)
     * @param device  要配对的设备
     * @param str     PIN码
     * @return 是否设置成功
     */
    public static boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice device, String str) throws Exception {
        return device.setPin(str.getBytes());
    }
}
