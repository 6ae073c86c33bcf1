package com.evdenex.app.telphone.firmware;

/**
 * 16 位数值与字节的转换 (镜像头和块序号为小端)
 */
public class Conversion {
    public static short buildUint16(byte hi, byte lo) {
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    public static byte loUint16(short v) {
        return (byte) (v & 0xFF);
    }

    public static byte hiUint16(short v) {
        return (byte) ((v >> 8) & 0xFF);
    }
}
