/*
 * Backs a settings list for a Bluetooth phone app. The constructor builds a fixed set of rows in a
 * SparseArray keyed 0 to 9 and drops the rows the stored firmware version can't use. getView draws
 * each row with a title, an optional summary and either a switch or an arrow image. The hosting
 * list must register actOnItemClick, which maps a tapped row's key to a dialog, a picker or
 * another activity. Chosen values go to the "newminetel" SharedPreferences or to the
 * EvdenexSmartPhone singleton, and the row's summary is changed in place before
 * notifyDataSetChanged redraws. Rows are read by position with valueAt; positions 0, 1 and 2 stay
 * the prefix, default connection and DTMF rows because only keys 3 and 5 are ever removed.
 */
package com.evdenex.btphone.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.airsaid.pickerviewlibrary.OptionsPickerView;
import com.evdenex.btphone.R;
import com.evdenex.btphone.dao.DataBaseDao;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.ui.AboutActivity;
import com.evdenex.btphone.ui.BlackNumActivity;
import com.evdenex.btphone.ui.NewMainActivity;
import com.evdenex.btphone.ui.RecordSettingActivity;
import com.evdenex.btphone.ui.ShortcutActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

/**
 * SettingsAdapter sets the settings items, contains both style and function
 **/

public class SettingsAdapter extends BaseAdapter {

    /**
     * Each KEY_ string names a row for click dispatch, and several are also the SharedPreferences
     * keys that row reads and writes, so renaming one changes which stored value is found.
     */
    private static final String KEY_PREFIX = "OutNumber";
    private static final String KEY_DEFCONN = "LastLinkDevAddress"; /*Default connection key*/
    private static final String KEY_DTMFTONE = "dtmftone";
    private static final String KEY_SHORTCUT = "shortcut";
    private static final String KEY_BLACKNUM = "blacknum";
    private static final String KEY_ABOUT = "about";
    private static final String KEY_RECORD = "record";
    private static final String KEY_MOBILLOG = "showMobileCalllog";
    private static final String KEY_DELETE = "deleteAllCalllog";
    private static final String KEY_FLASHOFF = "flashOffDelay";
    private static final String KEY_EXIT = "appexit";
    private static final String KEY_FIRMWARE = "FirmwareVersion";

    /**
     * In getView, SWITCH shows the toggle frame and hides the arrow image, while NONE shows only
     * the arrow.
     */
    private static final int WIDGET_TYPE_SWITCH = 1;
    private static final int WIDGET_TYPE_NONE = 0;

    /**
     * list item class for the settings view
     **/
    private class SettingsItem {
        /**
         * The key drives click dispatch and the switch and flash-off checks; summary is non-final
         * because dialogs and notifyDataSetChanged rewrite it in place.
         */
        public String key;
        public String title;
        String summary;
        public int widget;

        SettingsItem(String key, String title, String summary, int widget) {
            this.key = key;
            this.title = title;
            this.summary = summary;
            this.widget = widget;
        }
    }

    private Context mContext;
    /**
     * Rows keyed 0 to 9 in display order; once key 3 or 5 is removed, positions and keys differ,
     * e.g. key 4 then sits at position 3.
     */
    private SparseArray<SettingsItem> mList;
    private LayoutInflater mInflater;
    private SharedPreferences mShare;
    private DataBaseDao mDatabase;
    /**
     * Set each time the prefix dialog opens and read by both validators, which therefore work only
     * against the dialog opened last.
     */
    private TextInputLayout edtPrefixNum;
    /**
     * Index into dtmf_sound_options; the single-choice dialog overwrites it on every tap and only
     * the confirm button stores it.
     */
    private int mDtmfChooseIndex;

    /**
     * Every flash-off, record and device call-log action goes through this singleton.
     */
    private EvdenexSmartPhone mPhone;

