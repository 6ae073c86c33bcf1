/*
 * Shows an in-call screen for a phone line driven through the EvdenexSmartPhone singleton, with
 * the dialed name or number, a photo, a running call timer, and controls to hang up, mute,
 * blacklist the number and send extra digits. onCreate takes the call details from intent extras,
 * binds BtPhoneServices, registers a broadcast receiver and starts a once-per-second timer on the
 * main-thread handler. Digits typed on the pad are appended to dialNumber, pushed to the bound
 * service and sent to the phone on a worker thread. Hang-up, dial-buffer, off-hook and mute
 * broadcasts update the same fields and views. The application-wide dial flag is set in onCreate
 * and cleared in onDestroy, which also undoes the timer, receiver, binding and dialog set up
 * earlier.
 */
package com.evdenex.btphone.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.btphone.MyApplication;
import com.evdenex.btphone.R;
import com.evdenex.btphone.dao.DataBaseDao;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.utils.Util;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.TelphoneState;

public class DialActivity extends BaseActivity {
    private static final String TAG = "DialActivity";
    /**
     * Phone singleton fetched in onCreate; every call control, the dial buffer read and the state
     * polls go through it.
     */
    private EvdenexSmartPhone mPhone;
    /**
     * Set only while bound to BtPhoneServices; the key listener checks it for null before pushing
     * the typed number.
     */
    private BtPhoneServices myService = null;

    private TextView mDialName, mDialTime;
    private ImageView mDialPhoto;
    /**
     * Details of the party shown on screen; updateNumber overwrites the name, photo id and contact
     * id when a contact matches, and dialNumber also grows as pad digits are typed.
     */
    private String dialName, dialNumber, dialPhotoId;
    private long dialId;
    /**
     * Call start in epoch milliseconds from the intent; 0 (extra absent) keeps the timer label
     * from ever updating.
     */
    private long dialStartTime;
    private ImageButton mMute, mKeyboard;
    private LinearLayout mDialPad;
    private AlertDialog mDialog;
    private MsgReceiver msgReceiver;
    private MyApplication app;
    private DisplayMetrics dispMetrics;
    private DataBaseDao mDatabase;

