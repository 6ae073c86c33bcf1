/*
 * Runs a settings screen for a phone device reached through the EvdenexSmartPhone singleton. On
 * creation it builds a fixed list of 26 rows, then readPhoneSet reads one packed settings block
 * from the device. It decodes that block's bits and bytes into row summaries, dialog preselection
 * fields and mirrored SharedPreferences entries. A click on a row toggles a switch row in place or
 * opens a dialog that validates input and sends the value to the device. When a value is sent, the
 * dialog rewrites the row summary and often the preference that later dialogs prefill from. Rows
 * are addressed by their fixed position in mList, so readPhoneSet, the dialogs and onCreate must
 * agree on the same ordering.
 */
package com.evdenex.btphone.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.evdenex.btphone.R;
import com.evdenex.btphone.adapter.CustomListAdapter;
import com.evdenex.btphone.entity.AboutItem;
import com.evdenex.btphone.utils.picker.TimePicker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

/**
 * Shares several pieces of state between readPhoneSet and the dialog handlers: the choose-index
 * fields, the string mirrors, the time fields and the mList summaries.
 */
public class RecordSettingActivity extends BaseActivity {

    /**
     * Each key string serves two roles: it identifies a row in onItemClick's switch, and for
     * several rows it is also the SharedPreferences key its value is stored under. Changing a
     * string value therefore also changes where that value is looked up in the preferences file.
     */
    public static final String KEY_VOLUME = "mikeVolume" ; // 麦克风音量
    public static final String KEY_OUTLINE = "outLine" ; // 拨号外线
    public static final String KEY_OUT_NUMBER = "outNumber" ; //拨号外线前缀
    public static final String KEY_AREA_CODE = "localAreaCode" ; //本地区号
    public static final String KEY_CHARGING = "charging" ; // 充电模式
    public static final String KEY_TIMEOUT = "timeout" ; // 拨号超时
    public static final String KEY_CALLRINING = "comecallRining" ; //来电响铃启用
    public static final String KEY_PRIORITY = "bluetoothPriority" ; //蓝牙优先
    public static final String KEY_BLUECALLRING = "bluetoothCallRing" ; //蓝牙响铃
    public static final String KEY_DELAYTIME = "bluetoothDelayTime" ; //蓝牙来电响铃延时
    public static final String KEY_AUDIOSWAP = "bluetoothAudioSwap" ; //蓝牙音频互换
    public static final String KEY_COMPETENCE = "competence" ; // 优先音效
    public static final String KEY_RECORDING_MODE = "recodingMode" ; //录音模式
    public static final String KEY_DELETE = "delete" ; // 删除全部录音
    public static final String KEY_FREE_SCRAMB = "freeScramb" ; //免扰时段设置
    public static final String KEY_ALARM = "phoneAlarm" ; // 手机闹钟时间
    public static final String KEY_BUSY_TONE_DETECTION = "busyToneDetection" ; // 忙音检测
    public static final String KEY_INLINE = "inLineCallbackNum" ; //内线回拨位数
    public static final String KEY_RESTORE = "restore" ; // 恢复出厂设置
    public static final String KEY_RECORD_FORMAT = "recordFromat" ; // 信箱录音模式
    public static final String KEY_RECORD_TIME = "recordTime" ; // 录音时间（座机）
    public static final String KEY_MSGLEN = "messageLength" ; // 信箱录音时长
    public static final String KEY_MSGRINING = "messageRing" ; // 留言等待铃声
    public static final String KEY_MUSICALARM = "musicAlarm" ; // 音乐闹钟
    public static final String KEY_MUSICRING = "musicRing" ; // 音乐铃声
    public static final String KEY_USERPASS = "userPassword" ; // 用户密码

    /**
     * Rows marked WIDGET_TYPE_SWITCH have a toggle in their view that onItemClick flips;
     * WIDGET_TYPE_NONE rows rely only on the key dispatch.
     */
    private static final int WIDGET_TYPE_NONE = 0;
    private static final int WIDGET_TYPE_SWITCH = 1;


    /**
     * These arrays start empty and are replaced from string-array resources in onCreate.
     * readPhoneSet and the single-choice dialogs index into them, so both must run after onCreate
     * has loaded them. Each array's order must match the device codes its dialog sends, because an
     * array's position is used as that code.
     */
    private static String[] optVolume = {};
    private static String[] optCharMode= {};
    private static String[] optBusyTone= {};
    private static String[] audioSwap= {};
    private static String[] competence= {};
    private static String[] recordMode= {};
    private static String[] userPass= {};
    private static String[] optMusic= {};
    private static String[] optRing= {};

    /**
     * Each index holds the option decoded from the device by readPhoneSet and is used as the
     * dialog's preselected item. The single-choice listener overwrites it on every tap, before the
     * confirm button is pressed.
     */
    private int mVolumeChooseIndex;
    private int mModeChooseIndex;
    private int mBusyToneIndex;
    private int mAudioswapChooseIndex;
    private int mCompetenceChooseIndex;
    private int mRecordModeChooseIndex;
    private int mUserPassChooseIndex;

    /**
     * Text forms of the numeric settings, set by readPhoneSet. Each entry dialog reloads its field
     * from SharedPreferences before showing it, rather than reading it from here.
     */
    private String mOutNum = "";
    private String mAreaCode = "";
    private String mInlineLen = "";
    private String mOutTime = "";
    private String mDelayTime = "";
    private String mRecordLen = "";
    private String mMessageLen= "";
    private String mMsgRining= "";
    /**
     * Raw device bytes for the music alarm and music ring modes; the dialogs collapse any positive
     * value to option 1.
     */
    private int mMusicAlarmIndex;
    private int mMusicRingIndex;
     /**
      * Quiet-period start and end, filled from data[6..9] on read and from the two pickers on
      * confirm, then formatted into row 1's summary.
      */
     private int freeStartHour= 0, freeStartMin = 0, freeEndHour= 0, freeEndMin = 0;
    /**
     * Each reference is reassigned every time its dialog is built. The positive-button handler
     * reads the field, which at that moment points at the layout of the dialog currently shown.
     */
    private TextInputLayout edtOutNum;
    private TextInputLayout edtInLine;
    private TextInputLayout edtAreaCode;
    private TextInputLayout edtTimeout;
    private TextInputLayout edtDelaytime;
    private TextInputLayout edtRecordTime;
    private TextInputLayout edtMsgTime;
    private TextInputLayout edtMsgRing;


    /**
     * Device handle used for every read and write on this screen; obtained once in onCreate if not
     * already set.
     */
    private EvdenexSmartPhone mPhone;