    /**
     * view holder for recycle
     **/
    private class ViewHolder {
        ImageView imgAct;
        ToggleButton swc;
        ImageView icon;
        TextView title;
        TextView summary;
        LinearLayout frame;
    }

    /**
     * constructor
     */
    public SettingsAdapter(Context context) {
        super();
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mList = new SparseArray<>();
        // Every stored setting used here, including the firmware version that removeItem reads,
        // lives in this one private preferences file.
        mShare = mContext.getSharedPreferences("newminetel", Context.MODE_PRIVATE);
        mDatabase = new DataBaseDao(mContext);

        if (mPhone == null)
            mPhone = EvdenexSmartPhone.getInstance();

        String[] dtmf_options = context.getResources().getStringArray(R.array.dtmf_sound_options);
        // The DTMF index is kept as a string, so doDtmfOption must keep writing it with putString;
        // getString fails with a ClassCastException on a stored int.
        mDtmfChooseIndex = Integer.valueOf(mShare.getString(KEY_DTMFTONE, "0"));
        /*
        * Initialize the array
        * */
        mList.append(0, new SettingsItem(KEY_PREFIX, mContext.getString(R.string.str_outside_prefix),
                mShare.getString(KEY_PREFIX, ""), WIDGET_TYPE_NONE));   //Outside Prefix
        mList.append(1, new SettingsItem(KEY_DEFCONN, mContext.getString(R.string.str_default_hw),
                mShare.getString(KEY_DEFCONN, ""), WIDGET_TYPE_NONE));  //Default connection
        mList.append(2, new SettingsItem(KEY_DTMFTONE, mContext.getString(R.string.str_default_keyset),
                dtmf_options[mDtmfChooseIndex], WIDGET_TYPE_NONE));        //DTMF keyset
        mList.append(3, new SettingsItem(KEY_SHORTCUT, mContext.getString(R.string.str_default_shortcutt),
                "", WIDGET_TYPE_NONE));             //SHORTCUT KEY
        mList.append(4, new SettingsItem(KEY_BLACKNUM, mContext.getString(R.string.str_blacknum),
                "", WIDGET_TYPE_NONE));         //Blacknum settings
        mList.append(5, new SettingsItem(KEY_RECORD, mContext.getString(R.string.str_record_setting),
                "", WIDGET_TYPE_NONE));     //Auto recording->Record Settings
        mList.append(6, new SettingsItem(KEY_MOBILLOG, mContext.getString(R.string.str_calllog),
                mContext.getString(R.string.str_mobile_calllog), WIDGET_TYPE_SWITCH)); //Show imported CallLog
        mList.append(7, new SettingsItem(KEY_DELETE, mContext.getString(R.string.str_delete_calllog),
                mContext.getString(R.string.str_delete_calllog_show), WIDGET_TYPE_NONE));   //CallLog->Delete All CallLog
        // The device gives the flash-off delay as one byte in 10 ms units; masking with 0xFF reads
        // it unsigned, so raw 0x32 gives 500 ms and raw -16 gives 240 × 10 = 2400 ms.
        mList.append(8, new SettingsItem(KEY_FLASHOFF, mContext.getString(R.string.str_FlashOff_Delay),
                ((mPhone.readFlashOffDelay() & 0xFF) * 10) + " " + mContext.getString(R.string.str_ms), WIDGET_TYPE_NONE)); //FlashOff
        mList.append(9, new SettingsItem(KEY_ABOUT, mContext.getString(R.string.str_about), "", WIDGET_TYPE_NONE));   //Help->About

        // Runs after all ten rows are appended because it removes by key.
        removeItem();  //Remove unnecessary item according to Firmware Version
    }

