/*
 * Holds twelve boolean flags for the phone host, all false on creation, each with a getter and
 * setter. copyFrom overwrites this object's flags from another state, flush resets every flag to
 * false, and equals compares all twelve. A snapshot taken with copyFrom therefore stays equal to
 * its source until a flag changes. toString prints each flag as 1 or 0 in a fixed order.
 */
package net.evdenex.app.telphone.core;

/**
 * 电话主机的状态
 */

public class TelphoneState {

    /**
     * All twelve flags start false, the same values that flush restores.
     */
    private boolean handOffHook = false; /* 手柄 */
    private boolean ringing = false; /* 振铃 */
    private boolean freeOffhook = false; /* 免提摘机 */
    private boolean lineOffhook = false; /* 线路状态 */
    private boolean muteState = false; /* 静音 */
    private boolean ringDisable = false; /* 禁振 */
    private boolean authentic = false; /* 鉴权 */
    private boolean lineBreak = false; /* 线路断开 */
    private boolean dialBuffUpdate = false; /* 拨号缓存 */
    private boolean unReadMessage = false; /* 留言未读,需要读取留言表 */
    private boolean memoryUse = false; /* 内存使用 */
    private boolean recordIsPause = false; /* 录音暂停 */

    /**
     * Flags print in declaration order; with only ringing set, the first label is followed by 0,
     * the second by 1 and the other ten by 0.
     */
    @Override
    public String toString() {
        String str = "TelphoneState{";

        str += "手柄 ";
        str += handOffHook ? 1 : 0;

        str += ", 振铃 ";
        str += ringing ? 1 : 0;

        str += ", 免提 ";
        str += freeOffhook ? 1 : 0;

        str += ", 线路 ";
        str += lineOffhook ? 1 : 0;

        str += ", 静音 ";
        str += muteState ? 1 : 0;

        str += ", 禁振 ";
        str += ringDisable ? 1 : 0;

        str += ", 鉴权 ";
        str += authentic ? 1 : 0;

        str += ", 断线 ";
        str += lineBreak ? 1 : 0;

        str += ", 缓冲 ";
        str += dialBuffUpdate ? 1 : 0;

        str += ", 留言 ";
        str += unReadMessage ? 1 : 0;

        str += ", 空闲 ";
        str += memoryUse ? 1 : 0;

        str += ", 暂停 ";
        str += recordIsPause ? 1 : 0;

        str += "}";
        return str;
    }

    public boolean getAuthentic() {
        return authentic;
    }

    public void setAuthentic(boolean authentic) {
        this.authentic = authentic;
    }

    public boolean getDialBuffUpdate() {
        return dialBuffUpdate;
    }

    public void setDialBuffUpdate(boolean dialBuffUpdate) {
        this.dialBuffUpdate = dialBuffUpdate;
    }

    public boolean getFreeOffhook() {
        return freeOffhook;
    }

    public void setFreeOffhook(boolean freeOffhook) {
        this.freeOffhook = freeOffhook;
    }

    public boolean getHandOffHook() {
        return handOffHook;
    }

    public void setHandOffHook(boolean handOffHook) {
        this.handOffHook = handOffHook;
    }

    public boolean getLineBreak() {
        return lineBreak;
    }

    public void setLineBreak(boolean lineBreak) {
        this.lineBreak = lineBreak;
    }

    public boolean getLineOffhook() {
        return lineOffhook;
    }

    public void setLineOffhook(boolean lineOffhook) {
        this.lineOffhook = lineOffhook;
    }

    public boolean getMuteState() {
        return muteState;
    }

    public void setMuteState(boolean muteState) {
        this.muteState = muteState;
    }

    public boolean getRingDisable() {
        return ringDisable;
    }

    public void setRingDisable(boolean ringDisable) {
        this.ringDisable = ringDisable;
    }

    public boolean getRinging() {
        return ringing;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public boolean isUnReadMessage() {
        return unReadMessage;
    }

    public void setUnReadMessage(boolean unReadMessage) {
        this.unReadMessage = unReadMessage;
    }

    public boolean isMemoryUse() {
        return memoryUse;
    }

    public void setMemoryUse(boolean memoryUse) {
        this.memoryUse = memoryUse;
    }

    public boolean isRecordIsPause() {
        return recordIsPause;
    }

    public void setRecordIsPause(boolean recordIsPause) {
        this.recordIsPause = recordIsPause;
    }

    /**
     * Needs the exact same class, so a subclass instance never equals a plain TelphoneState. It
     * compares every one of the twelve flags.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        TelphoneState state = (TelphoneState) obj;

        if (handOffHook != state.handOffHook) return false;
        if (ringing != state.ringing) return false;
        if (freeOffhook != state.freeOffhook) return false;
        if (lineOffhook != state.lineOffhook) return false;
        if (muteState != state.muteState) return false;
        if (ringDisable != state.ringDisable) return false;
        if (authentic != state.authentic) return false;
        if (lineBreak != state.lineBreak) return false;
        if (unReadMessage != state.unReadMessage) return false;
        if (memoryUse != state.memoryUse) return false;
        if (recordIsPause != state.recordIsPause) return false;
        return dialBuffUpdate == state.dialBuffUpdate;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Copies field by field into this object rather than replacing it, so other references to it
     * see the new values. A null argument throws NullPointerException.
     */
    public void copyFrom(TelphoneState state) {
        handOffHook = state.handOffHook;
        ringing = state.ringing;
        freeOffhook = state.freeOffhook;
        lineOffhook = state.lineOffhook;
        muteState = state.muteState;
        ringDisable = state.ringDisable;
        authentic = state.authentic;
        lineBreak = state.lineBreak;
        dialBuffUpdate = state.dialBuffUpdate;
        unReadMessage = state.unReadMessage;
        memoryUse = state.memoryUse;
        recordIsPause = state.recordIsPause;
    }

    /**
     * After flush, this object equals a newly constructed TelphoneState.
     */
    public void flush(){
        this.authentic = false;
        this.dialBuffUpdate = false;
        this.freeOffhook = false;
        this.handOffHook = false;
        this.lineBreak = false;
        this.lineOffhook = false;
        this.muteState = false;
        this.ringDisable = false;
        this.ringing = false;
        this.unReadMessage = false;
        this.memoryUse = false;
        this.recordIsPause = false;
    }

    /**
     * Combines the first nine flags in declaration order with multiplier 31. unReadMessage,
     * memoryUse and recordIsPause are not included, but equal states still always hash alike.
     * Example: only authentic set gives 1, times 31 twice, which is 961. Only lineBreak set gives
     * 31.
     */
    @Override
    public int hashCode() {
        int result = (handOffHook ? 1 : 0);
        result = 31 * result + (ringing ? 1 : 0);
        result = 31 * result + (freeOffhook ? 1 : 0);
        result = 31 * result + (lineOffhook ? 1 : 0);
        result = 31 * result + (muteState ? 1 : 0);
        result = 31 * result + (ringDisable ? 1 : 0);
        result = 31 * result + (authentic ? 1 : 0);
        result = 31 * result + (lineBreak ? 1 : 0);
        result = 31 * result + (dialBuffUpdate ? 1 : 0);
        return result;
    }
}
