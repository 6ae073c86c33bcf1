/*
 * Holds one call or recording entry: a type code, ring count, timestamp, duration and number, with
 * defaults that flush() restores. The timestamp can be set directly or as whole seconds counted
 * from 2012-01-01 00:00:00 local time, and toString() renders the type label, the formatted time
 * and the other fields.
 */
package net.evdenex.app.telphone.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BluetoothRecord {
    /**
     * The array index is the type code, so only codes 0 through 9 have a label.
     */
    private static final String[] typeName = {"未知类型", //	0
            "线路已接", //	1
            "线路已拨", //	2
            "线路未接", //	3
            "线路留言", //	4
            "环境录音", //	5
            "蓝牙已接", //	6
            "蓝牙已拨", //	7
            "蓝牙未接", //	8
            "蓝牙留言", //	9
    };
    public static final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private byte type = 0;
    private int ringSum = 0;
    /**
     * Starts at the Unix epoch rather than null, so a fresh or flushed record can be formatted by
     * toString().
     */
    private Date recordTime = new Date(0);
    private int recordLong = 0;
    private String recordNum = "";

    public void flush() {
        type = 0;
        ringSum = 0;
        recordTime = new Date(0);
        recordLong = 0;
        recordNum = "";
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getRingSum() {
        return ringSum;
    }

    public void setRingSum(int ringSum) {
        this.ringSum = ringSum;
    }

    public Date getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    public long getCallTimeInterval() {
        if (recordTime == null) return 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        // Month 0 is January; setTimeInMillis(0) above leaves milliseconds at zero, which set()
        // does not touch, so the base is exactly midnight in the default time zone.
        cal.set(2012, 0, 1, 0, 0, 0);

        // Example: a time of 2012-01-02 00:00:00 gives 86400000 ms / 1000 = 86400; division
        // truncates toward zero, dropping sub-second parts and giving negatives for earlier times.
        long interval = (recordTime.getTime() - cal.getTimeInMillis()) / 1000;
        return interval;
    }

    public void setCallTimeInterval(long interval) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        cal.set(2012, 0, 1, 0, 0, 0);

        long timeInMillis = cal.getTimeInMillis() + (interval * 1000);
        this.recordTime = new Date(timeInMillis);
    }


    public int getRecordLong() {
        return recordLong;
    }

    public void setRecordLong(int recordLong) {
        this.recordLong = recordLong;
    }

    public String getRecordNum() {
        return recordNum;
    }

    public void setRecordNum(String recordNum) {
        this.recordNum = recordNum;
    }

    public String getRecordTypeName(int type) {
        // A type outside 0–9, including any negative byte, throws ArrayIndexOutOfBoundsException;
        // toString() passes the stored type here unchecked.
        return typeName[type];
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("BluetoothRecord{");
        buffer.append("类型:").append(getRecordTypeName(getType()));
        buffer.append(" 振铃:").append(getRingSum());
        buffer.append(" 时间:").append(fmt.format(getRecordTime()));
        buffer.append(" 时长:").append(getRecordLong());
        buffer.append(" 号码:").append(getRecordNum());
        buffer.append('}');

        return buffer.toString();
    }
}