    private CustomListAdapter customListAdapter;
    private LayoutInflater mInflater;
    private SharedPreferences mShare;
    /**
     * Keys 0..25 are appended in order, so the list position passed to onItemClick equals the key
     * and valueAt(position) returns that row. The hard-coded indexes in readPhoneSet and the
     * dialogs depend on this ordering.
     */
    private SparseArray<AboutItem> mList;


    /**
     * Log tag used for the alarm and quiet-period success messages.
     */
    private static final String tag = "RecordSettingActivity";

    /**
     * Stored user password and type, read once in onCreate. When the password is non-empty, it is
     * sent with inputPassword before a restore or a password clear is attempted.
     */
    private String user_pwd;
    private int user_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order here matters: the option arrays are loaded and the adapter is attached before
        // readPhoneSet. readPhoneSet indexes those arrays and calls notifyDataSetChanged on the
        // adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_setting);

        mInflater = LayoutInflater.from(this);
        // Private preferences file that holds the user credentials and the mirrored setting values
        // written by readPhoneSet and the dialogs.
        mShare = getSharedPreferences("newminetel", Context.MODE_PRIVATE);
        user_pwd = mShare.getString("USER_PWD", "");
        user_type = mShare.getInt("USER_TYPE", 0);
        // Replaces the empty static arrays with the localized option labels used for summaries and
        // for bounds checks in the dialogs.
        optVolume = getResources().getStringArray(R.array.phone_volue_options);
        optCharMode = getResources().getStringArray(R.array.phone_charging_options);
        optBusyTone = getResources().getStringArray(R.array.phone_busytone_options);
        audioSwap = getResources().getStringArray(R.array.phone_audioswap_options);
        competence = getResources().getStringArray(R.array.phone_competence_options);
        recordMode = getResources().getStringArray(R.array.phone_recordmode_options);
        userPass = getResources().getStringArray(R.array.phone_userpass_options);
        optMusic = getResources().getStringArray(R.array.phone_music_options);
        optRing = getResources().getStringArray(R.array.phone_ring_options);


        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        // Reuses an existing handle if there is one; otherwise fetches the shared singleton.
        if (null == mPhone)
            mPhone = EvdenexSmartPhone.getInstance();

        ListView listView = (ListView) findViewById(R.id.list_record_set);
        // record_setting_hint must contain at least 26 entries, because items[0] through items[25]
        // are read below.
        String[] items = getResources().getStringArray(R.array.record_setting_hint);
        mList = new SparseArray<>();
        // Summaries start empty and are filled by readPhoneSet. The trailing Chinese comments name
        // each row's purpose.
        mList.append(0, new AboutItem(KEY_ALARM, items[0], "", WIDGET_TYPE_NONE)); //手机闹钟
        mList.append(1, new AboutItem(KEY_FREE_SCRAMB, items[1], "", WIDGET_TYPE_NONE)); //免扰时段
        mList.append(2, new AboutItem(KEY_VOLUME, items[2], "", WIDGET_TYPE_NONE)); //麦克风增益
        mList.append(3, new AboutItem(KEY_OUT_NUMBER, items[3], "", WIDGET_TYPE_NONE)); //对外前缀号码
        mList.append(4, new AboutItem(KEY_INLINE, items[4], "", WIDGET_TYPE_NONE));
        mList.append(5, new AboutItem(KEY_AREA_CODE, items[5], "", WIDGET_TYPE_NONE)); //本地区号
        mList.append(6, new AboutItem(KEY_OUTLINE, items[6], "", WIDGET_TYPE_SWITCH)); //外拨提示音(按键音)
        mList.append(7, new AboutItem(KEY_CHARGING, items[7], "", WIDGET_TYPE_NONE));
        mList.append(8, new AboutItem(KEY_TIMEOUT, items[8], "", WIDGET_TYPE_NONE));
        mList.append(9, new AboutItem(KEY_CALLRINING, items[9], "", WIDGET_TYPE_SWITCH));
        mList.append(10, new AboutItem(KEY_PRIORITY, items[10], "", WIDGET_TYPE_SWITCH));
        mList.append(11, new AboutItem(KEY_BLUECALLRING, items[11], "", WIDGET_TYPE_SWITCH));
        mList.append(12, new AboutItem(KEY_DELAYTIME, items[12], "", WIDGET_TYPE_NONE));
        mList.append(13, new AboutItem(KEY_AUDIOSWAP, items[13], "", WIDGET_TYPE_NONE));
        mList.append(14, new AboutItem(KEY_COMPETENCE, items[14], "", WIDGET_TYPE_NONE));
        mList.append(15, new AboutItem(KEY_RECORDING_MODE, items[15], "", WIDGET_TYPE_SWITCH)); //留言录音启用(信箱)
        mList.append(16, new AboutItem(KEY_RECORD_FORMAT, items[16], "", WIDGET_TYPE_NONE)); //录音模式(信箱)
        mList.append(17, new AboutItem(KEY_DELETE, items[17], "", WIDGET_TYPE_SWITCH)); //删除全部录音(信箱)
        mList.append(18, new AboutItem(KEY_RECORD_TIME, items[18], "", WIDGET_TYPE_NONE));
        mList.append(19, new AboutItem(KEY_BUSY_TONE_DETECTION, items[19], "", WIDGET_TYPE_NONE)); // 忙音检测
        mList.append(20, new AboutItem(KEY_MSGLEN, items[20], "", WIDGET_TYPE_NONE)); //信箱录音时长
        mList.append(21, new AboutItem(KEY_MSGRINING, items[21], "", WIDGET_TYPE_NONE)); //留言等待铃声
        mList.append(22, new AboutItem(KEY_MUSICALARM, items[22], "", WIDGET_TYPE_NONE)); //音乐控制（设置音乐闹钟）
        mList.append(23, new AboutItem(KEY_MUSICRING, items[23], "", WIDGET_TYPE_NONE)); //音乐控制（选择音乐作为铃声）
        mList.append(24, new AboutItem(KEY_USERPASS, items[24], "", WIDGET_TYPE_NONE));
        mList.append(25, new AboutItem(KEY_RESTORE, items[25], "", WIDGET_TYPE_NONE));

        // The adapter displays mList directly, so later edits to an item's summary appear only
        // after notifyDataSetChanged.
        customListAdapter = new CustomListAdapter(this, mList);
        listView.setAdapter(customListAdapter);
        listView.setOnItemClickListener(actItemClick);

