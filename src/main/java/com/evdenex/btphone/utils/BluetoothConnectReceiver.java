package com.evdenex.btphone.utils;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.TelphoneDevice;

public class BluetoothConnectReceiver extends BroadcastReceiver {  
	String strPsw = "1234";
    
    boolean IsNmphoneBT21(BluetoothDevice bd)
    {
    	String strName = bd.getName();
    	if(strName != null && (strName.contains("BTPH") || strName.contains("BTHP")))
    		return true;
    	else 
    		return false;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {  
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // 名字可以仿冒: 只给本应用正在连接的盒子自动配对
            TelphoneDevice target = EvdenexSmartPhone.getInstance().getTargetDevice();
            if(IsNmphoneBT21(btDevice) && target != null && btDevice.getAddress().equalsIgnoreCase(target.getAddr()))
            {
            	try {
	            	// 自动配对: 设置PIN
            		ClsUtils.setPin(btDevice.getClass(), btDevice, strPsw);
					} catch (Exception e) {
					e.printStackTrace();
				}
            }
        } 

    }  
}
