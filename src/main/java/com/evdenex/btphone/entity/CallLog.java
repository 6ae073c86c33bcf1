/*
 * Carries one call-history row between the database class and the call history list as a plain
 * mutable bean. The list reads the type to filter missed calls and the source to pick the store to
 * delete from. It uses the index and the time as the keys for that delete.
 */
package com.evdenex.btphone.entity;

/**
 * 通话记录
 */
public class CallLog {

    /**
     * 通话记录索引
     */
    private int logIndex;
    /**
     * 通话人名
     */
    private String logName;
    /**
     * 通话号码
     */
    private String logNumber;
    /**
     * 通话时间（时间戳）
     */
    private long logTime;
    /**
     * 通话时长
     */
    private int logDuration;
    /**
     * 通话类型（呼出、呼入、未接）
     */
    private int logType;
    /**
     * 通话记录来源
     */
    private String logRes;
    /**
     * 号码归属区域
     */
    private String numberArea;

    /**
     * For "Mobile" rows this is the system call log _id; for "Phone" rows it is the local database
     * id.
     */
    public int getLogIndex() {
        return logIndex;
    }

    public void setLogIndex(int logIndex) {
        this.logIndex = logIndex;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getLogNumber() {
        return logNumber;
    }

    public void setLogNumber(String logNumber) {
        this.logNumber = logNumber;
    }

    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public int getLogDuration() {
        return logDuration;
    }

    public void setLogDuration(int logDuration) {
        this.logDuration = logDuration;
    }

    /**
     * The history list treats type 3 as a missed call.
     */
    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    /**
     * The history list only acts on "Mobile" and "Phone" here; any other value gets no store-side
     * delete.
     */
    public String getLogRes() {
        return logRes;
    }

    public void setLogRes(String logRes) {
        this.logRes = logRes;
    }

    public String getNumberArea() {
        return numberArea;
    }

    public void setNumberArea(String numberArea) {
        this.numberArea = numberArea;
    }
}