    /**
     * data set changed
     **/
    @Override
    public void notifyDataSetChanged() {
        Log.w("SettingsAdapter", "notifiDataSetChanged()");
        // Only the flash-off summary is re-read here, and only while connected; when disconnected
        // the last value read stays on screen. Other summaries must be set by callers before they
        // call this.
        if (mPhone.isConnected()) {
            int count = mList.size();
            for (int i = 0; i < count; i++) {
                SettingsItem items = mList.valueAt(i);
                if (items.key.equals(KEY_FLASHOFF)) {
                    int delayMs = (mPhone.readFlashOffDelay() & 0xFF) * 10;
                    items.summary = (delayMs) + " " + mContext.getString(R.string.str_ms);
                }
            }
        }
        // Calling super last makes the redraw pick up the summary just read.
        super.notifyDataSetChanged();
    }

    //Remove unnecessary item according to Firmware Version
    private void removeItem() {
        // With no stored version the split yields one empty part, so major and minor stay 0 and
        // the record row is removed below.
        String fw_version = mShare.getString(KEY_FIRMWARE, "");
        int major = 0, minor = 0;
        String[] versions = fw_version.split("\\.");    //Split
        if (versions.length >= 2) {
            // Parsed as decimal, so "6.53" gives major 6 and minor 53; any parts after the second
            // are ignored.
            major = Integer.valueOf(versions[0]);
            minor = Integer.valueOf(versions[1]);
        }

        // 0x0b is 11, so firmware 11.x loses both the shortcut row (key 3) and the record row (key
        // 5).
        if (major == 0x0b) {   //Remove shortcut and record items
            // SparseArray.remove ignores a missing key, so repeat calls from resetDef change
            // nothing once the rows are gone.
            mList.remove(3);
            mList.remove(5);
        }

        // Keeps the record row only for major 6 with minor above 0x34 (52): "6.53" keeps it, while
        // "6.52" and "7.0" drop it. Major 11 is excluded because the first branch already removed
        // the row.
        if ((major != 0x06 || minor <= 0x34) && major != 0x0b) {  //Remove unsupport page
            mList.remove(5);
        }

    }

    /**
     * Refresh the default connection item
     **/
    public void resetDef() {
        // Position 1 is the default connection row because key 1 is never removed; the caller must
        // still call notifyDataSetChanged for the new text to show.
        mList.valueAt(1).summary = mShare.getString(KEY_DEFCONN, ""); //refresh default connection item
        removeItem();  //Remove unnecessary item according to Firmware Version
    }

