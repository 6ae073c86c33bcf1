package com.evdenex.btphone.utils;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothConnectReceiver extends BroadcastReceiver {  
	String strPsw = "1234";
    
    boolean IsNmphoneBT21(BluetoothDevice bd)
    {
    	String strName = bd.getName();
    	if(strName.contains("BTPH") || strName.contains("BTHP"))
    		return true;
    	else 
    		return false;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {  
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(IsNmphoneBT21(btDevice))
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
