package com.evdenex.btphone.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evdenex.btphone.MyApplication;
import com.evdenex.btphone.R;
import com.evdenex.btphone.dao.CheckNumAreaDao;
import com.evdenex.btphone.dao.DataBaseDao;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.ui.ComeCallActivity;
import com.evdenex.btphone.ui.DialActivity;
import com.evdenex.btphone.utils.NumberUtil;
import com.evdenex.btphone.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evdenex.app.telphone.core.BluetoothRecord;
import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.EvdenexTelphone;
import net.evdenex.app.telphone.core.TelphoneCallLog;
import net.evdenex.app.telphone.core.TelphoneDevice;
import net.evdenex.app.telphone.core.TelphoneState;

public class BtPhoneServices extends Service implements EvdenexTelphone {

    private static final String TAG = "BtPhoneServices";
    private Intent intent = new Intent("com.evdenex.btphone.ACTION_NEWCALLLOG");
    private LocationClient locationClient = null;
    public static double Longitude;
    public static double Latitude;
    private int locateTimes = 0;
    public static String currentCity;
    private EvdenexSmartPhone mPhone;
    private boolean autoConnect;
    public static final String SHARE = "newminetel";
    public static final String SHARE_ADDRESS = "LastLinkDevAddress";
    public static final String SHARE_TYPE = "LastLinkDevType";
    public static final String SHARE_OUTNUMBER = "OutNumber";
    public static final String SHARE_DEFCONN = "HaveDefConn";
    public static final String SHARE_FIRMWARE_VER = "FirmwareVersion";
    private SHandler handler;
    public long dialStartTime;
    private SharedPreferences mShare;
    private DataBaseDao mDatabaseDao;
    private int count = 2;
    private String mOutNum = "";
    private static final String DB_NAME = "calls.db";
    private static final String TABLE_CALLLOG = "calllog";
    private static final String TABLE_BLACKNUM = "blacknum";
    private static final String ADD_COLUMN = "ALTER TABLE calllog ADD COLUMN numArea TEXT";
    private static final String CREATE_BLACKNUM = "CREATE TABLE IF NOT EXISTS blacknum(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "number varchar(12)," +
            "name varchar(20))";
    private static final String  CREATE_CALLLOG = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CALLLOG + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "logName TEXT, logNumber TEXT, logTime INTERGER, logDuration INTERGER, logType INTERGER, logRes TEXT, numArea TEXT)";

    private Vibrator vibrator;
    private TelephonyManager phoneManager;
    private StateListener stateListener;
    private MediaPlayer mMediaPlayer;
    private SDKReceiver sdkReceiver;
    public static final int MSG_NEWCALLLOG = 1;
    private NotificationManager manager;
    private static String dialPhotoId;
    private static String dialName;
    private static long dialId;
    public static String Model;
    public static String APK_NAME="SmartPhone";
    public static String DOWN_URL="http://app.example/download/SmartPhone.apk";

    private class StateListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(state == TelephonyManager.CALL_STATE_RINGING){
                endMusicRinging();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDB();
        RegisterReceiver();
        sdkReceiver = new SDKReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(THRID_WATCH_MSG);
        registerReceiver(sdkReceiver,intentFilter,WATCH_PERMISSION,null);//注册通讯监听, 只收持有手表权限的应用发来的
        handler = new SHandler();
        mShare = getSharedPreferences(SHARE, Context.MODE_PRIVATE);
        mDatabaseDao = new DataBaseDao(this);
        numAreaDao = new CheckNumAreaDao(this);
        Model = Build.MODEL;
        autoConnect = true;
        mOutNum = mShare.getString(SHARE_OUTNUMBER, "");

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        phoneManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        phoneManager.listen(stateListener = new StateListener(), PhoneStateListener.LISTEN_CALL_STATE);

        if (mPhone == null) {
            mPhone = EvdenexSmartPhone.getInstance();
        }
        mPhone.addObserver(this);

