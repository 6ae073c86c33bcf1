package net.evdenex.app.telphone.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 话机盒子的指令接口 (进程内单例)。
 *
 * 帧格式 (与 FirmwareUpdaterDualChip.transferData 的引导程序帧相同):
 *   [n][~n][cmd][params...][crc低][crc高]
 * n 为不含 CRC 的长度 (3 + 参数长度), CRC 为 com.evdenex.app.telphone.firmware.CRC.CheckCRC,
 * 计算第 2 字节 (cmd) 到第 n-1 字节。应答回送同一 cmd, 参数第一字节为状态 (0 成功), 其后为数据。
 * 盒子主动上报的事件使用 0xE0 以上的 cmd。
 *
 * 指令码: 0x01-0x3F 连接、状态、通话、通话记录、标识 (第一部分); 0x40-0x6F 设置、密码、录音、音乐
 * (第二部分); 0x70-0x7F 固件升级。事件: 0xE0-0xEF 第一部分, 0xF0-0xFF 第二部分。
 * (TODO: 每个指令码的表)
 *
 * 固件升级: 0x70 进入升级模式 (无参数), 盒子应答后切换到引导程序, 此后的帧由引导程序处理
 * (双芯片: FirmwareUpdaterDualChip 的帧; 单芯片: BLE OAD 服务), 直到引导程序启动新固件。
 */
public class EvdenexSmartPhone implements TelphoneConnector {
    public static TelphoneState mPhoneState = new TelphoneState();
    private static EvdenexSmartPhone instance;
    private final List<EvdenexTelphone> observers = new CopyOnWriteArrayList<>();

    public static synchronized EvdenexSmartPhone getInstance() {
        if (instance == null) {
            instance = new EvdenexSmartPhone();
        }
        return instance;
    }