    /**
     * Service binding
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casts to the service's local binder, so this works only for an in-process bind of
            // BtPhoneServices.
            myService = ((BtPhoneServices.MyBinder) service).getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial);
        // Binding is asynchronous: myService stays null until onServiceConnected runs, so early
        // key presses skip the service update.
        bindService(new Intent(this, BtPhoneServices.class), mServiceConn, Context.BIND_AUTO_CREATE);
        if (mPhone == null)
            mPhone = EvdenexSmartPhone.getInstance();
        app = MyApplication.getInstance();
        // Marks the dial screen as open for the rest of the app; onDestroy clears it.
        if (app.getDialAtyOn() != true) {
            app.setDialAtyOn(true);
        }
        mDatabase = new DataBaseDao(this);

        dispMetrics = getResources().getDisplayMetrics();

        initView();
        setLintener();
        RegisterReceiver();
        Intent myintent = getIntent();
        dialName = myintent.getStringExtra("dialName");
        dialNumber = myintent.getStringExtra("dialNumber");
        // An absent or empty name falls back to showing the raw number.
        if (dialName == null || dialName.equals(""))
            mDialName.setText(dialNumber);
        else
            mDialName.setText(dialName);

        dialPhotoId = myintent.getStringExtra("dialPhoto");

        dialId = myintent.getLongExtra("dialId",0);
        dialStartTime = myintent.getLongExtra("dialStartTime", 0);
        Bitmap bitmap = null;

        // On HUAWEI models no bitmap is decoded here, so the photo view keeps whatever image the
        // layout gives it.
        if (BtPhoneServices.Model.startsWith("HUAWEI")) {
        } else {
            // Only contact id -1 together with photo id "-1" selects the built-in logo; any other
            // pair is looked up as a contact photo.
            if (dialId == -1 && dialPhotoId.equals("-1")) {
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.evdenex_logo);
            } else {
                bitmap = Util.getHighPhoto(this, dialPhotoId, dialId);
            }
        }
        if (bitmap != null)
            mDialPhoto.setImageBitmap(bitmap);
        // Starts the one-second tick that refreshes the elapsed-time label; onDestroy removes it.
        handler.postDelayed(timeRunnable, 1000);

        final String version = getSharedPreferences("newminetel", MODE_PRIVATE).getString("FirmwareVersion", "");

        // The phone state may be null, in which case neither the dial buffer nor the off-hook
        // warning is checked.
        TelphoneState mState = mPhone.readPhoneState();
        if (mState != null) {
            // If the phone reports new buffered digits, they replace the intent's number and the
            // contact lookup reruns.
            if (mState.getDialBuffUpdate()) {
                dialNumber = mPhone.readDialBuffer();
                if (!dialNumber.equals(""))
                    updateNumber(dialNumber);
            }
            // On firmware versions starting with "11", a line off hook with neither the free nor
            // the hand off-hook flag set brings up the off-hook warning dialog.
            if (version.startsWith("11")) {
                if (mState.getLineOffhook() && !mState.getFreeOffhook() &&
                        !mState.getHandOffHook()) {
                    showAlertDialog();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate: dial flag, timer, receiver, service binding, then any open
        // dialog.
        app.setDialAtyOn(false);
        handler.removeCallbacks(timeRunnable);
        unregisterReceiver(msgReceiver);
        unbindService(mServiceConn);
        if (mDialog != null)
            mDialog.dismiss();
        super.onDestroy();
    }

    private void initView() {
        mDialName = (TextView) findViewById(R.id.dial_name);
        mDialTime = (TextView) findViewById(R.id.dial_time);
        mDialPhoto = (ImageView) findViewById(R.id.dial_photo);
        mDialPad = (LinearLayout) findViewById(R.id.layout_dialpad);
        ViewGroup.LayoutParams dialpad_param = mDialPad.getLayoutParams();
        LinearLayout dial_layout_name = (LinearLayout) findViewById(R.id.dial_layout_name);
        ViewGroup.LayoutParams dial_name_param = dial_layout_name.getLayoutParams();
        LinearLayout dial_option = (LinearLayout) findViewById(R.id.dial_option);
        ViewGroup.LayoutParams dial_option_param = dial_option.getLayoutParams();

        ImageButton dial_hungup = (ImageButton) findViewById(R.id.dial_hungup);
        dial_hungup.setOnClickListener(doHungUp);
        ViewGroup.LayoutParams dial_hungup_param = dial_hungup.getLayoutParams();

        // Screens up to 600 px wide get four rows of 48 dp for the pad; wider screens get four
        // rows of 75 dp.
        if (dispMetrics.widthPixels <= 600) {
            dialpad_param.height = Util.dip2px(getApplicationContext(), 48) * 4;
            mDialPad.setLayoutParams(dialpad_param);
        } else {
            dialpad_param.height = Util.dip2px(getApplicationContext(), 75) * 4;
            mDialPad.setLayoutParams(dialpad_param);
        }

        // Caps name row, options, hang-up button and pad together at 60% of screen height by
        // shrinking only the pad; e.g. a height of 800 gives a 480 cap, and other parts summing to
        // 200 leave the pad 280. The other heights are read from layout params as declared, where
        // wrap_content and match_parent are negative constants rather than pixels.
        if ((dialpad_param.height + dial_name_param.height + dial_option_param.height
                + dial_hungup_param.height) > (dispMetrics.heightPixels * 60 / 100)) {
            dialpad_param.height = dispMetrics.heightPixels * 60 / 100 -
                    (dial_name_param.height + dial_option_param.height
                            + dial_hungup_param.height);
            mDialPad.setLayoutParams(dialpad_param);
        }


        ImageButton btn = (ImageButton) findViewById(R.id.dial_addblack);
        btn.setOnClickListener(doBlack);

        mMute = (ImageButton) findViewById(R.id.dial_mute);

        mMute.setOnClickListener(doMute);
        String ver = getSharedPreferences("newminetel", MODE_PRIVATE).getString("FirmwareVersion", "");
        // Firmware starting with "11" leaves the mute button unclickable and dimmed to alpha 50 of
        // 255.
        if (ver.startsWith("11")) {
            mMute.setClickable(false);
            mMute.setImageAlpha(50);
        }

        mKeyboard = (ImageButton) findViewById(R.id.dial_keyboard);
        mKeyboard.setOnClickListener(showKeyboard);
    }

    private void setLintener() {
        // One listener instance serves all twelve keys and tells them apart by view id.
        keyListener k = new keyListener();
        findViewById(R.id.num1).setOnClickListener(k);
        findViewById(R.id.num2).setOnClickListener(k);
        findViewById(R.id.num3).setOnClickListener(k);
        findViewById(R.id.num4).setOnClickListener(k);
        findViewById(R.id.num5).setOnClickListener(k);
        findViewById(R.id.num6).setOnClickListener(k);
        findViewById(R.id.num7).setOnClickListener(k);
        findViewById(R.id.num8).setOnClickListener(k);
        findViewById(R.id.num9).setOnClickListener(k);
        findViewById(R.id.numx).setOnClickListener(k);
        findViewById(R.id.num0).setOnClickListener(k);
        findViewById(R.id.numj).setOnClickListener(k);
    }

    private View.OnClickListener doHungUp = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Hangs up at the phone when available, then closes the screen in either case.
            if (mPhone != null)
                mPhone.forceHangup();

            doFinish();
        }
    };

    private View.OnClickListener doBlack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for confirmation; the confirm button does nothing for a null or empty number
            // and shows a toast instead of adding when the number is already blacklisted.
            new AlertDialog.Builder(DialActivity.this).setTitle(R.string.act_add_blacknum).setMessage(R.string.add_black_message).setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (dialNumber != null && !dialNumber.equals("")) {
                        if (mDatabase.numIsBlackNum(dialNumber)) {
                            Toast.makeText(DialActivity.this, R.string.act_blacknum_exists, Toast.LENGTH_SHORT).show();
                        } else {
                            addBlack(dialNumber);
                        }
                    }

                }
            }).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).show();
        }
    };

    /**
     * Local view of the mute state, changed by accepted button presses and by the MUTEON and
     * MUTEOFF broadcasts.
     */
    boolean mMuteCtrl = false;
    private View.OnClickListener doMute = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Requests 1 when currently unmuted and 0 when muted; the flag flips only if the phone
            // accepts the command, and the icon is redrawn from the flag either way.
            byte mutestate = (byte) (mMuteCtrl ? 0 : 1);
            if (mPhone.muteToneCtrl(mutestate)) {
                mMuteCtrl = !mMuteCtrl;
            }