        //读取设置
        readPhoneSet();

    }

    private AdapterView.OnItemClickListener actItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position and SparseArray index coincide because keys are contiguous from 0; the
            // widget type decides whether the row's toggle is flipped first.
            int type = mList.valueAt(position).widget;
            if (type == WIDGET_TYPE_SWITCH) {
                // Flips the toggle found inside the clicked row view; the null check covers row
                // layouts that have no record_mTogBtn.
                ToggleButton switchButton = (ToggleButton) view.findViewById(R.id.record_mTogBtn);
                if (switchButton != null)
                    switchButton.setChecked(!switchButton.isChecked());
            }
            // Dispatches on the row key to the dialog that edits it. Switch rows such as
            // KEY_OUTLINE, KEY_CALLRINING, KEY_PRIORITY and KEY_BLUECALLRING have no case here, so
            // clicking them only flips their toggle.
            switch (mList.valueAt(position).key) {
                case KEY_ALARM: // 手机闹钟
                    doSetAlarm();
                    break;
                case  KEY_FREE_SCRAMB: //免扰时段设置
                    doSetFreeScramb();
                    break;
                case KEY_VOLUME: // 麦克风增益
                    doSetMikeValue();
                    break;
                case KEY_OUT_NUMBER://对外前缀号码
                    doSetOutNumber();
                    break;
                case KEY_INLINE: // 内线回拨
                    doSetInLineLen();
                    break;
                case KEY_AREA_CODE: // 本地区号
                    doSetLocalAreaCode();
                    break;
                case KEY_CHARGING: // 充电提示音
                    doSetChargMode();
                    break;
                case KEY_TIMEOUT: // 拨号超时
                    doSetTimeout();
                    break;
                case KEY_DELAYTIME: // 蓝牙延时
                    doSetDelaytime();
                    break;
                case KEY_AUDIOSWAP: // 蓝牙音频互换
                    doSetAudioSwap();
                    break;
                case KEY_COMPETENCE: // 优先音效
                    doSetCompetence();
                    break;
                case KEY_RECORD_TIME: // 录音时间
                    doSetRecordTime();
                    break;
                case  KEY_MSGLEN: // 录音时间 (信箱)
                    doSetMesageTime();
                    break;
                case KEY_MSGRINING: //留言等待铃声
                    doSetMesageRing();
                    break;
                case KEY_MUSICALARM: //音乐控制（设置音乐闹钟）
                    setMusicAlarm();
                    break;
                case KEY_MUSICRING: //音乐控制（选择音乐作为铃声）
                    setMusicRing();
                    break;
                case KEY_RECORD_FORMAT: // 录音模式
                    doSetRecordMode();
                    break;
                // These two switch rows have explicit empty cases; the toggle flip above is the
                // only action on click.
                case KEY_RECORDING_MODE: // 留言录音启用（信箱）
                    break;
                case KEY_DELETE: //删除全部录音（信箱）
                    break;
                case KEY_USERPASS: // 用户密码
                    doSetUserPass();
                    break;
                case KEY_RESTORE: // 恢复出厂设置
                    doSetRestore();
                    break;
                case KEY_BUSY_TONE_DETECTION: // 忙音检测
                    doSetBusytone();
                    break;
            }

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return false;
    }

    /**
     * 读取手机设置
     */
    private void readPhoneSet(){
        // Expects at least 22 bytes, since indexes 0 to 21 are read. Byte 0 and byte 1 are bit
        // fields, byte 3 carries two presence flags, and the later bytes are single values or
        // 16-bit pairs.
        byte[] data = mPhone.readPhoneSetting();
        boolean tempValue;

        SharedPreferences.Editor editor = mShare.edit();
        // Byte 0 holds eight one-bit settings, from bit 0 up to bit 7. For example, data[0] = 0x05
        // (binary 00000101) gives alarmSwitch 1, freeScramb 0, volume index 1 and all remaining
        // flags false.
        int alarmSwitch = data[0] & 0x01 ; //0--关闭; 1--开启
        int freeScramb = data[0] >>1 & 0x01 ; //0--关闭; 1--开启
        mVolumeChooseIndex = data[0] >>2 & 0x01 ; //0--默认; 1--加强
        // The flags decoded from bits 3, 5, 6 and 7 are stored only as boolean preferences, with
        // no matching field.
        tempValue = (data[0] >>3 & 0x01) == 1; // 拨号外线
        editor.putBoolean(KEY_OUTLINE,tempValue);
        mModeChooseIndex = data[0] >>4 & 0x01 ;//0--关闭; 1--开启
        tempValue = (data[0] >>5 & 0x01) == 1; // 0--关闭; 1--开启
        editor.putBoolean(KEY_CALLRINING,tempValue);
        tempValue = (data[0] >>6 & 0x01) == 1; // 0--关闭; 1--开启
        editor.putBoolean(KEY_PRIORITY,tempValue);
        // Shifting a signed byte sign-extends it, but masking with 0x01 after the shift still
        // isolates the original bit 7. For example, a byte of 0x80 (-128) shifted right by 7 gives
        // -1, and -1 & 1 gives 1.
        tempValue = (data[0] >>7 & 0x01) == 1; // 0--关闭; 1--开启
        editor.putBoolean(KEY_BLUECALLRING,tempValue);


        // Bits 0 and 1 together form a two-bit audio-swap code from 0 to 3. doSetAudioSwap resets
        // any value outside the option array's range to 0 before showing its dialog.
        mAudioswapChooseIndex = data[1] & 0x03 ;
        mCompetenceChooseIndex = data[1] >>2 & 0x01 ; //0--关闭; 1--开启
        tempValue = (data[1] >>3 & 0x01) == 1;
        editor.putBoolean(KEY_RECORDING_MODE,tempValue); // 信箱功能: 0--关闭; 1--开启
        tempValue = (data[1] >>4 & 0x01) == 1;
        editor.putBoolean(KEY_DELETE,tempValue);
        // Bit 5 of byte 1 holds the busy-tone option; bits 6 and 7 of byte 1 and all of byte 2 are
        // not read here.
        mBusyToneIndex = data[1] >>5 & 0x01 ; //0--关闭; 1--开启

        // Bits 6 and 7 of byte 3 say whether a dial prefix and an area code are stored. The extra
        // device reads below happen only when the flag is set. Otherwise mOutNum and mAreaCode
        // are cleared, as the device holds none.
        boolean r3hasPrefix = (data[3] >>6 & 0x01) == 1; //0--不设置前缀; 1--设置前缀
        boolean r3hasAreac = (data[3] >>7 & 0x01) == 1; //0--不设置区号; 1--设置区号
        if (r3hasPrefix)
            mOutNum = mPhone.readOutNum();
        else
            mOutNum = "";
        if (r3hasAreac)
            mAreaCode = mPhone.readAreaCode();
        else
            mAreaCode = "";

        // 闹钟
        alarmHour = data[4] & 0xFF;
        // Hour and minute are masked with 0xFF, so they read as 0 to 255 rather than as negative
        // values.
        alarmMin = data[5] & 0xFF;
        // Only an enabled alarm shows a time. For example, alarmSwitch 1 with data[4] = 7 and
        // data[5] = 5 shows "07:05", while alarmSwitch 0 shows a blank summary whatever the stored
        // time is.
        if (alarmSwitch != 0){
            mList.valueAt(0).summary = String.format("%02d:%02d", alarmHour, alarmMin);
        } else{
            mList.valueAt(0).summary = "";
        }

        //免扰时段
        freeStartHour = data[6] & 0xFF;
        // Start and end times are read the same way as the alarm: one unsigned byte each for hour
        // and minute.
        freeStartMin = data[7] & 0xFF;
        freeEndHour = data[8] & 0xFF;
        freeEndMin = data[9] & 0xFF;
        // The summary uses start-end form. For example, bytes 22, 0, 6 and 30 give "22:00-06:30";
        // when the enable bit is 0 the summary stays blank.
        if (freeScramb != 0){
            mList.valueAt(1).summary = String.format("%02d:%02d-%02d:%02d",freeStartHour, freeStartMin, freeEndHour, freeEndMin);
        } else{
            mList.valueAt(1).summary = "";
        }

        //其他
        mInlineLen = String.valueOf(data[10]);
        // The device stores the dial timeout in units of ten, so the value is multiplied by 10 for
        // display. For example, data[11] = 3 shows as "30", and doSetTimeout divides by 10 when
        // writing it back.
        mOutTime   = String.valueOf(data[11]*10);
        mDelayTime = String.valueOf(data[12]);
        // This raw signed byte is later used as an index into recordMode, so the device is
        // expected to report 0, 1 or 2 here.
        mRecordModeChooseIndex = data[13];
        // Two-byte values are stored low byte first. For example, data[14] = 0x2C and data[15] =
        // 0x01 give 44 | 256 = 300; masking each byte with 0xFF keeps a high-bit low byte from
        // turning the result negative.
        int low = data[14] & 0xFF;
        int high = (data[15] & 0xFF)<<8;
        mRecordLen = String.valueOf(low | high); // 录音时间(座机)
        low = data[16] & 0xFF;
        high = (data[17] & 0xFF)<<8;
        mMessageLen = String.valueOf(low | high);  //信箱录音时间(信箱)
        // Message ring count, music alarm mode, music ring mode and user password option are
        // single signed bytes, copied without range checks.
        mMsgRining= String.valueOf(data[18]);
        mMusicAlarmIndex = data[19];
        mMusicRingIndex = data[20];
        mUserPassChooseIndex = data[21];

        // 麦克风增益
        mList.valueAt(2).summary = optVolume[mVolumeChooseIndex];
        //对外前缀号码
        mList.valueAt(3).summary = mOutNum;
        // Every text value is written both to its row summary and to SharedPreferences. The entry
        // dialogs prefill from these preference values, so a restore followed by this re-read also
        // refreshes what they show.
        editor.putString(KEY_OUT_NUMBER, mOutNum);
        //内线回拨
        mList.valueAt(4).summary = mInlineLen;
        editor.putString(KEY_INLINE, mInlineLen);
        //本地区号
        mList.valueAt(5).summary = mAreaCode;
        editor.putString(KEY_AREA_CODE, mAreaCode);
        // 维修充电提示音  0--正常; 1--维修;
        mList.valueAt(7).summary = optCharMode[mModeChooseIndex];
        // 拨号超时最多收号时间
        mList.valueAt(8).summary = mOutTime;
        editor.putString(KEY_TIMEOUT, mOutTime);
        // 蓝牙延时
        mList.valueAt(12).summary = mDelayTime;
        editor.putString(KEY_DELAYTIME, mDelayTime);
        // 蓝牙音频互换
        mList.valueAt(13).summary = audioSwap[mAudioswapChooseIndex];
        // 优先音效
        mList.valueAt(14).summary = competence[mCompetenceChooseIndex];
        // 信箱录音模式
        mList.valueAt(16).summary = recordMode[mRecordModeChooseIndex];
        // 录音时间（座机）
        mList.valueAt(18).summary = mRecordLen;
        // 忙音检测
        mList.valueAt(19).summary = optBusyTone[mBusyToneIndex];
        //录音时长（座机）
        editor.putString(KEY_RECORD_TIME, mRecordLen);
        //录音时长（信箱）
        mList.valueAt(20).summary = mMessageLen;
        editor.putString(KEY_MSGLEN,mMessageLen);
         //留言等待铃声
        mList.valueAt(21).summary = mMsgRining;
        editor.putString(KEY_MSGRINING,mMsgRining);
        //用户密码
        mList.valueAt(24).summary = userPass[mUserPassChooseIndex];
        // Every preference written above is committed by this single apply, which writes to disk
        // in the background; the in-memory values are visible to later getString calls at once.
        editor.apply();
        //刷新UI
        customListAdapter.notifyDataSetChanged();
    }

    /**
     * 选择闹钟铃声
     */
    private void setMusicAlarm(){
        // Uses a two-state choice: index 0 means the default alarm tone and index 1 means a music
        // alarm picked on another screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_music_msg);
        // Any positive device value is collapsed to 1 so it matches the two options offered.
        if(mMusicAlarmIndex > 0)  mMusicAlarmIndex = 1;
        builder.setSingleChoiceItems(R.array.phone_music_options, mMusicAlarmIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMusicAlarmIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                customListAdapter.notifyDataSetChanged();
                // Option 0 sends (0, 0) and finishes. Option 1 first sends (1, 0) and, only if the
                // device accepts it, opens ChooseRingActivity with isAlarm true so a track can be
                // picked.
                if(mMusicAlarmIndex == 0){//默认响铃--立即生效
                    mPhone.setMusicAlarm((byte)0,(byte)0);
                }else{ //音乐闹铃--选择铃声（且立即生效）
                    if (mPhone.setMusicAlarm((byte)1,(byte)0)){
                        Intent intent = new Intent();
                        intent.putExtra("isAlarm",true);
                        intent.setClass(RecordSettingActivity.this, ChooseRingActivity.class);
                        startActivity(intent);
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     *选择来电铃声
     */
    private void setMusicRing(){
        // Same flow as setMusicAlarm, but for the incoming-call ring, and opens ChooseRingActivity
        // with isAlarm false.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_ring_msg);
        // Any positive device value collapses to option 1, the music ring, for the preselection.
        if (mMusicRingIndex > 0)  mMusicRingIndex = 1;
        builder.setSingleChoiceItems(R.array.phone_ring_options, mMusicRingIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMusicRingIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                customListAdapter.notifyDataSetChanged();
                // Option 0 sends the default ring; option 1 sends music mode and opens the ring
                // chooser only when that call returns true.
                if(mMusicRingIndex == 0){//默认响铃--立即生效
                    mPhone.setMusicRing((byte)0,(byte)0);
                }else{ //音乐铃声--选择铃声（且立即生效）
                    if (mPhone.setMusicRing((byte)1,(byte)0)){
                        Intent intent = new Intent();
                        intent.putExtra("isAlarm",false);
                        intent.setClass(RecordSettingActivity.this, ChooseRingActivity.class);
                        startActivity(intent);
                    }
                }
                    dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 麦克风增益
     */
    private void doSetMikeValue(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_volue_msg);
        // Out-of-range indexes fall back to option 0 so the dialog always has a valid
        // preselection; the same guard opens each single-choice dialog below.
        if(mVolumeChooseIndex > optVolume.length - 1 || mVolumeChooseIndex < 0)
            mVolumeChooseIndex = 0;
        builder.setSingleChoiceItems(R.array.phone_volue_options, mVolumeChooseIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mVolumeChooseIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The summary is rewritten from the chosen index before the device call, and the
                // call's result is not checked here.
                AboutItem item = mList.valueAt(2);
                item.summary = optVolume[mVolumeChooseIndex];
                customListAdapter.notifyDataSetChanged();
                // Any index other than 0 is sent as true, so only the first option maps to the
                // default level.
                if(mVolumeChooseIndex == 0){//默认模式
                    mPhone.setMikeVolue(false);
                }else{ //增强模式
                    mPhone.setMikeVolue(true);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 忙音检测
     */

    private void doSetBusytone(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_busytone_msg);
        // Resets an index outside the option array to 0 before it is used as the preselection.
        if(mBusyToneIndex > optBusyTone.length - 1 || mBusyToneIndex < 0)
            mBusyToneIndex = 0;
        builder.setSingleChoiceItems(R.array.phone_busytone_options, mBusyToneIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBusyToneIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Updates row 19 and then sends false for option 0 or true for any other option.
                AboutItem item = mList.valueAt(19);
                item.summary = optBusyTone[mBusyToneIndex];
                customListAdapter.notifyDataSetChanged();
                if(mBusyToneIndex == 0){//关闭
                    mPhone.setBusyToneDetection(false);
                }else{ //开启
                    mPhone.setBusyToneDetection(true);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Offers three recording modes. Unlike the other single-choice dialogs, it updates the summary
     * only after the device accepts the new mode.
     */
    private void doSetRecordMode(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_recordmode_msg);
        if(mRecordModeChooseIndex > recordMode.length - 1 || mRecordModeChooseIndex < 0)
            mRecordModeChooseIndex = 0;
        builder.setSingleChoiceItems(R.array.phone_recordmode_options, mRecordModeChooseIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRecordModeChooseIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps index 0, 1 or 2 to the byte of the same value; any other index leaves modeV
                // at -1, which is sent as byte -1.
                int modeV= -1;
                if(mRecordModeChooseIndex == 0){
                    modeV = 0;
                }else if (mRecordModeChooseIndex == 1){
                    modeV = 1;
                }else if (mRecordModeChooseIndex == 2){
                    modeV = 2;
                }
                // The row summary changes only when setRecodingMode returns true; the dialog
                // closes either way.
                boolean setOK = mPhone.setRecodingMode((byte)modeV);
                if (setOK) {
                    AboutItem item = mList.valueAt(16);
                    item.summary = recordMode[mRecordModeChooseIndex];
                    customListAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Offers up to three audio-swap modes, and the option index is the byte sent to the device.
     */
    private void doSetAudioSwap(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_audioswap_msg);
        // readPhoneSet can produce 3 from the two-bit field; if the array has only three entries,
        // that index is reset to 0 here.
        if(mAudioswapChooseIndex > audioSwap.length - 1 || mAudioswapChooseIndex < 0)
            mAudioswapChooseIndex = 0;
        builder.setSingleChoiceItems(R.array.phone_audioswap_options, mAudioswapChooseIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAudioswapChooseIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AboutItem item = mList.valueAt(13);
                item.summary = audioSwap[mAudioswapChooseIndex];
                customListAdapter.notifyDataSetChanged();
                // Indexes 0, 1 and 2 send the matching byte; an index outside those three sends
                // nothing.
                if(mAudioswapChooseIndex == 0){//默认模式
                    mPhone.setBlueAudioSwap((byte)0);
                }else if (mAudioswapChooseIndex == 1){ //音频互换1
                    mPhone.setBlueAudioSwap((byte)1);
                }else if (mAudioswapChooseIndex == 2){ //音频互换2
                    mPhone.setBlueAudioSwap((byte)2);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }



    /**
     * Two-option charging mode, where option 0 maps to false and any other option to true.
     */
    private void doSetChargMode(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_charging_msg);
        if(mModeChooseIndex > optCharMode.length - 1 || mModeChooseIndex < 0)
            mModeChooseIndex = 0;
        builder.setSingleChoiceItems(R.array.phone_charging_options, mModeChooseIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mModeChooseIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 7's summary is taken from optCharMode before the device call is made.
                AboutItem item = mList.valueAt(7);
                item.summary = optCharMode[mModeChooseIndex];
                customListAdapter.notifyDataSetChanged();

                if(mModeChooseIndex == 0){//默认模式
                    mPhone.setChargeMode(false);
                }else{ //维修模式
                    mPhone.setChargeMode(true);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /*优先音效*/
    private void doSetCompetence(){
        // Two-option sound-priority setting that follows the same pattern as the charging dialog:
        // summary first, then a boolean sent to the device.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_competence_msg);
        if(mCompetenceChooseIndex > competence.length - 1 || mCompetenceChooseIndex < 0)
            mCompetenceChooseIndex = 0;
            builder.setSingleChoiceItems(R.array.phone_competence_options, mCompetenceChooseIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCompetenceChooseIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 14 shows the chosen label, and setCompetence receives true for any index
                // other than 0.
                AboutItem item = mList.valueAt(14);
                item.summary = competence[mCompetenceChooseIndex];
                customListAdapter.notifyDataSetChanged();

                if(mCompetenceChooseIndex == 0){//默认模式
                    mPhone.setCompetence(false);
                }else{
                    mPhone.setCompetence(true);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /*用户密码*/
    private void doSetUserPass(){
        // Password option dialog where the option index is the byte sent to setUserPass.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_userpass_msg);
        if(mUserPassChooseIndex > userPass.length - 1 || mUserPassChooseIndex < 0)
            mUserPassChooseIndex = 0;
         builder.setSingleChoiceItems(R.array.phone_userpass_options, mUserPassChooseIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUserPassChooseIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AboutItem item = mList.valueAt(24);
                item.summary = userPass[mUserPassChooseIndex];
                customListAdapter.notifyDataSetChanged();


                // Option 0 clears the password. When a password is stored locally, inputPassword
                // must succeed first, otherwise nothing is sent. With no stored password, the
                // clear is sent at once.
                if(mUserPassChooseIndex == 0){ //重设密码--取消密码
                    if (!TextUtils.isEmpty(user_pwd)){
                        if (mPhone.inputPassword(user_type, user_pwd))
                            mPhone.setUserPass((byte)0);
                    }else {
                        mPhone.setUserPass((byte)0);
                    }
                }else if (mUserPassChooseIndex == 1){ //设置密码
                        mPhone.setUserPass((byte)1);
                }else if (mUserPassChooseIndex == 2){
                    mPhone.setUserPass((byte)2);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 对外拨号前缀设置
     */
    private void doSetOutNumber(){
        // Text-entry dialog for the outward dialling prefix, prefilled from preferences rather
        // than from mOutNum as read from the device.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_outside_prefix);
        // A throwaway LinearLayout is passed as the parent so the layout's root parameters are
        // resolved, while attachToRoot false keeps the view unattached until setView uses it.
        View view = mInflater.inflate(R.layout.edt_prefix_number, new LinearLayout(this), false);
        edtOutNum = (TextInputLayout) view.findViewById(R.id.layoutMessage);
        mOutNum = mShare.getString(KEY_OUT_NUMBER, "");
        edtOutNum.getEditText().setText(mOutNum);
        edtOutNum.setVisibility(View.VISIBLE);
        builder.setView(view);
        // Back press and outside taps cannot close the dialog, so it closes only through one of
        // its buttons.
        builder.setCancelable(false);
        // A null positive listener makes the dialog create the button; its real handler is set
        // after show so a click does not close the dialog automatically.
        builder.setPositiveButton(R.string.str_confirm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only once the dialog has been shown, so this lookup must
        // follow show().
        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtOutNum.getEditText().getText().toString();
                // Empty text sends the prefix with its enable flag false; any text is sent with
                // the flag true. No format or length check is applied here.
                if (TextUtils.isEmpty(number)) {
                    mPhone.setOutNum("",false);
                }else {
                    mPhone.setOutNum(number,true);
                }
                // Summary and preference are updated from the entered text without looking at the
                // device result, then the dialog closes.
                AboutItem item = mList.valueAt(3);
                item.summary = number;
                SharedPreferences.Editor edit = mShare.edit();
                edit.putString(KEY_OUT_NUMBER, item.summary);
                edit.apply();
                customListAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
    }

    /**
     * 内线回拨长度
     */
    private void doSetInLineLen(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_inline_msg);
        // Entry dialog for the number of internal callback digits, which accepts one character.
        View view = mInflater.inflate(R.layout.phone_inlint_length, new LinearLayout(this), false);
        edtInLine = (TextInputLayout) view.findViewById(R.id.layoutInLineLen);
        mInlineLen = mShare.getString(KEY_INLINE, "");
        edtInLine.getEditText().setText(mInlineLen);
        edtInLine.getEditText().selectAll();
        edtInLine.setVisibility(View.VISIBLE);
        // LengthFilter(1) limits the field to a single character, so a typed digit can only be 0
        // to 9 and the range check below narrows it further.
        edtInLine.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_confirm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtInLine.getEditText().getText().toString();
                // Empty input does nothing and leaves the dialog open.
                if (!TextUtils.isEmpty(number)){
                    int length = Integer.parseInt(number);

                    // Accepts only 2 to 8. A value outside that range, such as 9, shows an error
                    // and keeps the dialog open because the button's own handler replaced the
                    // automatic dismiss.
                    if(length > 8 || length < 2){
                        edtInLine.setError(getString(R.string.enter_the_correct_len));
                    }else {
                        edtInLine.setErrorEnabled(false);
                        // The summary and preference change only if setInlineLen returns true, but
                        // an in-range value closes the dialog either way.
                        if (mPhone.setInlineLen(length)) {
                            AboutItem item = mList.valueAt(4);
                            item.summary = number;
                            SharedPreferences.Editor edit = mShare.edit();
                            edit.putString(KEY_INLINE, item.summary);
                            edit.apply();
                            customListAdapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                }

            }
        });
    }

    /**
     * 设置本地区号
     */
    private void doSetLocalAreaCode(){
        // Entry dialog for the local area code, following the same pattern as the prefix dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_areacode_msg);
        View view = mInflater.inflate(R.layout.phone_local_areacode, new LinearLayout(this), false);
        edtAreaCode = (TextInputLayout) view.findViewById(R.id.layoutAreaCode);
        mAreaCode = mShare.getString(KEY_AREA_CODE, "");
        edtAreaCode.getEditText().setText(mAreaCode);
        edtAreaCode.getEditText().selectAll();
        edtAreaCode.setVisibility(View.VISIBLE);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_confirm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtAreaCode.getEditText().getText().toString();
                // Empty text clears the area code by sending its flag as false; any other text is
                // sent with the flag true.
                if (TextUtils.isEmpty(number)) {
                    mPhone.setLocalAreaCode("",false);
                }else {
                    mPhone.setLocalAreaCode(number,true);
                }
                // Row 5 and the stored preference take the entered text regardless of what
                // setLocalAreaCode returns.
                AboutItem item = mList.valueAt(5);
                item.summary = number;
                SharedPreferences.Editor edit = mShare.edit();
                edit.putString(KEY_AREA_CODE, item.summary);
                edit.apply();
                customListAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
    }

    /**
     * 设置拨号超时
     */
    private void doSetTimeout(){
        // Entry dialog for the dial timeout, shown in the same units as readPhoneSet displays it:
        // ten times the stored byte.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_timeout_msg);
        View view = mInflater.inflate(R.layout.phone_timeout, new LinearLayout(this), false);
        edtTimeout = (TextInputLayout) view.findViewById(R.id.layoutTimeout);
        mOutTime = mShare.getString(KEY_TIMEOUT, "");
        edtTimeout.getEditText().setText(mOutTime);
        edtTimeout.getEditText().selectAll();
        edtTimeout.setVisibility(View.VISIBLE);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_confirm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtTimeout.getEditText().getText().toString();
                // Empty input is ignored and the dialog stays open.
                if (!TextUtils.isEmpty(number)){
                    int times = Integer.parseInt(number);
                    // Valid values are multiples of 10 from 20 to 990. For example, 125 fails the
                    // modulo test, while 120 passes and is sent as byte 12; 990 gives 99, so the
                    // sent value stays between 2 and 99.
                    if(times < 20 || times > 990 || times%10 != 0){
                        edtTimeout.setError(getString(R.string.enter_the_correct_len));
                    }else {
                        edtTimeout.setErrorEnabled(false);
                        // The summary and preference show the value as entered (for example
                        // "120"), matching what readPhoneSet shows after multiplying by 10.
                        if (mPhone.setOutTime((byte) (times/10))) {
                            AboutItem item = mList.valueAt(8);
                            item.summary = number;
                            SharedPreferences.Editor edit = mShare.edit();
                            edit.putString(KEY_TIMEOUT, item.summary);
                            edit.apply();
                            customListAdapter.notifyDataSetChanged();
                        }

                        dialog.dismiss();
                    }
                }

            }
        });
    }

    /**
     * 蓝牙延时
     */
    private void doSetDelaytime(){
        // Entry dialog for the Bluetooth incoming-call ring delay.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_delaytime_msg);
        View view = mInflater.inflate(R.layout.phone_delaytime, new LinearLayout(this), false);
        edtDelaytime = (TextInputLayout) view.findViewById(R.id.layoutDelayTime);
        mDelayTime = mShare.getString(KEY_DELAYTIME, "");
        edtDelaytime.getEditText().setText(mDelayTime);
        edtDelaytime.getEditText().selectAll();
        edtDelaytime.setVisibility(View.VISIBLE);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_confirm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtDelaytime.getEditText().getText().toString();
                if (!TextUtils.isEmpty(number)){
                    int times = Integer.parseInt(number);
                    // Only the upper bound is checked: 99 is accepted and 100 shows an error, and
                    // the value is passed as an int.
                    if(times > 99){
                        edtDelaytime.setError(getString(R.string.enter_the_correct_len));
                    }else {
                        edtDelaytime.setErrorEnabled(false);
                        // The row and preference change only when setBlueDelayTime returns true;
                        // an accepted value closes the dialog in both cases.
                        if (mPhone.setBlueDelayTime(times)) {
                            AboutItem item = mList.valueAt(12);
                            item.summary = number;
                            SharedPreferences.Editor edit = mShare.edit();
                            edit.putString(KEY_DELAYTIME, item.summary);
                            edit.apply();
                            customListAdapter.notifyDataSetChanged();
                        }

                        dialog.dismiss();
                    }
                }

            }
        });
    }

    /**
     * 设置录音时间（座机）
     */
    private void doSetRecordTime(){
        // Entry dialog for the recording duration, stored on the device as the 16-bit value at
        // data[14..15].
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_recordl_msg);
        View view = mInflater.inflate(R.layout.phone_record_long, new LinearLayout(this), false);
        edtRecordTime = (TextInputLayout) view.findViewById(R.id.layoutRecordlong);
        mRecordLen = mShare.getString(KEY_RECORD_TIME, "");
        edtRecordTime.getEditText().setText(mRecordLen);
        edtRecordTime.getEditText().selectAll();
        edtRecordTime.setVisibility(View.VISIBLE);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_confirm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtRecordTime.getEditText().getText().toString();
                // The pattern requires digits only. Together with the empty check, it rejects
                // empty text and any non-digit character before parseInt runs.
                Pattern pattern = Pattern.compile("^[0-9]*$");
                Matcher matcher = pattern.matcher(number);
                if (TextUtils.isEmpty(number) || !matcher.matches()){
                    edtRecordTime.setError(getString(R.string.enter_the_correct_len));
                    edtRecordTime.setErrorEnabled(true);
                }else {
                    long times = Integer.parseInt(number);
                    // Accepts 30 to 5999, which fits the two-byte field readPhoneSet decodes; for
                    // example, 20 or 6000 shows an error and keeps the dialog open.
                    if(times < 30 || times > 5999){
                        edtRecordTime.setError(getString(R.string.enter_the_correct_len));
                    }else {
                        edtRecordTime.setErrorEnabled(false);
                        // The value is passed as a long; summary and preference change only on a
                        // true result, and the dialog closes either way.
                        if (mPhone.setRecordTime(times)) {
                            AboutItem item = mList.valueAt(18);
                            item.summary = number;
                            SharedPreferences.Editor edit = mShare.edit();
                            edit.putString(KEY_RECORD_TIME, item.summary);
                            edit.apply();
                            customListAdapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * 设置录音时间（信箱）
     */
    private void doSetMesageTime(){
        // Entry dialog for the mailbox message duration, the 16-bit value at data[16..17],
        // validated exactly like doSetRecordTime.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_messagel_msg);
        View view = mInflater.inflate(R.layout.phone_message_long, new LinearLayout(this), false);
        edtMsgTime = (TextInputLayout) view.findViewById(R.id.layoutMsglong);
        mMessageLen = mShare.getString(KEY_MSGLEN, "");
        edtMsgTime.getEditText().setText(mMessageLen);
        edtMsgTime.getEditText().selectAll();
        edtMsgTime.setVisibility(View.VISIBLE);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_confirm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtMsgTime.getEditText().getText().toString();
                Pattern pattern = Pattern.compile("^[0-9]*$");
                Matcher matcher = pattern.matcher(number);
                // Empty or non-digit input sets the error and enables it explicitly so the message
                // is shown.
                if (TextUtils.isEmpty(number) || !matcher.matches()){
                    edtMsgTime.setError(getString(R.string.enter_the_correct_len));
                    edtMsgTime.setErrorEnabled(true);
                }else {
                    long times = Integer.parseInt(number);
                    // The same 30 to 5999 range as the recording duration applies to the mailbox
                    // length.
                    if(times < 30 || times > 5999){
                        edtMsgTime.setError(getString(R.string.enter_the_correct_len));
                    }else {
                        edtMsgTime.setErrorEnabled(false);
                        if (mPhone.setMessageTime(times)) {
                            AboutItem item = mList.valueAt(20);
                            item.summary = number;
                            SharedPreferences.Editor edit = mShare.edit();
                            edit.putString(KEY_MSGLEN, item.summary);
                            edit.apply();
                            customListAdapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }

                }

            }
        });
    }

    /**
     * 设置留言等待响铃(0~19)
     */
    private void doSetMesageRing(){
        // Entry dialog for the message-wait ring count, the single byte at data[18].
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_ringl_msg);
        View view = mInflater.inflate(R.layout.phone_msgring, new LinearLayout(this), false);
        edtMsgRing = (TextInputLayout) view.findViewById(R.id.layoutMsgRing);
        mMsgRining = mShare.getString(KEY_MSGRINING, "");
        edtMsgRing.getEditText().setText(mMsgRining);
        edtMsgRing.getEditText().selectAll();
        edtMsgRing.setVisibility(View.VISIBLE);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_confirm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edtMsgRing.getEditText().getText().toString();
                if (!TextUtils.isEmpty(number)){
                    int times = Integer.parseInt(number);
                    // Only values above 19 are rejected, so 0 to 19 pass.
                    if(times > 19){
                        edtMsgRing.setError(getString(R.string.enter_the_correct_len));
                    }else {
                        edtMsgRing.setErrorEnabled(false);
                        // The count is cast to a byte before sending; row 21 and the preference
                        // update only when the call succeeds.
                        if (mPhone.setMessageRing((byte)times)) {
                            AboutItem item = mList.valueAt(21);
                            item.summary = number;
                            SharedPreferences.Editor edit = mShare.edit();
                            edit.putString(KEY_MSGRINING, item.summary);
                            edit.apply();
                            customListAdapter.notifyDataSetChanged();
                        }

                        dialog.dismiss();
                    }
                }

            }
        });
    }

    /**
     * 设置闹钟
     */
    private int alarmHour = 0,alarmMin = 0;
    /**
     * Shows a time picker with three buttons: Confirm sets the alarm, the neutral button turns it
     * off and Cancel closes without sending anything. The hour and minute fields above hold the
     * last value read or set.
     */
    private void doSetAlarm(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.phone_alarm_set);
        View view = mInflater.inflate(R.layout.phone_alarm, new LinearLayout(this), false);
        final TimePicker picker = (TimePicker) view.findViewById(R.id.picker_time);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_confirm, null);
        // Like the positive button, the neutral button gets a null listener here and its real
        // handler after show, so each handler controls its own dismiss.
        builder.setNeutralButton(R.string.str_close_alarm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button confirButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        confirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmHour = picker.getHour();
                alarmMin = picker.getMinute();
                // Packs the minute into the second byte and the hour into the first. For example,
                // 07:30 gives 30 << 8 | 7 = 7680 + 7 = 7687, which matches the hour-then-minute
                // order that readPhoneSet reads from data[4] and data[5].
                long time = alarmMin << 8 |  alarmHour;
                // The summary is updated only if the device accepts; the dialog closes whether or
                // not it does.
                if (mPhone.setPhoneAlarm(time)) {//设置成功
                    mList.valueAt(0).summary = String.format("%02d:%02d", alarmHour, alarmMin);
                    customListAdapter.notifyDataSetChanged();
                    Log.i(tag, "设置闹钟成功");
                }
                dialog.dismiss();
            }
        });
        Button cancelButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending 0 turns the alarm off, and on success the summary is blanked, which
                // matches readPhoneSet's display when the enable bit is clear.
                if (mPhone.setPhoneAlarm(0L)) {//关闭成功
                    mList.valueAt(0).summary = "";
                    customListAdapter.notifyDataSetChanged();
                    Log.i(tag, "闹钟关闭");
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 设置免扰时段
     */
   private void doSetFreeScramb(){
           // Two time pickers set the quiet period's start and end; the neutral button turns the
           // period off.
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setTitle(R.string.phone_free_scramb);
           View view = mInflater.inflate(R.layout.phone_free_scramb, new LinearLayout(this), false);
           final TimePicker pickerStart = (TimePicker) view.findViewById(R.id.free_time_start);
           final TimePicker pickerEnd = (TimePicker) view.findViewById(R.id.free_time_end);
           builder.setView(view);
           builder.setCancelable(false);
           builder.setPositiveButton(R.string.str_confirm, null);
           builder.setNeutralButton(R.string.str_close_free, null);
           builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
               }
           });
           final AlertDialog dialog = builder.create();
           dialog.show();

           Button confirButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
           confirButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // The picked times are written to the fields before the device call, so the
                   // fields hold them even if the call fails.
                   freeStartHour = pickerStart.getHour();
                   freeStartMin = pickerStart.getMinute();
                   freeEndHour = pickerEnd.getHour();
                   freeEndMin = pickerEnd.getMinute();
                   // Uses the same packing as the alarm. For example, start 22:00 gives 0 << 8 |
                   // 22 = 22, and end 06:30 gives 30 << 8 | 6 = 7686.
                   long timeS = freeStartMin << 8 |  freeStartHour;
                   long timeE = freeEndMin << 8 |  freeEndHour;
                   if (mPhone.setFreeTime(timeS, timeE)) {//设置成功
                       mList.valueAt(1).summary = String.format("%02d:%02d-%02d:%02d",freeStartHour, freeStartMin, freeEndHour, freeEndMin);
                       customListAdapter.notifyDataSetChanged();
                       Log.i(tag, "设置免扰时段成功");
                   }
                   dialog.dismiss();
               }
           });
           Button cancelButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
           cancelButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // Sending zero for both times turns the period off, and the summary is cleared
                   // only when the device confirms.
                   if (mPhone.setFreeTime(0L, 0L)) {//关闭成功
                       mList.valueAt(1).summary = "";
                       customListAdapter.notifyDataSetChanged();
                       Log.i(tag, "免扰时段关闭");
                   }
                   dialog.dismiss();
               }
           });
   }

    /**
     * 恢复出厂设置
     */
    private void doSetRestore(){
        // Asks for confirmation, then resets the device to factory settings and re-reads every
        // value so rows and preferences reflect the reset.
        new AlertDialog.Builder(this)
                .setMessage(R.string.phone_restore_msg)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a stored password, inputPassword must succeed before setRestore is
                        // attempted; with no stored password the restore is sent directly.
                        if (!TextUtils.isEmpty(user_pwd)){
                            if (mPhone.inputPassword(user_type, user_pwd)) {
                                if(mPhone.setRestore()) {//恢复出厂设置返回成功
                                    // readPhoneSet re-decodes the whole settings block, rewrites
                                    // the preferences and already refreshes the adapter.
                                    readPhoneSet();
                                    customListAdapter.notifyDataSetChanged();
                                }
                            }
                        }else {
                            if(mPhone.setRestore()) {//恢复出厂设置返回成功
                                readPhoneSet();
                                customListAdapter.notifyDataSetChanged();
                            }
                        }

                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    // The negative listener does nothing itself; AlertDialog closes the dialog
                    // after any of its standard button listeners runs.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }
}
