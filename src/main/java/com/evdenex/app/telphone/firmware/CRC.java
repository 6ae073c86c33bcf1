package com.evdenex.app.telphone.firmware;

/**
 * 帧和 Flash 数据的校验: CRC-16/MODBUS (多项式 0xA001 反射, 初值 0xFFFF), 三个方法用同一算法。
 */
public class CRC {
    /** data 前 len 字节的 CRC */
    public static char CheckCRC(byte[] data, int len) {
        return (char) CheckLoopCRCinBuffer(data, len);
    }

    /** 校验收到的帧: buf[0] 为不含 CRC 的长度 n, len 为总长 n+2, CRC 覆盖第 2 到 n-1 字节, 低字节在前 */
    public static boolean recvCRC(byte[] buf, int len) {
        if (buf == null || len < 4 || len > buf.length) return false;
        int n = len - 2;
        if ((buf[0] & 0xFF) != n) return false;
        byte[] body = new byte[n - 2];
        System.arraycopy(buf, 2, body, 0, n - 2);
        int crc = CheckLoopCRCinBuffer(body, body.length);
        return (buf[n] & 0xFF) == (crc & 0xFF) && (buf[n + 1] & 0xFF) == ((crc >> 8) & 0xFF);
    }

    /** 缓冲区前 len 字节的 CRC, 无符号 16 位 */
    public static int CheckLoopCRCinBuffer(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
