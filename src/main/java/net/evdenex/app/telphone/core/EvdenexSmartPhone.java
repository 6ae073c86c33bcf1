package net.evdenex.app.telphone.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.evdenex.app.telphone.firmware.CRC;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 话机盒子的指令接口 (进程内单例)。
 *
 * 帧格式 (与 FirmwareUpdaterDualChip.transferData 的引导程序帧相同):
 *   [n][~n][cmd][params...][crc低][crc高]
 * n 为不含 CRC 的长度 (3 + 参数长度), CRC 为 com.evdenex.app.telphone.firmware.CRC.CheckCRC,
 * 计算第 2 字节 (cmd) 到第 n-1 字节。应答回送同一 cmd, 参数第一字节为状态 (0 成功), 其后为数据。
 * 盒子主动上报的事件使用 0xE0 以上的 cmd。
 *
 * 指令码: 0x01-0x3F 连接、状态、通话、通话记录、标识; 0x40-0x6F 设置、密码、录音、音乐;
 * 0x70-0x7F 固件升级。事件: 0xE0-0xEF 状态和通话, 0xF0-0xFF 录音和铃声。
 * 多字节数值低字节在前; 字符串为 UTF-8; 时间为 2012-01-01 00:00:00 (本地) 起的秒数, 4 字节。
 *
 * 指令     参数                         应答数据 (状态字节之后)
 * 0x01 读状态  -                        状态字 2 字节 (见下)
 * 0x02 鉴权    OEM 码                   - (状态 0 = 通过)
 * 0x10 摘机    -                        -
 * 0x11 挂机    -                        -
 * 0x12 强制挂机 -                       -
 * 0x13 闪断    时长 (10ms)               -
 * 0x14 拨号    先摘机(0/1), 号码          -
 * 0x15 读拨号缓存 -                      号码
 * 0x16 读当前通话 -                      通话记录 (同 0x21)
 * 0x17 静音    0/1                      -
 * 0x18 盲音监测 0/1                      -
 * 0x19 座机振铃 0/1                      -
 * 0x1A 设置时间 时间                      -
 * 0x20 读通话记录数 -                     条数
 * 0x21 读通话记录 序号 (从 1 起, 1 为最新)  类型, 时间, 时长 2 字节 (秒), 号码
 * 0x22 按序号删除通话记录 序号             -
 * 0x23 按时间删除通话记录 时间             -
 * 0x30 读固件版本 -                      主版本, 次版本
 * 0x31 读蓝牙地址 -                      6 字节
 * 0x32 读 MCU ID -                      ID 字节
 * 0x33 读模块地址 序号 (1/2)              6 字节, 无地址时为空
 * 0x34 读蓝牙序号 -                      序号
 * 0x35 设蓝牙序号 序号, 保存(0/1)          -
 * 0x36 读蓝牙名称 -                      名称
 * 0x37 设蓝牙名称 保存(0/1), 名称          -
 * 0x38 读热线号码 -                      号码
 * 0x39 设热线号码 号码                    -
 * 0x3A 读功能键 键号 (1-12)               号码, 空键为空
 * 0x3B 设功能键 键号, 号码                 -
 * 0x3C 读闪断时长 -                      时长 (10ms)
 * 0x3D 设闪断时长 时长 (10ms)              -
 * (0x40-0x6F: 设置、密码、录音、音乐, 见下)
 * (0x70-0x7F: 固件升级)
 *
 * 事件     参数
 * 0xE0 状态    状态字 2 字节: bit0 手柄摘机, 1 振铃, 2 免提摘机, 3 线路摘机, 4 静音, 5 禁振, 6 鉴权,
 *              7 线路断开, 8 拨号缓存更新, 9 留言未读, 10 内存使用, 11 录音暂停
 * 0xE1 来电振铃 -
 * 0xE2 来电号码 FSK(1)/DTMF(0), 号码
 * 0xE3 摘机    -
 * 0xE4 挂机    -
 * 0xE5 对方未接听前挂机 -
 * 0xE6 呼叫手机 -
 * (0xF0-0xFF: 录音和铃声, 见下)
 *
 * 固件升级: 0x70 进入升级模式 (无参数), 盒子应答后切换到引导程序, 此后的帧由引导程序处理
 * (双芯片: FirmwareUpdaterDualChip 的帧; 单芯片: BLE OAD 服务), 直到引导程序启动新固件。
 *
 * 设置、密码、录音、音乐:
 * 0x40 读设置  -                        设置块 22 字节 (布局见 RecordSettingActivity.readPhoneSet)
 * 0x41 读对外前缀 -                      号码
 * 0x42 读区号  -                        区号
 * 0x43 设对外前缀 启用(0/1), 号码           -
 * 0x44 设区号  启用(0/1), 区号             -
 * 0x45-0x4A 开关 0/1: 麦克风增益 (设置块字节0 bit2), 拨号外线 bit3, 充电模式 bit4, 来电振铃 bit5,
 *              蓝牙优先 bit6, 蓝牙振铃 bit7       -
 * 0x4B 蓝牙音频互换 0-3                   -
 * 0x4C-0x4F 开关 0/1: 优先音效 (字节1 bit2), 信箱功能 bit3, 删除录音 bit4, 忙音检测 bit5   -
 * 0x50 内线回拨位数 2-8                   -
 * 0x51 拨号超时 2-99 (单位 10 秒)          -
 * 0x52 蓝牙延时 0-99                     -
 * 0x53 信箱录音模式 0-2                   -
 * 0x54 录音时长 (座机) 2 字节, 30-5999 秒   -
 * 0x55 信箱录音时长 2 字节, 30-5999 秒      -
 * 0x56 留言等待铃声 0-19                  -
 * 0x57 闹钟    时, 分 (都为 0 关闭)         -
 * 0x58 免扰时段 始时, 始分, 终时, 终分 (都为 0 关闭)   -
 * 0x59 恢复出厂设置 -                     -
 * 0x5A 输入密码 用户类型, 密码              - (错误时另发 0xF1 码 21)
 * 0x5B 密码模式 0 无, 1 搜索和删除要密码, 2 删除要密码   -
 * 0x60 搜索录音 开始时间, 结束时间 (0 不限), 类型位 2 字节 (同 SearchRecordFragment), 最短, 最长 (各 2 字节,
 *              都为 0 不限), 号码 (空则不限)    - (结果经 0xF0 一次一页; 要密码时发码 65, 盒子忙时 23)
 * 0x61 下一页  -                        -
 * 0x62 结束搜索 -                        -
 * 0x63 播放录音 开始时间, 起始秒 2 字节       - (此后每秒发码 50, 直到放完)
 * 0x64 跳到    秒 2 字节                  -
 * 0x65 暂停/继续 -                       - (状态字 bit11 随之改变)
 * 0x66 停止播放 -                        -
 * 0x67 删除录音 开始时间                   - (要密码时发码 45)
 * 0x68 音乐闹铃 命令, 铃声序号: 0 默认铃声, 1 发来铃声列表 (0xF2), 0x08 试听, 0xEE 确认 (序号 0 不变)   -
 * 0x69 音乐铃声 同 0x68                   -
 *
 * 0xF0 录音    类型 (0-9), 振铃次数, 开始时间, 时长 2 字节, 号码; 没有更多时发码 22
 * 0xF1 结果码  码, 值1 2 字节, 值2 2 字节 -> onSearchError; 码 50: 正在放第几秒 (从 1 起), 时长
 * 0xF2 铃声    是否闹铃 (0/1), 序号 (从 1 起), 名称
 */
