package net.evdenex.app.telphone.core;

/**
 * Callbacks for discovery, connection and call-state changes, plus delivery of each
 * BluetoothRecord, of search result codes with their two values and of ring entries.
 */
public interface EvdenexTelphone {
    public abstract void onDiscover(TelphoneDevice device);

    public abstract void onConnected(TelphoneDevice device);

    public abstract void onDisConnected(TelphoneDevice device);

    public abstract void onStateChange(TelphoneState state);

    public abstract void onOffhook();

    public abstract void onIncomingCall();

    public abstract void onPhoneCall();

    public abstract void onHangup();

    public abstract void onRemoteHangup();

    public abstract void onAuthenticated();

    public abstract void onSearchError(int code, int value1, int value2);

    public abstract void onRecordReceive(BluetoothRecord record);

    public abstract void onMusicAlarm(short index, String ringName, boolean isAlarm);

    public abstract void onShowCallerId(boolean isDisplay, String phoneNum);
}
