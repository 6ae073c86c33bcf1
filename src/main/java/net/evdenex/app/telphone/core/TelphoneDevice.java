/*
 * Holds the basic facts about one remote device: type, name, address, signal strength and
 * connection state, all as plain mutable fields. An instance is built empty or from an Android
 * BluetoothDevice. toString labels the type through getTypeName.
 */
package net.evdenex.app.telphone.core;

import android.bluetooth.BluetoothDevice;

/**
 * 远程设备基本信息
 */

public class TelphoneDevice {

    /**
     * Connection-state values for the conn field; they overlap the type values, e.g. 0 means both
     * disconnected and no type.
     */
    public static final int TEL_DEV_STATE_DISCONNECTED = 0x00;
    public static final int TEL_DEV_STATE_CONNECTED = 0x01;
    public static final int TEL_DEV_STATE_PAIRED =  0x02;
    public static final int TEL_DEV_TYPE_NONE = 0x00;       //未定义
    public static final int TEL_DEV_TYPE_BLE = 0x01;        //蓝牙4.0 BLE
    public static final int TEL_DEV_TYPE_SPP = 0x02;        //蓝牙2.0 SPP
    public static final int TEL_DEV_TYPE_WIFI = 0x03;       //无线Wifi

    private int type; //设备类型
    private String name; //设备名称
    private String addr; //设备地址
    private int rssi; //信号强度
    private int conn; //连接状态

    /**
     * Neither constructor sets type, so it stays 0 (TEL_DEV_TYPE_NONE) until setType is called.
     */
    public TelphoneDevice(){
        name = "";
        addr = "";
        rssi = 0;
        conn = 0;
    }

    @Override
    public String toString() {

        String str = "TelphoneDevice{";
        str += "类型 " + getTypeName(getType()) + " 地址 " + getAddr() + " 名称 " + getName() + " 信号 " + getRssi() + " 连接 " + getConn() + "}";
        return str;
    }

    public TelphoneDevice(BluetoothDevice dev){
        // Carriage returns and line feeds are stripped so the name keeps toString on one line; a
        // null name becomes empty.
        if (null != dev.getName()){
            name = dev.getName().replaceAll("\r", "").replaceAll("\n", "");
        } else{
            name = "";
        }

        addr = dev.getAddress();
        rssi = 0;
        conn = 0;
    }

    public String getName(){
        return name;
    }
    public String getAddr(){
        return addr;
    }
    public int getType() { return type; }
    public int getRssi() {
        return rssi;
    }
    public int getConn(){ return conn; }

    public void setAddr(String val){
        addr = val;
    }
    public void setConn(int val) {
        conn = val;
    }
    public void setName(String val){
        name = val;
    }
    public void setRssi(int val){
        rssi = val;
    }
    public void setType(int val){ type = val; }

    /**
     * Any value outside the four type constants, e.g. 7, gets the unknown label.
     */
    private String getTypeName(int type){

        String str = "";

        switch (type){
            case TEL_DEV_TYPE_BLE: str = "蓝牙4.0 BLE"; break;
            case TEL_DEV_TYPE_SPP: str = "蓝牙2.0 SPP"; break;
            case TEL_DEV_TYPE_WIFI: str = "无线WiFi"; break;
            case TEL_DEV_TYPE_NONE: str = "未定义"; break;
            default: str = "未知"; break;
        }

        return str;
    }
}
