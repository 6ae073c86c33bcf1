package net.evdenex.app.telphone.core;

/**
 * Callbacks for discovery, connection and call-state changes, plus delivery of each
 * BluetoothRecord and of search errors with their ring, record and play counters.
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

    public abstract void onSearchError(int ringSum, int recordIndex, int playIndex);

    public abstract void onRecordReceive(BluetoothRecord recode);

    public abstract void onMusicAlarm(short status, String commandType, boolean enable);

    public abstract void onShowCallerId(boolean isDisplay, String phoneNum);
}