public class EvdenexSmartPhone implements TelphoneConnector {
    private static final String tag = "EvdenexSmartPhone";
    public static TelphoneState mPhoneState = new TelphoneState();
    private static EvdenexSmartPhone instance;
    private final List<EvdenexTelphone> observers = new CopyOnWriteArrayList<>();

    private static final int CMD_READ_STATE = 0x01;
    private static final int CMD_AUTH = 0x02;
    private static final int CMD_OFFHOOK = 0x10;
    private static final int CMD_HANGUP = 0x11;
    private static final int CMD_FORCE_HANGUP = 0x12;
    private static final int CMD_FLASH = 0x13;
    private static final int CMD_DIAL = 0x14;
    private static final int CMD_READ_DIAL_BUFFER = 0x15;
    private static final int CMD_READ_CURRENT_CALL = 0x16;
    private static final int CMD_MUTE = 0x17;
    private static final int CMD_BUSY_TONE = 0x18;
    private static final int CMD_RING_TONE = 0x19;
    private static final int CMD_SET_TIME = 0x1A;
    private static final int CMD_CALLLOG_COUNT = 0x20;
    private static final int CMD_CALLLOG_READ = 0x21;
    private static final int CMD_CALLLOG_DELETE_INDEX = 0x22;
    private static final int CMD_CALLLOG_DELETE_DATE = 0x23;
    private static final int CMD_FIRMWARE_VERSION = 0x30;
    private static final int CMD_READ_MAC = 0x31;
    private static final int CMD_READ_MCU_ID = 0x32;
    private static final int CMD_READ_MAC_INDEX = 0x33;
    private static final int CMD_READ_BT_NUM = 0x34;
    private static final int CMD_SET_BT_NUM = 0x35;
    private static final int CMD_READ_BT_NAME = 0x36;
    private static final int CMD_SET_BT_NAME = 0x37;
    private static final int CMD_READ_HOTLINE = 0x38;
    private static final int CMD_SET_HOTLINE = 0x39;
    private static final int CMD_READ_FUNC_KEY = 0x3A;
    private static final int CMD_SET_FUNC_KEY = 0x3B;
    private static final int CMD_READ_FLASH_DELAY = 0x3C;
    private static final int CMD_SET_FLASH_DELAY = 0x3D;

