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
 * 第二部分 (多字节数值均为小端序; 时间为 2012-01-01 00:00:00 本地时间起的秒数; 应答状态 0 成功):
 *   0x40 读设置 -> 22 字节设置块 (布局见 RecordSettingActivity.readPhoneSet)
 *   0x41 读对外前缀 -> ASCII; 0x42 读区号 -> ASCII
 *   0x43 设对外前缀 [启用][ASCII]; 0x44 设区号 [启用][ASCII]
 *   0x45-0x4A 开关 [0/1]: 麦克风增益 b0.2, 拨号外线 b0.3, 充电模式 b0.4, 来电振铃 b0.5, 蓝牙优先 b0.6, 蓝牙振铃 b0.7
 *   0x4B 蓝牙音频互换 [0-3]; 0x4C-0x4F 开关 [0/1]: 优先音效 b1.2, 信箱功能 b1.3, 删除录音 b1.4, 忙音检测 b1.5
 *   0x50 内线回拨位数 [2-8]; 0x51 拨号超时 [2-99, 单位 10 秒]; 0x52 蓝牙延时 [0-99]; 0x53 信箱录音模式 [0-2]
 *   0x54 录音时长 [2]; 0x55 信箱录音时长 [2] (30-5999 秒); 0x56 留言等待铃声 [0-19]
 *   0x57 闹钟 [时][分] (全 0 关闭); 0x58 免扰时段 [始时][始分][终时][终分] (全 0 关闭); 0x59 恢复出厂设置
 *   0x5A 输入密码 [用户类型][ASCII] (错误时另发 21); 0x5B 密码模式 [0 无, 1 搜索和删除要密码, 2 删除要密码]
 *   0x60 搜索录音 [开始 4][结束 4 (0 不限)][类型位 2][最短 2][最长 2 (都 0 不限)][号码 ASCII]
 *        (要密码时发 65, 盒子忙时发 23); 0x61 下一页; 0x62 结束搜索
 *   0x63 播放 [开始时间 4][起始秒 2]; 0x64 跳到 [秒 2]; 0x65 暂停/继续; 0x66 停止; 0x67 删除录音 [开始时间 4] (要密码时发 45)
 *   0x68 音乐闹铃 [命令][序号]; 0x69 音乐铃声 [命令][序号]: 命令 0 默认铃声, 1 发来铃声列表, 0x08 试听, 0xEE 确认 (序号 0 不变)
 *   事件 0xF0 录音 [类型][振铃次数][开始时间 4][时长 2][号码 ASCII], 每页最多若干条, 没有更多时发 22
 *   事件 0xF1 结果码 [码][值1 2][值2 2] -> onSearchError; 50 = 播放进度 (当前第几秒, 从 1 起; 时长), 每秒一次
 *   事件 0xF2 铃声 [是否闹铃][序号, 从 1 起][名称 UTF-8] -> onMusicAlarm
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

    private static final java.nio.charset.Charset TEXT_ASCII = java.nio.charset.StandardCharsets.US_ASCII;
    private static final java.nio.charset.Charset TEXT_UTF8 = java.nio.charset.StandardCharsets.UTF_8;
    /** 第二部分的事件码 */
    private static final int EVT_RECORD_FOUND = 0xF0;   // 一条录音记录
    private static final int EVT_RECORD_CODE = 0xF1;     // 结果码 + 两个 16 位值
    private static final int EVT_MUSIC_RING = 0xF2;    // 一首铃声

    /** 第二部分的事件 (0xF0-0xFF); 处理了返回 true */
    private boolean onPart2Event(int cmd, byte[] params) {
        switch (cmd) {
            case EVT_RECORD_FOUND: {
                // [类型][振铃次数][开始时间 4][时长 2][号码...]
                if (params.length < 8) return false;
                final BluetoothRecord record = new BluetoothRecord();
                record.setType(params[0]);
                record.setRingSum(params[1] & 0xFF);
                record.setCallTimeInterval(littleEndian(params, 2, 4));
                record.setRecordLong((int) littleEndian(params, 6, 2));
                record.setRecordNum(new String(params, 8, params.length - 8, TEXT_ASCII));
                dispatch(new ObserverCall() {
                    @Override
                    public void call(EvdenexTelphone observer) {
                        observer.onRecordReceive(record);
                    }
                });
                return true;
            }
            case EVT_RECORD_CODE: {
                // [结果码][值1 2][值2 2]
                if (params.length < 5) return false;
                final int code = params[0] & 0xFF;
                final int a2 = (int) littleEndian(params, 1, 2);
                final int a3 = (int) littleEndian(params, 3, 2);
                dispatch(new ObserverCall() {
                    @Override
                    public void call(EvdenexTelphone observer) {
                        observer.onSearchError(code, a2, a3);
                    }
                });
                return true;
            }
            case EVT_MUSIC_RING: {
                // [是否闹铃][铃声序号][名称 UTF-8]
                if (params.length < 2) return false;
                final boolean isAlarm = params[0] != 0;
                final short index = (short) (params[1] & 0xFF);
                final String name = new String(params, 2, params.length - 2, TEXT_UTF8);
                dispatch(new ObserverCall() {
                    @Override
                    public void call(EvdenexTelphone observer) {
                        observer.onMusicAlarm(index, name, isAlarm);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /** 小端序的 n 字节 */
    private static byte[] littleEndian(long value, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    private static long littleEndian(byte[] data, int off, int n) {
        long value = 0;
        for (int i = n - 1; i >= 0; i--) {
            value = value << 8 | (data[off + i] & 0xFF);
        }
        return value;
    }

    private static byte[] joinBytes(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }

    private static byte[] asciiBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(TEXT_ASCII);
    }

    /** 毫秒时间 -> 2012-01-01 00:00:00 (本地时间) 起的秒数; 更早的时间为 0 */
    private static long interval2012(long millis) {
        BluetoothRecord time = new BluetoothRecord();
        time.setRecordTime(new Date(millis));
        return Math.max(0, time.getCallTimeInterval());
    }

    private boolean flag(int cmd, boolean on) {
        return command(cmd, (byte) (on ? 1 : 0));
    }

    public boolean inputPassword(int userType, String pwd) {
        return command(0x5A, joinBytes(new byte[]{(byte) userType}, asciiBytes(pwd)));
    }

    public boolean setUserPass(byte option) { return command(0x5B, option); }

    /** 盒子的全部设置 (22 字节, 布局见 RecordSettingActivity.readPhoneSet); 失败返回 null */
    public byte[] readPhoneSetting() { return request(0x40); }

    public String readOutNum() { return readText(0x41); }
    public String readAreaCode() { return readText(0x42); }

    private String readText(int cmd) {
        byte[] data = request(cmd);
        return data == null ? null : new String(data, TEXT_ASCII);
    }

    public boolean setOutNum(String num, boolean enable) {
        return command(0x43, joinBytes(new byte[]{(byte) (enable ? 1 : 0)}, asciiBytes(num)));
    }

    public boolean setLocalAreaCode(String code, boolean enable) {
        return command(0x44, joinBytes(new byte[]{(byte) (enable ? 1 : 0)}, asciiBytes(code)));
    }

    public boolean setMikeVolue(boolean enhanced) { return flag(0x45, enhanced); }
    public boolean setFieldNum(boolean on) { return flag(0x46, on); }
    public boolean setChargeMode(boolean repair) { return flag(0x47, repair); }
    public boolean setCallRining(boolean on) { return flag(0x48, on); }
    public boolean setBlueyouxian(boolean on) { return flag(0x49, on); }
    public boolean setBlueCallRining(boolean on) { return flag(0x4A, on); }
    public boolean setBlueAudioSwap(byte swap) { return command(0x4B, swap); }
    public boolean setCompetence(boolean on) { return flag(0x4C, on); }
    public boolean setAudoRecord(boolean on) { return flag(0x4D, on); }
    public boolean setRecordDel(boolean on) { return flag(0x4E, on); }
    public boolean setBusyToneDetection(boolean on) { return flag(0x4F, on); }
    public boolean setInlineLen(int len) { return command(0x50, (byte) len); }
    public boolean setOutTime(byte tens) { return command(0x51, tens); }
    public boolean setBlueDelayTime(int delay) { return command(0x52, (byte) delay); }
    public boolean setRecodingMode(byte mode) { return command(0x53, mode); }
    public boolean setRecordTime(long seconds) { return command(0x54, littleEndian(seconds, 2)); }
    public boolean setMessageTime(long seconds) { return command(0x55, littleEndian(seconds, 2)); }
    public boolean setMessageRing(byte rings) { return command(0x56, rings); }

    /** packed = 分 << 8 | 时; 0 关闭闹钟 */
    public boolean setPhoneAlarm(long packed) { return command(0x57, littleEndian(packed, 2)); }

    /** 两端都按 分 << 8 | 时 打包; (0, 0) 关闭免扰时段 */
    public boolean setFreeTime(long start, long end) {
        return command(0x58, joinBytes(littleEndian(start, 2), littleEndian(end, 2)));
    }

    public boolean setRestore() { return command(0x59); }

    /**
     * 搜索盒子里的录音。时间为毫秒, 2012-01-01 即不限; typeMask 的位同 SearchRecordFragment;
     * 时长为秒, 两者都为 0 不限; number 为空不限。结果经 onRecordReceive 逐条到达, 一次一页。
     */
    public void searchRecord(long startMs, long endMs, long typeMask, long minSec, long maxSec, String number) {
        command(0x60, joinBytes(littleEndian(interval2012(startMs), 4), littleEndian(interval2012(endMs), 4), littleEndian(typeMask, 2),
                littleEndian(minSec, 2), littleEndian(maxSec, 2), asciiBytes(number)));
    }

    public void searchNext() { command(0x61); }
    public void stopSearch() { command(0x62); }

    /** 在盒子上播放开始时间为 interval 的录音, 从第 startSec 秒起; 进度经 onSearchError(50, 位置, 时长) */
    public void playRecordByTime(long interval, int startSec) {
        command(0x63, joinBytes(littleEndian(interval, 4), littleEndian(startSec, 2)));
    }

    public void playRecord(int sec) { command(0x64, littleEndian(sec, 2)); }
    public void pauseRecord() { command(0x65); }
    public void stopPlay() { command(0x66); }
    public boolean delRecordByTime(long interval) { return command(0x67, littleEndian(interval, 4)); }

    /** cmd: 0 默认铃声, 1 音乐 (盒子发来铃声列表), 0x08 试听 index, 0xEE 确认 index (0 不变) */
    public boolean setMusicAlarm(byte cmd, byte index) { return command(0x68, cmd, index); }
    public boolean setMusicRing(byte cmd, byte index) { return command(0x69, cmd, index); }

    // ---------------------------------------------------------------- 固件升级
    public void setFirmwareUpdater(TelphoneFirmwareConnector updater) { }
    public boolean enterFirmwareLiveUp() { return false; }
    public void leaveFirmwareLiveUp() { }
    public boolean writeFirmwareData(byte[] frame) { return false; }
    public boolean writeFirmwareData(BluetoothGattCharacteristic c, byte[] value) { return false; }
    public boolean writeFirmwareData(BluetoothGattCharacteristic c, byte value) { return false; }
    public List<BluetoothGattService> gattServices() { return null; }
    public boolean enableNotification(BluetoothGattCharacteristic c, boolean enable) { return false; }
    public void isboxUpdate(boolean update) { }
    public boolean getIsBox() { return false; }
}