    /** 十六进制字符串, 供日志使用 */
    public static String echoBytes(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- 收发机制 (第一部分实现)

    /** 调用每个观察者 (不在接收线程上) */
    interface ObserverCall {
        void call(EvdenexTelphone observer);
    }

    private void dispatch(final ObserverCall call) {
        // TODO
    }

    /** 发送指令并等待该指令的应答; 成功时返回状态字节之后的数据, 未连接、超时或状态非 0 返回 null */
    private byte[] request(int cmd, byte... params) {
        return null; // TODO
    }

    /** 发送指令并等待成功应答 */
    private boolean command(int cmd, byte... params) {
        return request(cmd, params) != null;
    }

    // ---------------------------------------------------------------- 连接
    public void Initialize(Context ctx, int devType) { }
    public boolean isInitialize() { return false; }
    public void setOEMCode(String code) { }
    public boolean isConnected() { return false; }
    public TelphoneDevice getCurrentDevice() { return null; }
    public void addObserver(EvdenexTelphone o) { if (!observers.contains(o)) observers.add(o); }
    public void removeObserver(EvdenexTelphone o) { observers.remove(o); }

    @Override public boolean connect(TelphoneDevice device) { return false; }
    @Override public void disconnect() { }
    @Override public boolean startDiscover() { return false; }
    @Override public void stopDiscover() { }
    @Override public void onDiscovered(TelphoneDevice device) { }
    @Override public void onConnected(TelphoneDevice device) { }
    @Override public void onDisconnected(TelphoneDevice device) { }
    @Override public void onReceivedData(TelphoneDevice device, byte[] data) { }
    @Override public void onReceivedWrite(TelphoneDevice device, byte[] data) { }

    // ---------------------------------------------------------------- 状态、鉴权
    public TelphoneState readPhoneState() { return null; }
    public boolean ismAuthenti() { return false; }

    // ---------------------------------------------------------------- 通话
    public boolean offHook() { return false; }
    public boolean hangup() { return false; }
    public boolean forceHangup() { return false; }
    public boolean flashCutOff(byte units) { return false; }
    public boolean dialupWithNumber(String number, boolean offHookFirst) { return false; }
    public String readDialBuffer() { return ""; }
    public TelphoneCallLog readCurrentCallInfo() { return null; }
    public boolean muteToneCtrl(byte on) { return false; }
    public boolean busyToneCtrl(boolean on) { return false; }
    public boolean ringToneCtrl(boolean on) { return false; }
    public boolean syncDateTime() { return false; }

    // ---------------------------------------------------------------- 盒子的通话记录
    public byte readCallLogCount() { return 0; }
    public TelphoneCallLog readCallLogWithIndex(byte index) { return null; }
    public boolean deleteCallLogWithIndex(byte index) { return false; }
    public boolean deleteCallLogWithDate(Date date) { return false; }

    // ---------------------------------------------------------------- 标识、功能键
    public int readFirmwareVersion() { return 0; }
    public String readMACAddress() { return null; }
    public byte[] readMCUIdentifier() { return null; }
    public String readMacAddrByIndex(byte index) { return null; }
    public byte readBluetoothNum() { return 0; }
    public boolean setBluetoothNum(byte num, boolean save) { return false; }
    public String readBluetoothName() { return null; }
    public boolean setBluetoothName(String name, boolean save) { return false; }
    public String readHotlineNumber() { return null; }
    public boolean setHotlineNumber(String number) { return false; }
    public String readFunctionKeyStore(byte key) { return ""; }
    public boolean setFunctionKeyStore(byte key, String number) { return false; }
    public byte readFlashOffDelay() { return 0; }
    public boolean setFlashOffDelay(byte units) { return false; }

    // ---------------------------------------------------------------- 第二部分: 设置、密码、录音、音乐

    /** 第二部分的事件 (0xF0-0xFF); 处理了返回 true */
    private boolean onPart2Event(int cmd, byte[] params) {
        return false; // TODO
    }

    public boolean inputPassword(int userType, String pwd) { return false; }
    public boolean setUserPass(byte option) { return false; }
    public byte[] readPhoneSetting() { return null; }
    public String readOutNum() { return null; }
    public String readAreaCode() { return null; }
    public boolean setOutNum(String num, boolean enable) { return false; }
    public boolean setLocalAreaCode(String code, boolean enable) { return false; }
    public boolean setInlineLen(int len) { return false; }
    public boolean setOutTime(byte tens) { return false; }
    public boolean setBlueDelayTime(int delay) { return false; }
    public boolean setRecordTime(long seconds) { return false; }
    public boolean setMessageTime(long seconds) { return false; }
    public boolean setMessageRing(byte rings) { return false; }
    public boolean setRecodingMode(byte mode) { return false; }
    public boolean setBlueAudioSwap(byte swap) { return false; }
    public boolean setMikeVolue(boolean enhanced) { return false; }
    public boolean setBusyToneDetection(boolean on) { return false; }
    public boolean setChargeMode(boolean repair) { return false; }
    public boolean setCompetence(boolean on) { return false; }
    public boolean setPhoneAlarm(long packed) { return false; }
    public boolean setFreeTime(long start, long end) { return false; }
    public boolean setRestore() { return false; }
    public boolean setFieldNum(boolean on) { return false; }
    public boolean setCallRining(boolean on) { return false; }
    public boolean setBlueyouxian(boolean on) { return false; }
    public boolean setBlueCallRining(boolean on) { return false; }
    public boolean setAudoRecord(boolean on) { return false; }
    public boolean setRecordDel(boolean on) { return false; }
    public void searchRecord(long startMs, long endMs, long typeMask, long minSec, long maxSec, String number) { }
    public void searchNext() { }
    public void stopSearch() { }
    public void playRecordByTime(long interval, int startSec) { }
    public void playRecord(int sec) { }
    public void pauseRecord() { }
    public void stopPlay() { }
    public boolean delRecordByTime(long interval) { return false; }
    public boolean setMusicAlarm(byte cmd, byte index) { return false; }
    public boolean setMusicRing(byte cmd, byte index) { return false; }

    // ---------------------------------------------------------------- 固件升级
    private static final int CMD_FW_LIVEUP = 0x70;
    TelphoneCentra central; TelphoneDevice currentDevice; volatile TelphoneFirmwareConnector firmwareUpdater; // TEMP

    /** setFirmwareUpdater 给的升级程序, enterFirmwareLiveUp 后挂到 firmwareUpdater 上 */
    private TelphoneFirmwareConnector liveUpUpdater;

    /** 升级开始前设置; 进入升级模式后, 连接、断开和收到的每一块数据 (不解析) 都交给它 */
    public void setFirmwareUpdater(TelphoneFirmwareConnector updater) {
        liveUpUpdater = updater;
    }

    /** 请盒子进入引导程序; 此后收到的数据都交给升级程序, 直到 leaveFirmwareLiveUp */
    public boolean enterFirmwareLiveUp() {
        boolean r = command(CMD_FW_LIVEUP);
        firmwareUpdater = liveUpUpdater;
        return r;
    }

    /** 升级结束: 收到的数据重新按指令应答解析 */
    public void leaveFirmwareLiveUp() {
        firmwareUpdater = null;
        liveUpUpdater = null;
    }

    /** 原样发送一帧引导程序数据 */
    public boolean writeFirmwareData(byte[] frame) {
        TelphoneDevice device = currentDevice;
        return central != null && device != null && central.writeData(device, frame);
    }

    public boolean writeFirmwareData(BluetoothGattCharacteristic c, byte[] value) {
        return central != null && central.writeCharacteristic(c, value);
    }

    public boolean writeFirmwareData(BluetoothGattCharacteristic c, byte value) {
        return central != null && central.writeCharacteristic(c, value);
    }

    /** 已连接 BLE 设备的服务 (SPP 为 null) */
    public List<BluetoothGattService> gattServices() {
        return central == null ? null : central.getService();
    }

    public boolean enableNotification(BluetoothGattCharacteristic c, boolean enable) {
        return central != null && central.setCharacteristic(c, enable);
    }

    /** 单芯片升级期间, 连接后不打开数据特征的通知 */
    public void isboxUpdate(boolean update) {
        if (central != null) central.setIsboxUpdate(update);
    }

    /** 固件主版本为 11 的是盒子 (AboutActivity 的区分) */
    public boolean getIsBox() {
        int version = readFirmwareVersion();
        return version > 0 && ((version >> 8) & 0xFF) == 11;
    }
}
