/*
 * Represents one call-log entry with index, direction type, start time, duration and number, set
 * to zero values and an epoch time both at construction and by flush(). The time can also be read
 * or written as whole seconds since 2012-01-01 00:00:00 local time, and toString() prints the
 * entry with a label chosen from the type constants.
 */
package net.evdenex.app.telphone.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TelphoneCallLog {
    public static final int CALL_TYPE_NONE = 0;
    public static final int CALL_TYPE_IN = 1;
    public static final int CALL_TYPE_OUT = 2;
    public static final int CALL_TYPE_MISSED = 3;

    public static final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private int index;
    private byte type;			//	呼入=1，呼出=2，未接=3
    private Date callTime;
    private int callLong;
    private String callNumber;

    /**
     * Package-private, so entries are created only inside this package.
     */
    TelphoneCallLog(){
        index = 0;
        type = 0;
        callTime = new Date(0);
        callLong = 0;
        callNumber = "";
    }

    public void flush(){
        index = 0;
        type = 0;
        callTime = new Date(0);
        callLong = 0;
        callNumber = "";
    }

    public int getCallLong() {
        return callLong;
    }

    public void setCallLong(int callLong) {
        this.callLong = callLong;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public Date getCallTime() {
        return callTime;
    }

    public void setCallTime(Date callTime) {
        // Null is ignored and the previous time kept, so this setter never leaves callTime null
        // and toString() can always format it.
        if(callTime!=null){
            this.callTime = callTime;
        }
    }

    public long getCallTimeInterval() {
        if (callTime == null) return 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        // Month 0 is January and the milliseconds stay zero from setTimeInMillis(0), so the base
        // is midnight of 2012-01-01 in the default time zone.
        cal.set(2012, 0, 1, 0, 0, 0);

        // Example: a call at 2012-01-01 01:00:00 gives 3600000 ms / 1000 = 3600; truncation drops
        // sub-second parts and earlier times come out negative.
        long interval = (callTime.getTime() - cal.getTimeInMillis()) / 1000;
        return interval;
    }

    public void setCallTimeInterval(long interval) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        cal.set(2012, 0, 1, 0, 0, 0);

        // Inverse of getCallTimeInterval: an interval of 86400 yields 2012-01-02 00:00:00 local
        // time.
        long timeInMillis = cal.getTimeInMillis() + (interval * 1000);
        this.callTime = new Date(timeInMillis);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TelphoneCallLog{");
        buffer.append("类型:").append(getCallTypeName(getType()));
        buffer.append(" 序号:").append(getIndex());
        buffer.append(" 时间:").append(fmt.format(getCallTime()));
        buffer.append(" 时长:").append(getCallLong());
        buffer.append(" 号码:").append(getCallNumber());
        buffer.append('}');

        return buffer.toString();
    }

    /**
     * Codes 0 to 3 get their own labels; any other value, such as a negative byte, falls to the
     * unknown label instead of throwing.
     */
    private String getCallTypeName(int type){
        String typeName;
        switch (type){
            case CALL_TYPE_IN:
                typeName = "呼入";
                break;
            case CALL_TYPE_OUT:
                typeName = "拨出";
                break;
            case CALL_TYPE_MISSED:
                typeName = "未接";
                break;
            case CALL_TYPE_NONE:
                typeName = "NONE";
                break;
            default:
                typeName = "未知";
                break;
        }
        return typeName;
    }
}