    //Confirm whether exit Bluetooth Phone
    private void ExitApp() {
        // On confirm, stops BtPhoneServices, then on another thread waits 500 ms, opens the home
        // screen and kills this process. Cancel only closes the dialog.
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.str_hint_Exit)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, BtPhoneServices.class);
                        mContext.stopService(intent);

                        //Re-select the launcher
                        new Thread() {
                            public void run() {
                                try {
                                    // Sleeping on a separate thread lets the click handler return
                                    // at once, and the stop request is issued before the process
                                    // is killed.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                Intent i = new Intent(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_HOME);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContext.startActivity(i);
                                // Kills this app's own process right after the home intent is
                                // sent, so nothing in the adapter runs afterwards.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }.start();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * FlashOff Delay
     **/
    private void doFlashOffSetup() {
        // Both reading the current delay and writing a new one need the device link, so without it
        // only a toast appears.
        if (!mPhone.isConnected()) {
            Toast.makeText(mContext, mContext.getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        final int delayMs = (mPhone.readFlashOffDelay() & 0xFF) * 10;
        OptionsPickerView pvOptions = new OptionsPickerView(mContext);  //OptionsPickerView
        final ArrayList<Integer> list = new ArrayList<>();
        // Choices run from 50 to 2400 ms in 10 ms steps, 236 entries in all; entry i is (i + 5) ×
        // 10 ms.
        for (int x = 5; x <= 240; x++)
            list.add(x * 10);
        pvOptions.setPicker(list);
        pvOptions.setLabels(mContext.getString(R.string.str_ms));
        pvOptions.setCyclic(true);          //Enables cyclic selection
        // Inverse of the list formula: 500 ms selects index 0 and 1200 ms selects index 115. A
        // delay of 0 leaves the picker at its default entry.
        if (delayMs > 0)
            pvOptions.setSelectOptions(delayMs / 10 - 5);
        //Sets the callback functions OnOptionsSelectListener, data is set to return
        pvOptions.setOnOptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //FlashOff Delay
                int waits = ((list.get(options1) / 10) & 0xFF);
                // Converts back to 10 ms units, 5 to 240, which fits one unsigned byte. For 2400
                // ms, 240 is cast to -16, and the 0xFF mask used on reading restores 240.
                byte flash = (byte) waits;
                // Only a successful write refreshes, and notifyDataSetChanged re-reads the device,
                // so the summary shows what the device holds rather than the picked entry.
                if (mPhone.setFlashOffDelay(flash)) {
                    notifyDataSetChanged();     //refresh UI
                }
            }
        });
        pvOptions.show();
    }

    //About
    private void doAbout() {
        Intent intent = new Intent(mContext, AboutActivity.class);
        mContext.startActivity(intent);
    }

    //Blacknum Settings
    private void doBlackNum() {
        Intent intent = new Intent(mContext, BlackNumActivity.class);
        mContext.startActivity(intent);
    }

    //Shortcut Settings
    private void doShortcut() {
        Intent intent = new Intent(mContext, ShortcutActivity.class);
        mContext.startActivity(intent);
    }

    //Auto Record Setting
    private void doRecord() {
        // Record settings open only with a connected device; otherwise a toast is shown instead.
        if (mPhone.isConnected()) {
            Intent intent = new Intent(mContext, RecordSettingActivity.class);
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, R.string.device_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Determine whether the phone log is shown
     **/
    private void doChangeShowMobileCallLogs(boolean isChecked) {
        // apply() writes in the background; getView reads the value back with the same key and a
        // default of true.
        SharedPreferences.Editor editor = mShare.edit();
        editor.putBoolean(KEY_MOBILLOG, isChecked);
        editor.apply();
    }

    private void deleteCallLog() {
        // Confirmation step only: confirm hands off to clearCalllog, and cancel leaves both the
        // local and the device logs untouched.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.str_delete_calllog_title).setMessage(R.string.str_delete_calllog_message);
        builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clearCalllog();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Delete all CallLog
     **/
    private void clearCalllog() {
        // A new thread keeps the database delete and the device round trips off the UI thread; no
        // summary changes, so nothing is redrawn.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDatabase.deleteAllCallLog();
                // count is a signed byte, so the loop runs count times for 1 to 127 and not at all
                // for 0 or a negative value.
                byte count = mPhone.readCallLogCount();
                for (int x = 1; x <= count; x++) {
                    // Index 1 is sent every time rather than x, so a count of 3 sends three
                    // deletes of index 1.
                    mPhone.deleteCallLogWithIndex((byte) 0x01);
                }
            }
        }).start();
    }

    //Clear default
    private void doCleanDefConn() {
        String lastAdr = mShare.getString(KEY_DEFCONN, "");
        // With no stored default address there is nothing to clear, so the tap returns without a
        // dialog.
        if (lastAdr.equals("")) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.str_default_hw);
        builder.setMessage(R.string.str_clean_default_ask);
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                NewMainActivity.saveConnect("", -1, false, false);
                SharedPreferences.Editor editor = mShare.edit();
                // USER_PWD is blanked along with the saveConnect call.
                editor.putString("USER_PWD", "");
                editor.apply();
                // Blanking the summary makes getView hide it and center the title.
                mList.valueAt(1).summary = "";  //refresh default connection item
                notifyDataSetChanged();
                Toast.makeText(mContext, R.string.str_clearConnect_successful, Toast.LENGTH_SHORT).show();  //clear Default connection successfully
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Set the prefix number
    private void doSetPrefixNum() {
        // The dialog is non-cancelable, and its positive button gets a listener only after show().
        // getButton returns the button only once the dialog is shown, and a listener set this way
        // keeps the dialog open when validation fails.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.str_outside_prefix);
        View dialogContent = mInflater.inflate(R.layout.edt_prefix_number, null);
        edtPrefixNum = (TextInputLayout) dialogContent.findViewById(R.id.layoutMessage);
        edtPrefixNum.getEditText().setText(mShare.getString(KEY_PREFIX, ""));
        edtPrefixNum.getEditText().selectAll();
        edtPrefixNum.setVisibility(View.VISIBLE);
        // At most 4 characters reach the validators, e.g. "0#*9".
        edtPrefixNum.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        builder.setView(dialogContent);
        builder.setCancelable(false);
        // Passing null still creates the button; its real listener is attached after show() below.
        builder.setPositiveButton(R.string.str_confirm, null);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputs = edtPrefixNum.getEditText().getText().toString();
                // The branches differ only on empty input. With no stored prefix, "" is rejected.
                // With one stored, "" passes and clears it: stored "9" plus input "" stores "" and
                // hides the summary.
                if (TextUtils.isEmpty(mShare.getString(KEY_PREFIX, ""))) {   //No stored prefix yet: empty input not allowed
                    if (validateInputs(inputs)) {
                        mList.valueAt(0).summary = inputs;  //UI refresh
                        SharedPreferences.Editor editor = mShare.edit();
                        // Stores the text just shown, so the row and the preference stay equal.
                        editor.putString(KEY_PREFIX, mList.valueAt(0).summary); //Storage
                        editor.apply();
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                } else {
                    // The edit text is read again below, giving the same text as inputs.
                    if (validateInput(inputs)) {
                        mList.valueAt(0).summary = edtPrefixNum.getEditText().getText().toString();
                        SharedPreferences.Editor editor = mShare.edit();
                        editor.putString(KEY_PREFIX, mList.valueAt(0).summary);
                        editor.apply();
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }

            }
        });
    }

    /**
     * 输入验证
     **/
    private boolean validateInputs(String inputs) {  //Numeric, not empty
        // Matches zero or more of 0-9, # or *. The trailing * also matches "", so
        // emptiness is checked separately.
        String pattern = "^(([0-9])|([#*]))*$";
        // matches() needs the whole input to fit the pattern, so "12#" passes, while "9a" fails
        // and shows the error on edtPrefixNum.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(inputs);
        // The pattern accepts "", so this isEmpty check is what rejects empty input.
        if (TextUtils.isEmpty(inputs) || !m.matches()) {
            edtPrefixNum.setError(mContext.getString(R.string.enter_the_correct_number));
            edtPrefixNum.setErrorEnabled(true);
            return false;
        } else {
            edtPrefixNum.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Same check as validateInputs minus the emptiness test; it is used when a prefix is already
     * stored, so "" can clear it.
     */
    private boolean validateInput(String inputs) {
        String pattern = "^(([0-9])|([#*]))*$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(inputs);
        if (!m.matches()) {
            edtPrefixNum.setError(mContext.getString(R.string.enter_the_correct_number));
            edtPrefixNum.setErrorEnabled(true);
            return false;
        } else {
            // Disabling the error on success removes a message left by an earlier failed attempt
            // in the same dialog.
            edtPrefixNum.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * DTMF tone settings
     **/
    private void doDtmfOption() {
        final String[] dtmf_options = mContext.getResources().getStringArray(R.array.dtmf_sound_options);  //Options
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
        builderSingle.setTitle(R.string.str_default_keyset);
        // Read again from preferences each time, so a choice tapped and then cancelled does not
        // carry over; an index outside the array falls back to 0.
        mDtmfChooseIndex = Integer.valueOf(mShare.getString(KEY_DTMFTONE, "0"));
        if (mDtmfChooseIndex > dtmf_options.length - 1 || mDtmfChooseIndex < 0)
            mDtmfChooseIndex = 0;   //Default 0

        // Taps only update mDtmfChooseIndex; nothing is stored until confirm.
        builderSingle.setSingleChoiceItems(R.array.dtmf_sound_options, mDtmfChooseIndex, new DialogInterface.OnClickListener() {  //Single-choice
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                mDtmfChooseIndex = which;
            }
        });

        builderSingle.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String[] dtmf_options = mContext.getResources().getStringArray(R.array.dtmf_sound_options);
                // Position 2 is the DTMF row because keys 0 to 2 are never removed. The index is
                // stored as a string to match what the constructor parses.
                mList.valueAt(2).summary = dtmf_options[mDtmfChooseIndex];  //UI refresh
                notifyDataSetChanged();
                SharedPreferences.Editor editor = mShare.edit();
                editor.putString(KEY_DTMFTONE, Integer.toString(mDtmfChooseIndex)); //数据存储
                editor.apply();
                dialogInterface.dismiss();
            }
        });
        builderSingle.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builderSingle.create();
        dialog.show();
    }

    /**
     * BaseAdapter implementation
     **/
    @Override
    public int getCount() {
        // Counts the rows left after removeItem, which can be fewer than the ten appended.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Looked up by position, the same way getView and the click listeners read rows.
        return mList.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the SparseArray key, so ids follow the row's key: after key 3 is removed, the
        // blacklist row at position 3 reports id 4.
        return mList.keyAt(position);
    }

    /**
     * get item view
     **/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled convertView brings its ViewHolder in the tag; every visual property below is
        // set on both branches, so a reused row keeps nothing from the row it showed before.
        if (null == convertView) {
            //Get item view
            convertView = mInflater.inflate(R.layout.adapter_settings, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.summary = (TextView) convertView.findViewById(R.id.summary);
            holder.frame = (LinearLayout) convertView.findViewById(R.id.widget_frame);
            holder.imgAct = (ImageView) convertView.findViewById(R.id.imgact);
            holder.swc = (ToggleButton) convertView.findViewById(R.id.mTogBtn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Don't show icon
        holder.icon.setVisibility(View.GONE);

        String titleStr = mList.valueAt(position).title;
        String summaryStr = mList.valueAt(position).summary;
        int widget = mList.valueAt(position).widget;

        RelativeLayout.LayoutParams rllp;
        rllp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
        // Without a summary the title is centered vertically and the summary is hidden. The else
        // branch resets the rule to 0 because a recycled row may still carry the centering.
        if (summaryStr == null || summaryStr.isEmpty()) {
            rllp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            holder.summary.setVisibility(View.GONE);
        } else {
            rllp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            holder.summary.setVisibility(View.VISIBLE);
        }
        holder.title.setLayoutParams(rllp);

        //Set the title and summary
        holder.title.setText(titleStr);
        holder.summary.setText(summaryStr);

        switch (widget) {
            case WIDGET_TYPE_SWITCH: {
                // Switch rows show the toggle frame and hide the arrow image; other rows do the
                // reverse. For the call-log switch, the checked state comes from preferences,
                // default true.
                holder.frame.setVisibility(View.VISIBLE);
                holder.imgAct.setVisibility(View.GONE);

                //Set the ToggleButton click listener and its Tag
                holder.swc.setOnClickListener(actOnSwitchClick);
                // The tag holds the adapter position, which actOnSwitchClick turns back into the
                // row with valueAt.
                holder.swc.setTag(position);

                //The default value
                if (mList.valueAt(position).key.equals(KEY_MOBILLOG)) {  //Determine whether display the imported phone log
                    // checked by default
                    holder.swc.setChecked(mShare.getBoolean(KEY_MOBILLOG, true));
                }
                break;
            }
            default: {
                holder.frame.setVisibility(View.GONE);
                holder.imgAct.setVisibility(View.VISIBLE);
            }
        }

        //Fixed item height of 56dp
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) (56 * mContext.getResources().getDisplayMetrics().density)));
        // Each row is fixed at 56 dp scaled by screen density, e.g. 112 px at density 2.0, whether
        // or not it has a summary.
        return convertView;
    }

    /*
   * Set the listener for item clicks.
   * */
    public AdapterView.OnItemClickListener actOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The list passes a position, so the row is looked up with valueAt, matching getView.
            SettingsItem item = mList.valueAt(position);
            int widget = item.widget;   //Get the Type of menu
            // A tap anywhere on a switch row flips that row's toggle and then runs the switch's
            // own handler, so the preference and broadcast follow as they would for a direct tap.
            if (widget == WIDGET_TYPE_SWITCH) { //Switching menu
                ToggleButton mTogBtn = (ToggleButton) view.findViewById(R.id.mTogBtn);
                if (mTogBtn != null) {
                    boolean isChecked = !mTogBtn.isChecked();
                    mTogBtn.setChecked(isChecked);
                }
                if (item.key.equals(KEY_MOBILLOG)) {
                    actOnSwitchClick.onClick(mTogBtn); // saves it and tells the call-log tabs, as a tap on the switch does
                }
            }

            // Two-step dispatch: the key picks a number, and the number picks the action. The
            // call-log switch key has no case, so it stays -1 and nothing more runs.
            int optionstype = -1;
            switch (item.key) {
                //Logical
                case KEY_ABOUT:  //About
                    optionstype = 0;
                    break;
                case KEY_BLACKNUM:  //Blacknum
                    optionstype = 1;
                    break;
                case KEY_DEFCONN: //Default connection
                    optionstype = 2;
                    break;
                case KEY_PREFIX: //Outside Prefix
                    optionstype = 3;
                    break;
                case KEY_DTMFTONE: //DTMF tone settings
                    optionstype = 4;
                    break;
                case KEY_SHORTCUT: //Shortcut
                    optionstype = 5;
                    break;
                case KEY_EXIT: //Exit app
                    optionstype = 6;
                    break;
                case KEY_DELETE: //Delete CallLog
                    optionstype = 7;
                    break;
                case KEY_RECORD: //Auto recording
                    optionstype = 8;
                    break;
                case KEY_FLASHOFF:  //FlashOff
                    optionstype = 9;
                    break;
            }

            //Click callback
            switch (optionstype) {
                case 0: //About
                    doAbout();
                    break;
                case 1: //Blacknum
                    doBlackNum();
                    break;
                case 2:  //Default connection
                    doCleanDefConn();
                    break;
                case 3: //Outside Prefix
                    doSetPrefixNum();
                    break;
                case 4: //DTMF tone Settings
                    doDtmfOption();
                    break;
                case 5: //Shortcut
                    doShortcut();
                    break;
                case 6: //Exit app
                    ExitApp();
                    break;
                case 7: //Delete CallLog
                    deleteCallLog();
                    break;
                case 8: //Auto recording
                    doRecord();
                    break;
                case 9: //FlashOff
                    doFlashOffSetup();
                    break;
            }
        }
    };

    /**
     * Handles clicks on the switch of the show mobile call log item
     **/
    private View.OnClickListener actOnSwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the position set in getView; unboxing it relies on the switch having been
            // bound there.
            int tag = (int) view.getTag();
            SettingsItem item = mList.valueAt(tag);
            if (item.key.equals(KEY_MOBILLOG)) {
                ToggleButton tgb = (ToggleButton) view;
                // Reads the state after the toggle has flipped, so the new value is stored.
                doChangeShowMobileCallLogs(tgb.isChecked());
                //Broadcast to let the incoming and outgoing calls on a tab is displayed or not displayed
                Intent intent = new Intent("com.evdenex.btphone.ACTION_NEWCALLLOG");
                intent.putExtra("MsgType", 1);
                // Sent after the preference write; apply() updates the in-memory preferences at
                // once, so a receiver in this process reading the key sees the new value.
                mContext.sendBroadcast(intent);
            }
        }
    };

}
