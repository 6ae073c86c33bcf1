/*
 * Connects firmware updating to the phone link. It implements TelphoneFirmwareConnector to receive
 * connect, disconnect and data events for a TelphoneDevice, and reports through a single
 * OnFirmwareUpdate listener.
 */
package com.evdenex.app.telphone.firmware;

import android.content.Context;

import java.util.Date;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.TelphoneDevice;
import net.evdenex.app.telphone.core.TelphoneFirmwareConnector;

/**
 * mPhone is the shared EvdenexSmartPhone instance, taken at construction.
 */
public class FirmwareUpdater implements TelphoneFirmwareConnector{
    protected static final String tag =FirmwareUpdater. class.getSimpleName();
    protected Context mContext;
    protected EvdenexSmartPhone mPhone;
    protected OnFirmwareUpdate mCallBack;

    public FirmwareUpdater(Context ctx){
        mContext =ctx;
        mPhone = EvdenexSmartPhone.getInstance();
    }

    /**
     * Replaces any previous listener; mCallBack stays null until this is called.
     */
    public void setOnFirmwareUpdate(OnFirmwareUpdate handler){
        mCallBack=handler;
    }

    public void startUpdate(){

    }

    public void cancelUpdate(){

    }

    @Override
    public void onConnected(TelphoneDevice tPhone){

    }

    @Override
    public void onDisconnected(TelphoneDevice tPhone){

    }

    @Override
    public void onReceivedData(TelphoneDevice tPhone, byte buf[]){

    }

    /**
     * onStart's parameters match the version parts and build time that FirmwareFile exposes.
     */
    public interface OnFirmwareUpdate{
        void onStart(int nMajorVersion, int nMinorVersion, Date buildTime, long fileSize);
        void onUpdate(long updatedSize);
        void onMessage(String msg, int msgID);
        void onFinished(boolean result);
    }

}