    private static final int EVT_STATE = 0xE0;
    private static final int EVT_RING = 0xE1;
    private static final int EVT_CALLER_ID = 0xE2;
    private static final int EVT_OFFHOOK = 0xE3;
    private static final int EVT_HANGUP = 0xE4;
    private static final int EVT_REMOTE_HANGUP = 0xE5;
    private static final int EVT_PAGE = 0xE6;

    /** 应答等待时间 */
    private static final long REPLY_TIMEOUT_MS = 1500;
    /** BLE 每次写入的最大字节数 */
    private static final int BLE_PACKET_SIZE = 20;

    private TelphoneCentra central;          // 当前使用的传输
    private TelphoneCentra mCentraBLE;
    private TelphoneCentra mCentraSPP;
    private volatile TelphoneDevice currentDevice;  // connect 的目标设备
    private volatile boolean mConnected = false;   // 连接可用 (disconnect() 后立即为 false)
    private volatile boolean mLinkUp = false;       // 已报告连接, 尚未报告断开
    private volatile boolean mAuthenti = false;
    private String mOEMCode = "";
    /** 固件升级进行中时, 收到的数据和连接变化原样交给它, 不做解析 */
    private volatile TelphoneFirmwareConnector firmwareUpdater;

    /** 观察者在这个线程上按到达顺序被调用 */
    private final ExecutorService mNotifier = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "evdenex-observers");
            t.setDaemon(true);
            return t;
        }
    });

    /** 接收缓冲: 按长度字节拼帧 */
    private byte[] mRxBuffer = new byte[0];

    /** 同一时间只有一条指令在等应答 */
    private final Object mRequestLock = new Object();
    private final Object mReplyLock = new Object();
    private int mWaitCmd = -1;
    private byte[] mReply;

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

    // ---------------------------------------------------------------- 收发机制

    /** 调用每个观察者 (不在接收线程上) */
    interface ObserverCall {
        void call(EvdenexTelphone observer);
    }

    private void dispatch(final ObserverCall call) {
        mNotifier.execute(new Runnable() {
            @Override
            public void run() {
                for (EvdenexTelphone o : observers) {
                    try {
                        call.call(o);
                    } catch (Exception e) {
                        Log.e(tag, "observer", e);
                    }
                }
            }
        });
    }

    /** 发送指令并等待该指令的应答; 成功时返回状态字节之后的数据, 未连接、超时或状态非 0 返回 null */
    private byte[] request(int cmd, byte... params) {
        byte[] reply = exchange(cmd, params);
        if (reply == null || reply.length < 1 || reply[0] != 0) {
            return null;
        }
        return Arrays.copyOfRange(reply, 1, reply.length);
    }

    /** 发送指令并等待成功应答 */
    private boolean command(int cmd, byte... params) {
        return request(cmd, params) != null;
    }

    /** 发送指令并返回应答的全部参数 (含状态字节); 未连接、写入失败或超时返回 null */
    private byte[] exchange(int cmd, byte[] params) {
        if (!mConnected) {
            return null;
        }
        synchronized (mRequestLock) {
            synchronized (mReplyLock) {
                mWaitCmd = cmd;
                mReply = null;
            }
            try {
                if (!write(buildFrame(cmd, params))) {
                    return null;
                }
                long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
                synchronized (mReplyLock) {
                    while (mReply == null && mConnected) {
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) break;
                        mReplyLock.wait(left);
                    }
                    return mReply;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } finally {
                synchronized (mReplyLock) {
                    mWaitCmd = -1;
                }
            }
        }
    }

    private static byte[] buildFrame(int cmd, byte[] params) {
        int n = 3 + params.length;
        byte[] frame = new byte[n + 2];
        frame[0] = (byte) n;
        frame[1] = (byte) ~n;
        frame[2] = (byte) cmd;
        System.arraycopy(params, 0, frame, 3, params.length);
        char crc = CRC.CheckCRC(Arrays.copyOfRange(frame, 2, n), n - 2);
        frame[n] = (byte) (crc & 0xFF);
        frame[n + 1] = (byte) ((crc >> 8) & 0xFF);
        return frame;
    }

    /** 写到当前设备; BLE 每包不超过 20 字节 */
    private boolean write(byte[] data) {
        TelphoneDevice dev = currentDevice;
        TelphoneCentra centra = centraFor(dev);
        if (dev == null || centra == null) return false;
        if (dev.getType() != TelphoneDevice.TEL_DEV_TYPE_BLE) {
            return centra.writeData(dev, data);
        }
        for (int i = 0; i < data.length; i += BLE_PACKET_SIZE) {
            byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + BLE_PACKET_SIZE));
            int tries = 0;
            while (!centra.writeData(dev, part)) {
                if (++tries >= 10 || !mConnected) return false;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 拼帧: 一次收到的数据可能是半帧, 也可能是几帧; CRC 不对的帧丢弃 */
    private void receive(byte[] data) {
        synchronized (this) {
            byte[] buf = Arrays.copyOf(mRxBuffer, mRxBuffer.length + data.length);
            System.arraycopy(data, 0, buf, mRxBuffer.length, data.length);
            int pos = 0;
            while (buf.length - pos >= 2) {
                int n = buf[pos] & 0xFF;
                if (n < 3 || (byte) ~buf[pos] != buf[pos + 1]) {
                    pos++;          // 不是帧头, 跳过一个字节重新同步
                    continue;
                }
                if (buf.length - pos < n + 2) break;
                byte[] frame = Arrays.copyOfRange(buf, pos, pos + n + 2);
                pos += n + 2;
                if (!CRC.recvCRC(frame, n + 2)) {
                    Log.w(tag, "CRC 错误, 丢弃: " + echoBytes(frame));
                    continue;
                }
                handleFrame(frame[2] & 0xFF, Arrays.copyOfRange(frame, 3, n));
            }
            mRxBuffer = Arrays.copyOfRange(buf, pos, buf.length);
        }
    }

    private void handleFrame(int cmd, byte[] params) {
        if (cmd >= 0xE0) {
            if (cmd >= 0xF0) {
                onRecordMusicEvent(cmd, params);
            } else {
                onEvent(cmd, params);
            }
            return;
        }
        synchronized (mReplyLock) {
            if (cmd == mWaitCmd && mReply == null) {
                mReply = params;
                mReplyLock.notifyAll();
            }
        }
    }

    /** 盒子主动上报的状态和通话事件 (0xE0-0xEF) */
    private void onEvent(int cmd, byte[] params) {
        switch (cmd) {
            case EVT_STATE: {
                if (params.length < 2) return;
                final TelphoneState state = parseState(params);
                synchronized (mPhoneState) {
                    if (state.equals(mPhoneState)) return;
                    mPhoneState.copyFrom(state);
                }
                dispatch(new ObserverCall() {
                    public void call(EvdenexTelphone o) { o.onStateChange(state); }
                });
                break;
            }
            case EVT_RING:
                dispatch(new ObserverCall() {
                    public void call(EvdenexTelphone o) { o.onIncomingCall(); }
                });
                break;
            case EVT_CALLER_ID: {
                if (params.length < 1) return;
                final boolean fsk = params[0] != 0;
                final String number = text(params, 1);
                dispatch(new ObserverCall() {
                    public void call(EvdenexTelphone o) { o.onShowCallerId(fsk, number); }
                });
                break;
            }
            case EVT_OFFHOOK:
                dispatch(new ObserverCall() {
                    public void call(EvdenexTelphone o) { o.onOffhook(); }
                });
                break;
            case EVT_HANGUP:
                dispatch(new ObserverCall() {
                    public void call(EvdenexTelphone o) { o.onHangup(); }
                });
                break;
            case EVT_REMOTE_HANGUP:
                dispatch(new ObserverCall() {
                    public void call(EvdenexTelphone o) { o.onRemoteHangup(); }
                });
                break;
            case EVT_PAGE:
                dispatch(new ObserverCall() {
                    public void call(EvdenexTelphone o) { o.onPhoneCall(); }
                });
                break;
            default:
                break;
        }
    }

    private static TelphoneState parseState(byte[] p) {
        int bits = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
        TelphoneState s = new TelphoneState();
        s.setHandOffHook((bits & 0x001) != 0);
        s.setRinging((bits & 0x002) != 0);
        s.setFreeOffhook((bits & 0x004) != 0);
        s.setLineOffhook((bits & 0x008) != 0);
        s.setMuteState((bits & 0x010) != 0);
        s.setRingDisable((bits & 0x020) != 0);
        s.setAuthentic((bits & 0x040) != 0);
        s.setLineBreak((bits & 0x080) != 0);
        s.setDialBuffUpdate((bits & 0x100) != 0);
        s.setUnReadMessage((bits & 0x200) != 0);
        s.setMemoryUse((bits & 0x400) != 0);
        s.setRecordIsPause((bits & 0x800) != 0);
        return s;
    }

    private static String text(byte[] data, int from) {
        if (data == null || from >= data.length) return "";
        return new String(data, from, data.length - from, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] int32(long v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static String mac(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", d[i] & 0xFF));
        }
        return sb.toString();
    }

    /** [类型][时间 4][时长 2][号码] */
    private static TelphoneCallLog parseCallLog(byte[] d, int index) {
        if (d == null || d.length < 7) return null;
        TelphoneCallLog log = new TelphoneCallLog();
        log.setIndex(index);
        log.setType(d[0]);
        log.setCallTimeInterval((d[1] & 0xFFL) | (d[2] & 0xFFL) << 8 | (d[3] & 0xFFL) << 16 | (d[4] & 0xFFL) << 24);
        log.setCallLong((d[5] & 0xFF) | (d[6] & 0xFF) << 8);
        log.setCallNumber(text(d, 7));
        return log;
    }

    private TelphoneCentra centraFor(TelphoneDevice dev) {
        if (dev == null) return central;
        return dev.getType() == TelphoneDevice.TEL_DEV_TYPE_BLE ? mCentraBLE : mCentraSPP;
    }

    private static boolean sameDevice(TelphoneDevice a, TelphoneDevice b) {
        return a != null && b != null && a.getAddr() != null && a.getAddr().equalsIgnoreCase(b.getAddr());
    }

    /** 连接后的鉴权: 把 setOEMCode 给的码发给盒子, 盒子接受才算通过 */
    private void authenticate() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] reply = null;
                // 连接刚建立时写入可能还会失败, 重试几次
                for (int i = 0; i < 5 && reply == null && mConnected; i++) {
                    long start = System.currentTimeMillis();
                    reply = exchange(CMD_AUTH, bytes(mOEMCode));
                    if (System.currentTimeMillis() - start >= REPLY_TIMEOUT_MS) break;  // 盒子没有应答
                    if (reply == null) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (reply != null && reply.length > 0 && reply[0] == 0) {
                    mAuthenti = true;
                    mPhoneState.setAuthentic(true);
                    dispatch(new ObserverCall() {
                        public void call(EvdenexTelphone o) { o.onAuthenticated(); }
                    });
                } else {
                    Log.w(tag, "鉴权未通过");
                }
            }
        }, "evdenex-auth");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- 连接
    public void Initialize(Context ctx, int devType) {
        // 两种传输都在这里 (界面线程, BLE 的 Handler 要 Looper) 建好, 之后 connect 按设备类型选用
        if (mCentraBLE == null) mCentraBLE = new TelphoneCentraBLE(ctx, this);
        if (mCentraSPP == null) mCentraSPP = new TelphoneCentraSPP(ctx, this);
        if (devType == TelphoneDevice.TEL_DEV_TYPE_BLE) {
            central = mCentraBLE;
        } else if (devType == TelphoneDevice.TEL_DEV_TYPE_SPP) {
            central = mCentraSPP;
        }
    }
    public boolean isInitialize() { return central != null && central.isInitialized(); }
    public void setOEMCode(String code) { mOEMCode = code == null ? "" : code; }
    public boolean isConnected() { return mConnected; }
    public TelphoneDevice getCurrentDevice() { return mConnected ? currentDevice : null; }
    /** connect 的目标设备, 连接建立之前也有 (配对请求要认它) */
    public TelphoneDevice getTargetDevice() { return currentDevice; }
    public void addObserver(EvdenexTelphone o) { if (!observers.contains(o)) observers.add(o); }
    public void removeObserver(EvdenexTelphone o) { observers.remove(o); }

    @Override public boolean connect(TelphoneDevice device) {
        if (device == null) return false;
        TelphoneCentra centra = centraFor(device);
        if (centra == null) return false;
        if (mConnected && !sameDevice(device, currentDevice)) {
            disconnect();
        }
        currentDevice = device;
        central = centra;
        return centra.connect(device);
    }
    @Override public void disconnect() {
        TelphoneCentra centra = centraFor(currentDevice);
        mConnected = false;
        mAuthenti = false;
        if (centra != null) centra.disconnect();
    }
    @Override public boolean startDiscover() { return central != null && central.startDiscover(); }
    @Override public void stopDiscover() { if (central != null) central.stopDiscover(); }
    @Override public void onDiscovered(final TelphoneDevice device) {
        dispatch(new ObserverCall() {
            public void call(EvdenexTelphone o) { o.onDiscover(device); }
        });
    }
    @Override public void onConnected(final TelphoneDevice device) {
        // SPP 报告任何设备的 ACL 连接, 只认 connect 的那个设备
        TelphoneDevice target = currentDevice;
        if (!sameDevice(device, target) || device.getType() != target.getType()) return;
        TelphoneFirmwareConnector updater = firmwareUpdater;
        if (updater != null) {
            mConnected = true;
            mLinkUp = true;
            updater.onConnected(device);
            return;
        }
        if (mConnected) return;
        synchronized (this) {
            mRxBuffer = new byte[0];
        }
        target.setConn(TelphoneDevice.TEL_DEV_STATE_CONNECTED);
        mConnected = true;
        mLinkUp = true;
        dispatch(new ObserverCall() {
            public void call(EvdenexTelphone o) { o.onConnected(device); }
        });
        authenticate();
    }
    @Override public void onDisconnected(final TelphoneDevice device) {
        TelphoneDevice target = currentDevice;
        // 重复注册的接收器会把同一次断开报告两次
        if (!sameDevice(device, target) || !mLinkUp) return;
        mLinkUp = false;
        mConnected = false;
        mAuthenti = false;
        mPhoneState.setAuthentic(false);
        target.setConn(TelphoneDevice.TEL_DEV_STATE_DISCONNECTED);
        synchronized (mReplyLock) {
            mReplyLock.notifyAll();
        }
        TelphoneFirmwareConnector updater = firmwareUpdater;
        if (updater != null) {
            updater.onDisconnected(device);
            return;
        }
        dispatch(new ObserverCall() {
            public void call(EvdenexTelphone o) { o.onDisConnected(device); }
        });
    }
    @Override public void onReceivedData(TelphoneDevice device, byte[] data) {
        TelphoneFirmwareConnector updater = firmwareUpdater;
        if (updater != null) {
            updater.onReceivedData(device, data);
            return;
        }
        if (data != null && data.length > 0) receive(data);
    }
    @Override public void onReceivedWrite(TelphoneDevice device, byte[] data) { }

    // ---------------------------------------------------------------- 状态、鉴权
    public TelphoneState readPhoneState() {
        byte[] d = request(CMD_READ_STATE);
        return d != null && d.length >= 2 ? parseState(d) : null;
    }
    public boolean ismAuthenti() { return mAuthenti; }

    // ---------------------------------------------------------------- 通话
    public boolean offHook() { return command(CMD_OFFHOOK); }
    public boolean hangup() { return command(CMD_HANGUP); }
    public boolean forceHangup() { return command(CMD_FORCE_HANGUP); }
    public boolean flashCutOff(byte units) { return command(CMD_FLASH, units); }
    public boolean dialupWithNumber(String number, boolean offHookFirst) {
        return command(CMD_DIAL, concat(new byte[]{(byte) (offHookFirst ? 1 : 0)}, bytes(number)));
    }
    public String readDialBuffer() {
        byte[] d = request(CMD_READ_DIAL_BUFFER);
        return d == null ? "" : text(d, 0);
    }
    public TelphoneCallLog readCurrentCallInfo() { return parseCallLog(request(CMD_READ_CURRENT_CALL), 0); }
    public boolean muteToneCtrl(byte on) { return command(CMD_MUTE, on); }
    public boolean busyToneCtrl(boolean on) { return command(CMD_BUSY_TONE, (byte) (on ? 1 : 0)); }
    public boolean ringToneCtrl(boolean on) { return command(CMD_RING_TONE, (byte) (on ? 1 : 0)); }
    public boolean syncDateTime() {
        TelphoneCallLog now = new TelphoneCallLog();
        now.setCallTime(new Date());
        return command(CMD_SET_TIME, int32(now.getCallTimeInterval()));
    }

    // ---------------------------------------------------------------- 盒子的通话记录
    public byte readCallLogCount() {
        byte[] d = request(CMD_CALLLOG_COUNT);
        return d != null && d.length > 0 ? d[0] : 0;
    }
    public TelphoneCallLog readCallLogWithIndex(byte index) {
        return parseCallLog(request(CMD_CALLLOG_READ, index), index & 0xFF);
    }
    public boolean deleteCallLogWithIndex(byte index) { return command(CMD_CALLLOG_DELETE_INDEX, index); }
    public boolean deleteCallLogWithDate(Date date) {
        TelphoneCallLog t = new TelphoneCallLog();
        t.setCallTime(date);
        return command(CMD_CALLLOG_DELETE_DATE, int32(t.getCallTimeInterval()));
    }

    // ---------------------------------------------------------------- 标识、功能键
    public int readFirmwareVersion() {
        byte[] d = request(CMD_FIRMWARE_VERSION);
        return d != null && d.length >= 2 ? (d[0] & 0xFF) << 8 | (d[1] & 0xFF) : 0;
    }
    public String readMACAddress() {
        byte[] d = request(CMD_READ_MAC);
        return d == null ? null : mac(d);
    }
    public byte[] readMCUIdentifier() { return request(CMD_READ_MCU_ID); }
    public String readMacAddrByIndex(byte index) {
        byte[] d = request(CMD_READ_MAC_INDEX, index);
        return d == null ? null : mac(d);
    }
    public byte readBluetoothNum() {
        byte[] d = request(CMD_READ_BT_NUM);
        return d != null && d.length > 0 ? d[0] : 0;
    }
    public boolean setBluetoothNum(byte num, boolean save) { return command(CMD_SET_BT_NUM, num, (byte) (save ? 1 : 0)); }
    public String readBluetoothName() {
        byte[] d = request(CMD_READ_BT_NAME);
        return d == null ? null : text(d, 0);
    }
    public boolean setBluetoothName(String name, boolean save) {
        return command(CMD_SET_BT_NAME, concat(new byte[]{(byte) (save ? 1 : 0)}, bytes(name)));
    }
    public String readHotlineNumber() {
        byte[] d = request(CMD_READ_HOTLINE);
        return d == null ? null : text(d, 0);
    }
    public boolean setHotlineNumber(String number) { return command(CMD_SET_HOTLINE, bytes(number)); }
    public String readFunctionKeyStore(byte key) {
        byte[] d = request(CMD_READ_FUNC_KEY, key);
        return d == null ? "" : text(d, 0);
    }
    public boolean setFunctionKeyStore(byte key, String number) {
        return command(CMD_SET_FUNC_KEY, concat(new byte[]{key}, bytes(number)));
    }
    public byte readFlashOffDelay() {
        byte[] d = request(CMD_READ_FLASH_DELAY);
        return d != null && d.length > 0 ? d[0] : 0;
    }
    public boolean setFlashOffDelay(byte units) { return command(CMD_SET_FLASH_DELAY, units); }

    // ---------------------------------------------------------------- 设置、密码、录音、音乐

    /** 录音和铃声的事件码 */
    private static final int EVT_RECORD_FOUND = 0xF0;   // 一条录音记录
    private static final int EVT_RECORD_CODE = 0xF1;     // 结果码 + 两个 16 位值
    private static final int EVT_MUSIC_RING = 0xF2;    // 一首铃声

    /** 录音和铃声的事件 (0xF0-0xFF); 处理了返回 true */
    private boolean onRecordMusicEvent(int cmd, byte[] params) {
        switch (cmd) {
            case EVT_RECORD_FOUND: {
                // [类型][振铃次数][开始时间 4][时长 2][号码...]
                if (params.length < 8) return false;
                final BluetoothRecord record = new BluetoothRecord();
                record.setType(params[0]);
                record.setRingSum(params[1] & 0xFF);
                record.setCallTimeInterval(littleEndian(params, 2, 4));
                record.setRecordLong((int) littleEndian(params, 6, 2));
                record.setRecordNum(text(params, 8));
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
                final int value1 = (int) littleEndian(params, 1, 2);
                final int value2 = (int) littleEndian(params, 3, 2);
                dispatch(new ObserverCall() {
                    @Override
                    public void call(EvdenexTelphone observer) {
                        observer.onSearchError(code, value1, value2);
                    }
                });
                return true;
            }
            case EVT_MUSIC_RING: {
                // [是否闹铃][铃声序号][名称 UTF-8]
                if (params.length < 2) return false;
                final boolean isAlarm = params[0] != 0;
                final short index = (short) (params[1] & 0xFF);
                final String name = text(params, 2);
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
        return command(0x5A, joinBytes(new byte[]{(byte) userType}, bytes(pwd)));
    }

    public boolean setUserPass(byte option) { return command(0x5B, option); }

    /** 盒子的全部设置 (22 字节, 布局见 RecordSettingActivity.readPhoneSet); 失败返回 null */
    public byte[] readPhoneSetting() { return request(0x40); }

    public String readOutNum() { return readText(0x41); }
    public String readAreaCode() { return readText(0x42); }

    private String readText(int cmd) {
        byte[] data = request(cmd);
        return data == null ? null : text(data, 0);
    }

    public boolean setOutNum(String num, boolean enable) {
        return command(0x43, joinBytes(new byte[]{(byte) (enable ? 1 : 0)}, bytes(num)));
    }

    public boolean setLocalAreaCode(String code, boolean enable) {
        return command(0x44, joinBytes(new byte[]{(byte) (enable ? 1 : 0)}, bytes(code)));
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
                littleEndian(minSec, 2), littleEndian(maxSec, 2), bytes(number)));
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
    private static final int CMD_FW_LIVEUP = 0x70;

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
        return write(frame);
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