            if (!mMuteCtrl) {
                mMute.setImageResource(R.drawable.ic_mic_off);
            } else {
                mMute.setImageResource(R.drawable.ic_mic_on);
            }
        }
    };

    private View.OnClickListener showKeyboard = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dial pad and the photo share space: showing one hides the other, and the
            // keyboard icon tracks which is visible.
            if (mDialPad.getVisibility() == View.GONE) {
                mKeyboard.setImageResource(R.drawable.ic_dialpad_on);
                mDialPhoto.setVisibility(View.GONE);
                mDialPad.setVisibility(View.VISIBLE);
            } else {
                mKeyboard.setImageResource(R.drawable.ic_dialpad);
                mDialPhoto.setVisibility(View.VISIBLE);
                mDialPad.setVisibility(View.GONE);
            }
        }

    };

    private void doFinish() {
        finish();
    }

    private void updateDialUi(final String name, final Bitmap bitmap) {
        // Posts to the UI thread because updateNumber is also called from the key listener's
        // worker thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mDialName.setText(name);
                mDialPhoto.setImageBitmap(bitmap);
            }
        });
    }

    private void updateDialTime() {
        String time;
        int mTime;
        int second;
        int hour;
        // Returns without touching the label when no start time was given.
        if (dialStartTime == 0) return;
        mTime = (int) (System.currentTimeMillis() - dialStartTime) / 1000;
        // Checked only on the tick where elapsed whole seconds equal exactly 5: if the line is not
        // off hook by then, the screen closes.
        if (mTime == 5) {
            TelphoneState mState = mPhone.readPhoneState();
            // line still not off hook after 5 seconds
            if (mState != null && !mState.getLineOffhook())
                finish();
        }
        // Below one hour the label is mm:ss, e.g. 125 s gives 02:05; from one hour it is hh:mm:ss,
        // e.g. 3725 s gives minute 62, then hour 1, minute 2, second 3725-3600-120=5, so 01:02:05.
        int minute = mTime / 60;
        if (minute < 60) {
            second = mTime % 60;
            time = String.format("%02d", minute) + ":" +
                    String.format("%02d", second);

        } else {
            hour = minute / 60;
            minute = minute % 60;
            second = mTime - hour * 3600 - minute * 60;
            time = String.format("%02d", hour) + ":" +
                    String.format("%02d", minute) + ":" +
                    String.format("%02d", second);
        }
        mDialTime.setText(time);
    }

    private void addBlack(String addnumber) {
        ContactsInfo contact = null;
        String name = "";
        // The contact's name is stored with the number when one matches; otherwise the name stays
        // empty.
        contact = Util.getContactsbyNum(addnumber);
        if (contact != null)
            name = contact.getConName();
        mDatabase.addBlackNum(dialNumber, name);
    }

    private void updateNumber(String number) {
        ContactsInfo contact = null;
        // A matching contact replaces the stored name, photo id and contact id and shows its
        // photo; with no match the fields keep their previous values and the number is shown with
        // a placeholder picture.
        contact = Util.getContactsbyNum(number);
        Bitmap bitmap;
        if (contact != null) {
            dialName = contact.getConName();
            dialPhotoId = contact.getConPhotoId();
            dialId = contact.getConId();
            bitmap = Util.getHighPhoto(this, dialPhotoId, dialId);
            updateDialUi(dialName, bitmap);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_contact_picture_holo);
            updateDialUi(number, bitmap);
        }
    }

    /**
     * Reposts itself after each run, so the label refreshes roughly once per second until
     * onDestroy removes the callback.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            updateDialTime();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Created during field initialisation while the activity is constructed, so it is tied to the
     * main thread's looper and the runnables it runs may touch views.
     */
    private mHandler handler = new mHandler();

    private class mHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Message 1, sent five seconds after showAlertDialog, dismisses the off-hook dialog;
            // case 1 then falls through to the default break.
            switch (msg.what) {
                case 1:
                    mDialog.dismiss();
                default:
                    break;
            }
        }
    }

    private class keyListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // An unmatched view id leaves the digit empty, so nothing is appended and an empty
            // string is sent to the phone.
            String dialNum = "";
            // One-element array so the anonymous runnable can write the result of the dial call.
            final boolean[] ret = {false};

            switch (v.getId()) {
                case R.id.num0:
                    dialNum = "0";
                    break;
                case R.id.num1:
                    dialNum = "1";
                    break;
                case R.id.num2:
                    dialNum = "2";
                    break;
                case R.id.num3:
                    dialNum = "3";
                    break;
                case R.id.num4:
                    dialNum = "4";
                    break;
                case R.id.num5:
                    dialNum = "5";
                    break;
                case R.id.num6:
                    dialNum = "6";
                    break;
                case R.id.num7:
                    dialNum = "7";
                    break;
                case R.id.num8:
                    dialNum = "8";
                    break;
                case R.id.num9:
                    dialNum = "9";
                    break;
                case R.id.numj:
                    dialNum = "#";
                    break;
                case R.id.numx:
                    dialNum = "*";
                    break;
                default:
                    break;
            }

            // Digits accumulate onto dialNumber, starting fresh when it is null.
            if (dialNumber != null)
                dialNumber = dialNumber + dialNum;
            else
                dialNumber = dialNum;
            // Without the service (not yet bound, or lost) the digit is still sent below.
            if (myService != null)
                myService.setNumber(dialNumber);
            final String num = dialNum;
            // The dial call runs off the UI thread because it may retry and sleep.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Up to five attempts, pausing 50 ms after each failure; the loop stops at the
                    // first success.
                    int i = 0;
                    // retry sending the digit up to 5 times
                    do {
                        ret[0] = mPhone.dialupWithNumber(num, false);
                        i++;
                        if (!ret[0]) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } while (!ret[0] && i < 5);

                    if (ret[0]) {
                        // A successful send reruns the contact lookup for the whole accumulated
                        // number on this worker thread; only the view update is posted to the UI
                        // thread.
                        updateNumber(dialNumber);
                    }
                }
            }).start();
        }

    }

    private void showAlertDialog() {
        // Kept in mDialog so the OFFHOOK broadcast, the delayed message 1 and onDestroy can close
        // it.
        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.off_hook_title)
                .setMessage(R.string.off_hook_message)
                .setPositiveButton(R.string.off_hook_iknow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        mDialog.show();
        // Closes the dialog automatically after 5 s through message 1 if the user has not
        // dismissed it first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 5000);
    }

    /**
     * Subscribes to the five phone broadcasts handled by MsgReceiver; onDestroy unregisters it.
     */
    private void RegisterReceiver() {
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evdenex.btphone.ACTION_HANGUP");
        intentFilter.addAction("com.evdenex.btphone.ACTION_DIALBUFF_UPDATE");
        intentFilter.addAction("com.evdenex.btphone.ACTION_OFFHOOK");
        intentFilter.addAction("com.evdenex.btphone.ACTION_MUTEON");
        intentFilter.addAction("com.evdenex.btphone.ACTION_MUTEOFF");
        registerReceiver(msgReceiver, intentFilter);
    }

    private class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a handler runs on the main thread, so the field and
            // view updates below happen there.
            switch (intent.getAction()) {
                case "com.evdenex.btphone.ACTION_HANGUP": {
                    doFinish();
                }
                break;
                case "com.evdenex.btphone.ACTION_DIALBUFF_UPDATE": {

                    // An empty buffer is ignored, leaving the current number and display
                    // unchanged.
                    String buff = mPhone.readDialBuffer();
                    if (!buff.equals("")) {
                        dialNumber = buff;
                        updateNumber(dialNumber);
                    }
                }
                break;
                case "com.evdenex.btphone.ACTION_OFFHOOK": {
                    // The phone reporting off hook removes the off-hook warning if it is showing.
                    if (mDialog != null)
                        mDialog.dismiss();
                }
                break;
                case "com.evdenex.btphone.ACTION_MUTEON": {
                    // The broadcast sets the flag directly, keeping doMute's next request in step
                    // with the phone; the icon change is posted through the handler.
                    mMuteCtrl = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMute.setImageResource(R.drawable.ic_mic_on);
                        }
                    }, 1);
                }
                break;
                case "com.evdenex.btphone.ACTION_MUTEOFF": {
                    mMuteCtrl = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMute.setImageResource(R.drawable.ic_mic_off);
                        }
                    }, 1);
                }
                break;
                default:
                    break;
            }
        }
    }
}