        int launchNum = mShare.getInt("Count", 0);
        if (launchNum == 0) {
            modifyMobileCall();
            launchNum++;

            SharedPreferences.Editor editor = mShare.edit();
            editor.putInt("Count", launchNum);
            editor.apply();
        }

        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        boolean haveDefConn = mShare.getBoolean(SHARE_DEFCONN, false);
                        String lastConnectDevAddr = mShare.getString(
                                SHARE_ADDRESS, "");
                        int lastConnectDevType = mShare.getInt(SHARE_TYPE,
                                -1);
                        if (mPhone != null) {
                            if (mPhone.isConnected() == false) {
                                // 是否自动连接默认设备
                                if (getAutoConnect() == true) {
                                    if (haveDefConn) {
                                        DevIsDiscover = false;
                                        actDiscover();
                                        int i = 0;
                                        while (true) {
                                            Thread.sleep(100l);
                                            i++;
                                            if (DevIsDiscover == true
                                                    || i >= 40) {
                                                break;
                                            }
                                        }
                                        if (DevIsDiscover) {
                                            doConnect(lastConnectDevAddr,
                                                    lastConnectDevType);
                                        }
                                    } else {
                                        Thread.sleep(60000l);// 重复链接的间隔时间
                                    }
                                }
                            }
                        }
                        Thread.sleep(30000l);//重复搜索的间隔时间
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        handler.postDelayed(new Runnable() {
            public void run() {
                // 自动定位
                startLocate();

            }
        }, 5000l);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(sdkReceiver);
        unregisterReceiver(stateChangeReceiver);
        phoneManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        mPhone.removeObserver(this);
        super.onDestroy();
    }

