/*
 * Shows the call history as one list that switches between all calls and missed calls, and offers
 * dialing, contact editing, deleting, copying and blocking for a row. setAllCall reloads rows from
 * the local database and appends the phone's own call log when the saved setting allows. It then
 * hands either the full list or a filtered missed list to a fresh adapter. Click handlers index
 * back into whichever list matches the checked radio button, so that list and the adapter must
 * stay in step. Sync fetches entries one by one on a worker thread, while a handler updates the
 * progress text.
 */
package com.evdenex.btphone.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.btphone.R;
import com.evdenex.btphone.adapter.HistoryAdapter;
import com.evdenex.btphone.dao.DataBaseDao;
import com.evdenex.btphone.entity.CallLog;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.ui.CallActivity;
import com.evdenex.btphone.ui.NewMainActivity;
import com.evdenex.btphone.utils.Util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

public class CallLogFragment extends Fragment implements View.OnClickListener {
    private EvdenexSmartPhone mPhone;
    private LayoutInflater mInflater;
    //数据库操作类
    private DataBaseDao mDatabase;

    /**
     * Static and reassigned in every onCreate; setAllCall reads the showMobileCalllog flag from
     * it.
     */
    private static SharedPreferences mShare;

    //全部通话记录
    private ArrayList<CallLog> calllogs = new ArrayList<>();
    //未接来电
    private ArrayList<CallLog> misslogs;
    /**
     * Rebuilt on every setAllCall, so its click listeners are attached again each time.
     */
    private HistoryAdapter historyAdapter;

    //列表控件
    private RecyclerView Hlist;
    //全部
    private RadioButton allLogBtn;
    //未接
    private RadioButton missedLogBtn;

    private ContentLoadingProgressBar mProgress;
    private TextView mPercent;
    private TextView mCount;