    private void initDB() {

        File loc_dbFile = getDatabasePath("number_location.db");
        loc_dbFile.delete();
        Util.copyFileFromAssets(this, "number_location.db", loc_dbFile.getAbsolutePath());

        SQLiteDatabase database = openOrCreateDatabase(DB_NAME,
                Context.MODE_PRIVATE, null);
        try {
            database.execSQL(CREATE_BLACKNUM);
            database.execSQL(CREATE_CALLLOG);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        database.close();

    }
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    private boolean getAutoConnect() {
        return autoConnect;
    }

    private void actDiscover() {
        if (mPhone != null) {
            mPhone.stopDiscover();
            mPhone.startDiscover();
        }
    }

    private void RegisterReceiver() {
        IntentFilter stateChangeFilter = new IntentFilter(
                "android.bluetooth.device.action.ACL_DISCONNECTED");
        registerReceiver(stateChangeReceiver, stateChangeFilter);
    }

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String devAddress = "";

            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                devAddress = device.getAddress();
            }
            String lastConnectDevAddr = mShare.getString(SHARE_ADDRESS,
                    "");

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.i(TAG, "ACTION_ACL_DISCONNECTED");
                if (lastConnectDevAddr.equals(devAddress)) {
                    TelphoneState telphoneState = mPhone.readPhoneState();
                    if (telphoneState == null) {
                        Log.i(TAG, "CMD_CheckDev true");
                    } else {
                        mPhone.disconnect();
                    }
                }
            }
        }
    };
    @SuppressLint("HandlerLeak")
    private class SHandler extends Handler {

        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 0:
                Notification n = new Notification();
                n.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.phone);
                n.flags |= Notification.FLAG_INSISTENT;
                manager.notify(1, n);

                int style = getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(BtPhoneServices.this,style);
                builder.setMessage(R.string.phone_calling)
                        .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                manager.cancel(1);
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.getWindow().setType(
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                alertDialog.show();
                break;
            default:
                break;
            }
        }
    }

    private BDLocationListener myListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return;
            MyApplication myApplication = (MyApplication) getApplication();
            currentCity = location.getCity();
            Log.w("Lia","当前城市："+currentCity);
            myApplication.setCurrentCity(currentCity);
            Longitude = location.getLongitude();// 更新经度
            Latitude = location.getLatitude();// 更新纬度

            stopLocate();

            if (currentCity == null && locateTimes <= 5) {
                startLocate();
            }
            locateTimes++;
        }

    };

    private void startLocate() {
        // 定义Client对象
        locationClient = new LocationClient(getApplicationContext());
        // 注册监听函数
        locationClient.registerLocationListener(myListener);

        setLocationOption();// 设置定位参数

        locationClient.start(); // 启动定位

    }

    private void stopLocate() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(myListener);
            locationClient.stop();
            locationClient = null;
        }
    }

    /**
     * 设置定位参数包括：定位模式（高精度定位模式，低功耗定位模式和仅用设备定位模式），返回坐标类型，是否打开gps进行定位，是否返回地址信息（有address才可以定位到市）
     */
    private void setLocationOption() {
        // 首先需要构造LocationClientOption类
        LocationClientOption option = new LocationClientOption();
        // 是否打开GPS
        option.setOpenGps(false);
        // 设置定位模式
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        // 设置返回经纬度坐标类型
        option.setCoorType("bd09ll");
        // 设置发起定位请求的间隔时间为5000ms
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);// 设置需要地址信息
        option.setNeedDeviceDirect(false);
        // 设置locationClientOption
        locationClient.setLocOption(option);

    }

    private void doConnect(String addr, int type) {
        // 连接
        TelphoneDevice connectDev = new TelphoneDevice();
        if (type == TelphoneDevice.TEL_DEV_TYPE_BLE) {
            connectDev.setAddr(addr);
            connectDev.setType(TelphoneDevice.TEL_DEV_TYPE_BLE);
        } else if (type == TelphoneDevice.TEL_DEV_TYPE_SPP) {
            connectDev.setAddr(addr);
            connectDev.setType(TelphoneDevice.TEL_DEV_TYPE_SPP);
        } else {
            return;
        }

        if (mPhone.connect(connectDev) == false) {
            Log.w("Lia","连接失败");
        }
    }

    public void disConnect() {
        if (mPhone != null) {
            mPhone.disconnect();
        }
    }

    private boolean DevIsDiscover = false;
    private boolean lineOffhook = false;
    private CheckNumAreaDao numAreaDao;
    public void onDiscover(TelphoneDevice dev) {
        String lastConnectDevAddr = mShare.getString(SHARE_ADDRESS, "");
        if (dev.getAddr().contains(lastConnectDevAddr)) {
            DevIsDiscover = true;
        }
    }

    public void onDisConnected(TelphoneDevice dev) {
        if(MyApplication.getInstance().getDialAtyOn()){
            mSendBroadcast("com.evdenex.btphone.ACTION_HANGUP");  //挂断通话
            clearDial();
        }

    }

    public void onStateChange(TelphoneState val) {
        if (val.getDialBuffUpdate()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSendBroadcast("com.evdenex.btphone.ACTION_DIALBUFF_UPDATE");
                    dialNumber = mPhone.readDialBuffer();
                    callWatch(WATCH_UPDIAL, dialNumber, "", "");//呼叫手表更新拨号界面
                }
            }, 1l);

        }

        if(mPhone.ismAuthenti()){
            if(val.getLineOffhook() != lineOffhook){
                lineOffhook = val.getLineOffhook();
                if(val.getLineOffhook()){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialStartTime = System.currentTimeMillis();
                            Intent intent = new Intent(BtPhoneServices.this,DialActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("dialNumber",dialNumber);
                            intent.putExtra("dialName",dialName);
                            intent.putExtra("dialPhoto",dialPhotoId);
                            intent.putExtra("dialId", dialId);
                            intent.putExtra("dialStartTime",dialStartTime);
                            startActivity(intent);
                            callWatch(WATCH_DIAL, dialNumber, dialName, "");//呼叫手表更新拨号界面
                        }
                    }, 1l);
                }
            }
        }


        if (val.getFreeOffhook() || val.getHandOffHook()) {
            mSendBroadcast("com.evdenex.btphone.ACTION_OFFHOOK");
        }

        if (val.getRinging() == false) {
            endMusicRinging();
        }

        if(val.getMuteState()){
            mSendBroadcast("com.evdenex.btphone.ACTION_MUTEON");
        }
        else {
            mSendBroadcast("com.evdenex.btphone.ACTION_MUTEOFF");
        }

        if (val.isUnReadMessage() == true) {
            mSendBroadcast("com.evdenex.btphone.ACTION_HAVEMSG");
        }
    }

    private String dialNumber;
    private boolean isRinging = false;
    private String comeNum = "";
    private static final String THRID_WATCH_MSG = "net.evdenex.btphone.watch.opt";
    private static final String WATCH_PERMISSION = "net.evdenex.btphone.permission.WATCH_OPT";
    private static final String WATCH_INCALL = "cc.smartman.watch.incall";
    private static final String WATCH_OFFHOOK = "cc.smartman.watch.offhook";
    private static final String WATCH_DIAL = "cc.smartman.watch.dial";
    private static final String WATCH_UPDIAL = "cc.smartman.watch.updial";
    private static final String WATCH_HANGUP = "cc.smartman.watch.hangup";

    public void onIncomingCall() {
        Log.w(TAG,"响铃");
        isRinging = true;
        if(comeNum.equals("") == false){

            doComecall(comeNum);
        }


    }

    private void doComecall(String number) {
        if(NumberUtil.isCellPhone(number) && number.startsWith("0")){
            number = number.substring(1);
        }
        ContactsInfo contactsbyNum = Util.getContactsbyNum(number);
        if (contactsbyNum != null) {
            dialName = contactsbyNum.getConName();
            dialNumber = contactsbyNum.getConPhoneNum();
            dialPhotoId = contactsbyNum.getConPhotoId();
            dialId = contactsbyNum.getConId();
        }
        else {
            dialName = "";
            dialNumber = number;
        }
        if(mDatabaseDao.numIsBlackNum(dialNumber)){
            mPhone.flashCutOff((byte)100);
        }else if(mPhone.ismAuthenti()){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(BtPhoneServices.this,ComeCallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("dialNumber",dialNumber);
                    intent.putExtra("dialName",dialName);
                    intent.putExtra("dialPhoto",dialPhotoId);
                    intent.putExtra("dialId", dialId);
                    if (phoneManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        if(MyApplication.getInstance().getDialAtyOn()){
                            Intent intent1 = new Intent();
                            intent1.setAction("com.evdenex.btphone.ACTION_NEWNUM");
                            intent1.putExtra("dialNumber", dialNumber);
                            sendBroadcast(intent1);
                        }
                        else {
                            startActivity(intent);
                            startRinging();
                            callWatch(WATCH_INCALL, dialNumber, dialName, "");//呼叫手表跳转来电界面
                        }
                    }
                    else {
                        showNotification(dialName,intent,true);
                    }
                }
            }, 10);
        }


    }

    private void showNotification(String dialName,Intent intent,boolean comeCall){
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        if(comeCall){
            Notification.Builder builder= new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.call_incoming)
                    .setTicker(getString(R.string.comecall_newcome))
                    .setContentTitle(getString(R.string.comecall_title))
                    .setContentText(dialName)
                    .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示
                    .setAutoCancel(true)
            .setContentIntent(pendingIntent);
            Notification notification = builder.build();
            manager.notify(MSG_NEWCALLLOG,notification);
        }
        else{
            count++;
            Notification.Builder builder= new Notification.Builder(this);
            Notification notification = builder.setSmallIcon(R.drawable.call_missed_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.call_missed))
                    .setContentTitle(getString(R.string.missed_call))
                    .setContentText(dialName)
                    .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示
                    .setAutoCancel(true)
                    .build();
            manager.notify(count,notification);
        }
    }
    public void onShowCallerId(boolean onOff, final String number) {
        Log.w(TAG,"来电:"+number);


        comeNum = number;
        if(isRinging && comeNum.equals("") == false){

            doComecall(comeNum);
        }
        try {
            Thread.sleep(2500l);
            if(!isRinging){
                comeNum = "";
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    public void onOffhook() {
        callWatch(WATCH_OFFHOOK,"","","");//呼叫手表更新拨号界面
    }
    public void onHangup() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSendBroadcast("com.evdenex.btphone.ACTION_HANGUP");
                callWatch(WATCH_HANGUP, "", "", "");//呼叫手表更新拨号界面
                if(dialNumber==null||dialNumber.equals("")){

                }
                else {
                    Log.w(TAG,"number-"+dialNumber);
                    getCallLog(1);
                }
                clearDial();
            }
        }, 1l);

    }

    public void dialNumber(String name,String number,String namePhotoId,long nameId) {
        String dialNum = this.ReAccRemoteNumber(number);
        if (dialNum.length() > 0 && !dialNum.substring(0, 1).equals("0")) {
            dialNum = this.CheckRemoteNumber(dialNum);
        }
        DoDialNumber(name, dialNum, namePhotoId, nameId);
    }
    /**
     *直接在前方添加0后拨出*/
    public void dialNumberAdd0(String name,String number,String namePhotoId,long nameId) {
        String dialNum = this.ReAccRemoteNumber(number);
        if(!dialNum.startsWith("0")){
            dialNum = "0"+dialNum;
        }
        Log.w("Lia","num-"+dialNum);
        DoDialNumber(name, dialNum, namePhotoId, nameId);
    }
    public void dialOriginalNumber(String name,String number,String namePhotoId,long nameId) {
        String dialNum=ReAccRemoteNumber(number);
        DoDialNumber(name, dialNum, namePhotoId, nameId);
    }

    public void DoDialNumber(String name,String dialNum,String namePhotoId,long nameId) {
        if (dialNum == null || dialNum.equals("")) {
            return;
        }
        String outDialNum = this.AddOutsideNum(dialNum);
        if (mPhone != null && mPhone.isConnected()) {
            if(mPhone.ismAuthenti()){
                boolean result = mPhone.dialupWithNumber(outDialNum,true);
                if (result) {
                    dialName = name;  //赋值拨号人姓名
                    dialNumber = dialNum;
                    dialPhotoId = namePhotoId;
                    dialId = nameId;
                }
            }
            else {
                Toast.makeText(this, R.string.authentic_not_passed, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.device_not_connected, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void clearDial(){
        dialName = "";
        dialNumber = "";
        dialPhotoId = "";
        dialId = -1;
        comeNum = "";
        isRinging = false;
    }

    private String AddOutsideNum(String number) {

        String outNum = mShare.getString(SHARE_OUTNUMBER, "");
        if (!outNum.equals("")) {
            if (number.length() > 4) {
                number = outNum + ",," + number;
            }
        }

        return number;
    }

    private String CheckRemoteNumber(String number) {
        Pattern p = Pattern
                .compile("^((13[0-9])|(14[5|7|9])|(15[0-9])|(17[0|3|5|6|7|8])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(number);

        if (numAreaDao != null && m.matches()) {
            String res = numAreaDao.getNumberArea(number);

            if (res != null) {
                if (currentCity != null && !currentCity.contains(res)
                        && !res.contains(currentCity)) {
                    number = "0" + number;
                }
            }

        }

        return number;
    }

    private String ReAccRemoteNumber(String number) {

        int index = -1;

        if (number.indexOf("+86") == 0) {
            number = number.substring(3);
        }
        if (number.indexOf("0086") == 0) {
            number = number.substring(4);
        }

        if (number.contains(",")) {
            for (int i = 0; i < number.length() - 1; i++) {
                if (number.substring(i, i + 1).equals(",")) {
                    // 防止第一次为“,”
                    if (!number.substring(i + 1, i + 2).equals(",")) {
                        index = i + 1;
                        break;
                    }
                }
            }
            if (index != -1) {
                number = number.substring(index);
            } else {
                number = "";
            }
        }
        return number;
    }

    public void setNumber(String number){
        dialNumber = number;
    }

    public byte getCallLogCount() {
        byte count;          // 历史纪录总数
        count = mPhone.readCallLogCount();

        return count;
    }

    public void getCallLog(int index) {

        TelphoneCallLog callLog = mPhone.readCallLogWithIndex((byte) index);

        String number = "";
        int callLong = 0;
        long callTime1=0;
        byte type = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (callLog != null) {
            type = callLog.getType(); // 通话记录类型
            Date callTime = callLog.getCallTime();
            number = callLog.getCallNumber();
            callLong = callLog.getCallLong();
            String dateStr = dateFormat.format(callTime);
            try {
                //parse方法会对日期的格式和实际的有效性进行检查，不正确的将不能解析
                Date d = dateFormat.parse(dateStr);
                callTime1 = d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        number = NumberUtil.trimCrossedNumber(number, mShare.getString(
                SHARE_OUTNUMBER, ""));  //移除电话号码中的外线号码

        String name= "";

        ContactsInfo contactsInfo = Util.getContactsbyNum(number);
        if (contactsInfo != null) {
            name = contactsInfo.getConName();
        }

        NumberUtil.NmPhoneNumber  nmPhoneNumber = NumberUtil.checkNumber(number);
        if (nmPhoneNumber != null) {
            String code = nmPhoneNumber.getCode();

            String numArea = numAreaDao.getNumberArea(code);

            if(!mDatabaseDao.callLogAlreadyExist(callTime1)&&!number.equals(""))
            {
                mDatabaseDao.addCallLog(name, number, callTime1, callLong, type, "Phone",numArea);
                intent.putExtra("MsgType", MSG_NEWCALLLOG);
                sendBroadcast(intent);
            }
        }

    }

    public void deleteCallLogByTime(long time) {
        Date date = new Date(time);
        mPhone.deleteCallLogWithDate(date);
    }

    public static boolean HaveNewVer(String currentVer,String remoteVer){
        String[] split1 = currentVer.split("\\.");
        int Version10 = Integer.parseInt(split1[0]);
        int Version11 = Integer.parseInt(split1[1]);
        int Version12 = Integer.parseInt(split1[2]);

        String[] split2 = remoteVer.split("\\.");
        int Version20 = Integer.parseInt(split2[0]);
        int Version21 = Integer.parseInt(split2[1]);
        int Version22 = Integer.parseInt(split2[2]);

        if (Version20 > Version10) {
            return true;
        }
        else if ((Version20 == Version10) & (Version21 > Version11)) {
            return true;
        }
        else if ((Version20 == Version10) & (Version21 == Version11) & (Version22 > Version12)) {
            return true;
        }
        else {
            return false;
        }
    }

    public static String getNetVer(){
        URL infoUrl = null;
        InputStream inStream = null;
        String verString=null;
        try {
            infoUrl = new URL("http://app.example/Version/android");
            inStream = infoUrl.openConnection().getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inStream);
            int num = 0;
            // 读取字节之和，为0时视为无内容
            int sum = 0;
            ByteBuffer byteBuffer = ByteBuffer.allocate(16);
            while ((num= bufferedInputStream.read())!=-1){
                byteBuffer.put((byte)num);
                sum += num;
            }
            byteBuffer.flip();
            byte[] byteArray = new byte[byteBuffer.limit()];
            byteBuffer.get(byteArray);
            if (sum>0){
                verString = new String(byteArray);
            }
            byteBuffer.clear();
            bufferedInputStream.close();
            inStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return verString;
    }
    private void startRinging() {
        try {
            Uri alert = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            mMediaPlayer.setDataSource(this, alert);
            final AudioManager audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
            mMediaPlayer
                    .setAudioStreamType(AudioManager.STREAM_RING);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            vibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
            long[] pattern = { 800, 150, 400, 130 }; // OFF/ON/OFF/ON...
            vibrator.vibrate(pattern, 2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endMusicRinging() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void modifyMobileCall(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDatabaseDao.getMobileallLogs();
            }
        }).start();

    }

    public class MyBinder extends Binder{
        public BtPhoneServices getService(){
            return BtPhoneServices.this;
        }
    }
    private MyBinder mBinder = new MyBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;

    }

    private void mSendBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    public static final String ACTION_CONTACTS_CHANGED = "com.evdenex.btphone.ACTION_CONTACTS_CHANGED";
    public void onPhoneCall() {
        handler.sendEmptyMessage(0);
    }

    public void onRecordReceive(BluetoothRecord bluetoothRecord) {

    }

    public void onMusicAlarm(short index, String ringName, boolean isAlarm) {

    }

    /**获取当前版本号*/
    public static String getVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onConnected(TelphoneDevice device) {

    }

    @Override
    public void onSearchError(int code, int value1, int value2) {

    }

    @Override
    public void onRemoteHangup() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSendBroadcast("com.evdenex.btphone.ACTION_REHANGUP");
                callWatch(WATCH_HANGUP, "", "", "");//呼叫手表更新拨号界面
                manager.cancel(MSG_NEWCALLLOG);
                if(dialName != null && !dialName.equals("")){
                    showNotification(dialName,intent,false);
                }
                else {
                    showNotification(dialNumber,intent,false);
                }

                clearDial();
                getCallLog(1);
            }
        }, 1l);
    }

    @Override
    public void onAuthenticated() {
    }

    private void callWatch(String action,String number,String name,String status) {
        Intent intent = new Intent(action);
        intent.putExtra("number",number);
        intent.putExtra("name",name);
        intent.putExtra("status",status);
        sendBroadcast(intent);
    }

    public class SDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("sdk","接收到demo的消息");
            String action = intent.getAction();
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");
            Log.i("callWatch", "action:"+action+";type:"+type+";value:"+value+";");
            if (type.compareTo("1") == 0){//接听
                mPhone.offHook();
                Log.i("callWatch", "手表接听");
            } else if (type.equals("2")) {
                TelphoneState val = mPhone.readPhoneState();
                if(val != null && (val.getLineOffhook() || val.getRinging())){
                    if(val.getLineOffhook()){
                        mPhone.forceHangup();
                        Log.i("callWatch","手表挂断-挂机");
                    }
                    else {
                        mPhone.flashCutOff((byte)100);
                        Log.i("callWatch","手表挂断-拒绝");
                    }
                }
            }
            else if(type.equals("3")){
                ContactsInfo contactsbyNum = Util.getContactsbyNum(value);
                if(contactsbyNum!=null){
                    dialName = contactsbyNum.getConName();
                    dialNumber = contactsbyNum.getConPhoneNum();
                    dialPhotoId = contactsbyNum.getConPhotoId();
                    dialId = contactsbyNum.getConId();
                }
                else {
                    dialName = "";
                    dialNumber = value;
                    dialPhotoId = "0";
                    dialId = 0;
                }
                dialNumber(dialName,dialNumber,dialPhotoId,dialId);
            }
            else if(type.equals("4")){

            }
        }
    }
    /**判断APP是否在前台运行*/
    public static boolean isAppOnForeground(){
        ActivityManager activityManager = (ActivityManager)MyApplication.getInstance().getSystemService(ACTIVITY_SERVICE);
        String packageName = MyApplication.getInstance().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