    /**
     * Type value that marks a row as a missed call when filtering.
     */
    public static final int CALL_TYPE_MISSED = 3;
    /**
     * Built with the fragment, so it posts to the looper of the thread that constructs the
     * fragment; doSync relies on it to change the progress text.
     */
    private MHandler mhandler = new MHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPhone == null) {
            mPhone = EvdenexSmartPhone.getInstance();
        }
        // Must be opened here, before onCreateView, because setAllCall reads it when the view is
        // first built.
        mShare = getActivity().getSharedPreferences("newminetel", Context.MODE_PRIVATE);
        // 初始化数据库访问类
        mDatabase = new DataBaseDao(getActivity());
        mInflater = LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayoutManager linearLayoutManager;
        View view = inflater.inflate(R.layout.new_fragment_history, container, false);

        allLogBtn = (RadioButton) view.findViewById(R.id.btnAll);
        missedLogBtn = (RadioButton) view.findViewById(R.id.btnMissed);
        ImageButton btnSync = (ImageButton) view.findViewById(R.id.toolbar_tongbu);
        allLogBtn.setOnClickListener(this);
        missedLogBtn.setOnClickListener(this);
        btnSync.setOnClickListener(this);

        FloatingActionButton fab_dialpad = (FloatingActionButton) view.findViewById(R.id.fab_btn_dialpad);
        fab_dialpad.setOnClickListener(goCall);

        //通话记录列表
        Hlist = (RecyclerView) view.findViewById(R.id.list_history);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        Hlist.setLayoutManager(linearLayoutManager);
        //列表固定大小
        Hlist.setHasFixedSize(true);
        // Runs only after the radio buttons and the list are wired, since setAllCall reads the
        // checked button and sets the list's adapter.
        setAllCall();
        return view;
    }

    /**
     * 全部
     */
    public void setAllCall() {
        ArrayList<CallLog> mobileallLogs;
        // Phone call log rows are included unless the setting is off; a setting that was never
        // saved counts as on.
        boolean showMobile = mShare.getBoolean("showMobileCalllog", true);

        // Local rows come first and phone rows are appended after them, so positions run through
        // local rows, then phone rows.
        calllogs = mDatabase.getPhoneCallLogs();
        historyAdapter = new HistoryAdapter(getActivity());
        Hlist.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(doCall);
        historyAdapter.setOnItemLongClickListener(doLong);

        if (showMobile) {
            mobileallLogs = mDatabase.getMobileallLogs();
            calllogs.addAll(mobileallLogs);
        }
        // The checked button decides which list the adapter shows; the click handlers repeat the
        // same check to pick the list they index into.
        if (allLogBtn.isChecked()) {
            historyAdapter.setLogs(calllogs);
        } else {
            // Built fresh on each reload, so it reflects the latest rows; it stays null until
            // setAllCall runs with the all button unchecked.
            misslogs = new ArrayList<CallLog>();
            if (calllogs != null && calllogs.size() != 0) {
                //筛选未接记录
                for (CallLog log : calllogs) {
                    // Keeps rows of type 3; for example, rows of types 1, 3, 3 yield two missed
                    // rows.
                    if (log.getLogType() == CALL_TYPE_MISSED && !misslogs.contains(log)) {
                        misslogs.add(log);
                    }
                }
            }
            historyAdapter.setLogs(misslogs);
        }
        historyAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Both buttons trigger the same reload; the radio button's checked state, already updated
        // by the click, picks which list is shown.
        switch (v.getId()) {
            case R.id.btnAll:
                setAllCall();
                break;
            case R.id.btnMissed:
                setAllCall();
                break;
            case R.id.toolbar_tongbu:
                doSync();
                break;
        }
    }

    //所有的通话记录列表
    private HistoryAdapter.OnItemClickListener doCall = new HistoryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Ignores a rapid second tap so one row is not dialed twice.
            if (Util.isFastDoubleClick()) {
                return;
            }
            CallLog callLog = null;
            // The position comes from the adapter, which holds the missed list exactly when the
            // missed button is checked.
            if (missedLogBtn.isChecked()) {
                callLog = misslogs.get(position);
            } else {
                callLog = calllogs.get(position);
            }

            String name = callLog.getLogName();
            String number = callLog.getLogNumber();

            String photoId = "";
            long conid = -1;
            // The contact lookup only supplies the photo id and contact id; an unknown number
            // dials with an empty photo id and id -1.
            ContactsInfo contact = Util.getContactsbyNum(number);
            if (contact != null) {
                photoId = contact.getConPhotoId();
                conid = contact.getConId();
            }
            NewMainActivity mc = (NewMainActivity) getActivity();
            // Dialing itself is handled by the host activity, which is cast to NewMainActivity.
            mc.doDial(name, number, photoId, conid);
        }
    };
    //长按所有的通话记录、拨号
    private HistoryAdapter.OnItemLongClickListener doLong = new HistoryAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(View view, final int position) {
            final CallLog callLog;
            if (missedLogBtn.isChecked()) {
                callLog = misslogs.get(position);
            } else {
                callLog = calllogs.get(position);
            }

            final String cName = callLog.getLogName();
            final String cPhoneNum = callLog.getLogNumber();
            final String cRes = callLog.getLogRes();
            final int cIndex = callLog.getLogIndex();
            final long cTime = callLog.getLogTime();

            String cPhotoId = "";
            long cId = -1;
            ContactsInfo contact = Util.getContactsbyNum(cPhoneNum);
            if (contact != null) {
                cPhotoId = contact.getConPhotoId();
                cId = contact.getConId();
            }

            //从资源文件获取选项列表
            final String[] opts = getResources().getStringArray(R.array.history_dial);

            String[] choices;
            //不弹出保存到通讯录对话框，并去掉列表中的选项
            if (cName != null) {
                List<String> items = new ArrayList<String>();
                Collections.addAll(items, opts);
                items.remove(1);
                items.remove(1);
                choices = items.toArray(new String[items.size()]);
            } else {
                choices = opts;
            }
            final String[] item = choices;

            final NewMainActivity mc = (NewMainActivity) getActivity();

            final long CID = cId;
            final String photoId = cPhotoId;

            new AlertDialog.Builder(getActivity()).setItems(item, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choices are matched by text rather than by position, because the shortened
                    // list shifts positions; opts still holds the full list for comparison.
                    if (item[which].equals(opts[0])) {
                        // Dials through the activity's doDialadd0, with the same photo id and
                        // contact id as a normal tap.
                        mc.doDialadd0(cName, cPhoneNum, photoId, CID);
                    } else if (item[which].equals(opts[1])) {
                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setType("vnd.android.cursor.dir/person");
                        intent.setType("vnd.android.cursor.dir/contact");
                        intent.setType("vnd.android.cursor.dir/raw_contact");
                        intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, cPhoneNum);
                        startActivity(intent);
                    } else if (item[which].equals(opts[2])) {
                        //修改某个联系人电话号码
                        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType("vnd.android.cursor.item/person");
                        intent.setType("vnd.android.cursor.item/contact");
                        intent.setType("vnd.android.cursor.item/raw_contact");
                        intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, cPhoneNum);
                        startActivity(intent);
                    } else if (item[which].equals(opts[3])) {
                        // The source decides the store. "Mobile" rows live in the system call log,
                        // keyed by cIndex as _id. "Phone" rows live in the local database; they
                        // are removed by id there and also by time through the activity.
                        if (cRes.equals("Mobile")) {
                            try {
                                Uri uri = android.provider.CallLog.Calls.CONTENT_URI;
                                getActivity().getContentResolver().delete(uri, "_id=?", new String[]{cIndex + ""});//这个来自手机上的通话记录，对应的index也是这个
                            } catch (SecurityException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else if (cRes.equals("Phone")) {
                            //删除本地通话记录
                            mDatabase.deleteCallLogById(cIndex);
                            mc.deleteCallLog(cTime);
                        }
                        // The row stays when the phone's call log refuses the delete; it leaves the
                        // list when the source is neither value.
                        historyAdapter.remove(position);
                        historyAdapter.notifyDataSetChanged();

                    } else if (item[which].equals(opts[4])) {
                        // Opens the dial screen with the number prefilled through the editNumber
                        // extra, so it can be changed before calling.
                        Intent intent = new Intent(getActivity(), CallActivity.class);
                        intent.putExtra("editNumber", cPhoneNum);
                        startActivity(intent);
                    } else if (item[which].equals(opts[5])) {
                        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("lh", cPhoneNum);
                        cmb.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), R.string.copied_number, Toast.LENGTH_SHORT).show();
                    } else if (item[which].equals(opts[6])) {
                        // Adds the number and name to the block list only once; a number already
                        // there shows a notice instead.
                        if (!mDatabase.numIsBlackNum(cPhoneNum)) {
                            mDatabase.addBlackNum(cPhoneNum, cName);
                        } else {
                            Toast.makeText(getActivity(), R.string.act_blacknum_exists, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }).show();
        }
    };

    //跳转到拨号界面
    private View.OnClickListener goCall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Ignores a rapid second tap so the dial screen is not opened twice.
            if (Util.isFastDoubleClick()) {
                return;
            }
            Intent intent = new Intent(getActivity(), CallActivity.class);
            startActivity(intent);
            //过渡动画
            getActivity().overridePendingTransition(R.anim.slide_bottom_in, android.R.anim.fade_out);
        }
    };

    private void doSync() {

        View view = mInflater.inflate(R.layout.layout_progress, null);
        mProgress = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);
        mPercent = (TextView) view.findViewById(R.id.progress_percent);
        mCount = (TextView) view.findViewById(R.id.progress_count);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.syncing);
        dialog.setView(view);
        // Not cancelable, so the dialog stays up until the worker thread dismisses it.
        dialog.setCancelable(false);

        // The count is read on the main thread before the worker starts, and it fixes how many
        // entries are fetched.
        final int logCount = NewMainActivity.myService.getCallLogCount();

        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        new Thread(new Runnable() {

            @Override
            public void run() {
                if (logCount > 0) {
                    int p = 0;
                    // Entries are fetched by 1-based index from 1 to logCount, one call each.
                    for (int i = 1; i <= logCount; i++) {
                        NewMainActivity.myService.getCallLog(i);
                        // The share of entries fetched so far; 3 entries give 33, 66, 100.
                        p = i * 100 / logCount;
                        mProgress.setProgress(p);
                        Message m = new Message();
                        m.what = 1;
                        m.arg1 = i;
                        m.arg2 = logCount;
                        // Text updates go through the handler so they run on the handler's thread,
                        // not on this worker.
                        mhandler.sendMessage(m);
                        // The dialog closes after the last entry; with a count of zero or less,
                        // the else branch closes it at once.
                        if (i == logCount) {
                            alertDialog.dismiss();
                        }
                    }
                } else {
                    alertDialog.dismiss();
                }
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private class MHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    numberFormat.setMaximumFractionDigits(0);
                    // Rounds to a whole percent: 2 of 3 gives 66.67 and shows 67%, while the bar
                    // was set to 66 by integer division.
                    String percent = numberFormat.format((float) msg.arg1 / (float) msg.arg2 * 100) + "%";
                    // Shown as fetched/total, for example 2/3.
                    String count = msg.arg1 + "/" + msg.arg2;

                    mPercent.setText(percent);
                    mCount.setText(count);

                    break;
            }
        }
    }
}
