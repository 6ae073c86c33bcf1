/*
 * Backs a list of recorded calls: each row shows the contact name or number, call type, length,
 * ring count and start time, and at most one expanded row carries a player with a seek bar,
 * play/pause button and call-back button. addRecord takes the records, resets the selection flags
 * and sorts them newest first, and getView binds each row and routes its clicks to the phone
 * singleton and the two listeners. Outside code pushes playback state in through setPlayingTime,
 * setCurrentRecordTime, setIsPause and setIsStop, and the next redraw of the expanded row reads
 * playingTime and progress. Selection is kept twice, as a static position-to-flag map and as a
 * list of the chosen records that deleteRecord works from.
 */
package com.evdenex.btphone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdenex.btphone.R;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import net.evdenex.app.telphone.core.BluetoothRecord;
import net.evdenex.app.telphone.core.EvdenexSmartPhone;

public class RecordRecvAdapter extends BaseAdapter {

    private static String tag = "RecordRecvAdapter";
    private LayoutInflater mInflator;
    private ArrayList<BluetoothRecord> mList;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private OnViewClickListener mOnViewClickListener;
    /**
     * Static, so it is shared by every instance, and keyed by list position rather than by record;
     * it is only created in addRecord, so initDate, clearSelect, selectAll and the checkbox
     * handler all need addRecord to have run first.
     */
    private static HashMap<Integer, Boolean> mIsSelected;
    /**
     * The checked records themselves, kept in step with mIsSelected; deleteRecord works from this
     * list, not from the position flags.
     */
    private ArrayList<BluetoothRecord> mSelectList = new ArrayList<BluetoothRecord>();
    /**
     * playingTime and currentRecordTime are in seconds, as getTime formats them; progress is a
     * whole percent from 0 to 100 for the seek bar.
     */
    private int playingTime = 0;
    private int currentRecordTime = 0;
    private int progress = 0;
    /**
     * While false, row clicks and long clicks are ignored; the setters below set it back to true
     * when playback pauses, stops or runs past the end.
     */
    private boolean isCanClick = true;
    private boolean mIsDisplaySelect = false;
    private EvdenexSmartPhone mPhone;
    private boolean isPlaying = false;
    private boolean isPause = false;
    private boolean isStop = false;
    /**
     * Index of the expanded row, or -1 when none is open; it is static, so a new adapter resets it
     * for every instance.
     */
    private static int curentPosition;
    private boolean isTracking = false;

    public boolean isSelectAll = false;
    // 时间格式
    private static final SimpleDateFormat fmt = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * Sets a false flag for each current position; mIsSelected must already exist.
     */
    private void initDate() {
        for (int i = 0; i < mList.size(); i++) {
            getIsSelected().put(i, false);
        }
    }

    public void setIsCanClick(boolean isCanClick) {
        this.isCanClick = isCanClick;
    }

    public void setPlayingTime(int playingTime) {
        // Stores one second less than given, so 11 becomes 10 and 0 becomes -1.
        this.playingTime = playingTime - 1;
    }

    public void setCurrentRecordTime(int currentRecordTime) {
        // Reads playingTime as last set, so setPlayingTime should come first for the state and
        // progress to match the new position. Playing means 0 < playingTime < total; zero or a
        // time at or past the end means stopped. A negative playingTime, from setPlayingTime(0),
        // fits neither branch and leaves the flags as they were.
        this.currentRecordTime = currentRecordTime;
        if(playingTime > 0 && playingTime < currentRecordTime) {
            isPlaying = true;
            isStop = false;
        } else if(playingTime == 0 || playingTime >= currentRecordTime) {
            isPlaying = false;
            isCanClick = true;
            isStop = true;
        }

        if(currentRecordTime != 0) {
            // Integer percent, e.g. 30 s of 120 s gives 3000 / 120 = 25; the zero check avoids a
            // division by zero before the length is known.
            progress = playingTime * 100 / currentRecordTime;
        }
    }

    public void setIsPause(boolean isPause) {
        this.isPause = isPause;
        // Only pausing enables clicks; resuming leaves isCanClick as it was.
        if(isPause) {
            isCanClick = true;
        }
    }

    public void setIsStop(boolean isStop) {
        // Whatever the argument, playback is treated as over: position and progress go back to
        // zero and clicks are allowed.
        this.isStop = isStop;
        isPlaying = false;
        isCanClick = true;
        playingTime = 0;
        progress = 0;
    }

    public void setOnItemClickListener(
            OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnViewClickListener(
            OnViewClickListener onViewClickListener) {
        mOnViewClickListener = onViewClickListener;
    }

    /**
     * Starts with an empty list, so getCount is 0 until addRecord supplies records.
     */
    public RecordRecvAdapter(Context ctx) {
        mContext = ctx;
        mList = new ArrayList<BluetoothRecord>();
        mInflator = LayoutInflater.from(mContext);
        curentPosition = -1;
        if (null == mPhone) {
            mPhone = EvdenexSmartPhone.getInstance();
        }
    }

    public void addRecord(ArrayList<BluetoothRecord> bl) {
        // Keeps the caller's list itself and sorts it in place, so the caller sees the new order.
        // The flags are rebuilt first, but all of them are false, so the sort cannot misalign
        // them; mSelectList is not cleared here.
        mList = bl;
        mIsSelected = new HashMap<Integer, Boolean>();
        initDate();
        // 按开始时间降序往下排列
        Collections.sort(mList, new Comparator<BluetoothRecord>() {
            @Override
            public int compare(BluetoothRecord lhs, BluetoothRecord rhs) {
                // Larger call time interval first; Long.compare gives the sign without the
                // overflow that subtracting two longs could cause.
                return Long.compare(rhs.getCallTimeInterval(), lhs.getCallTimeInterval());
            }
        });
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.adapter_record_recv,
                    parent, false);
            holder = new ViewHolder();
            holder.recordNum = (TextView) convertView
                    .findViewById(R.id.record_num);
            holder.recordLong = (TextView) convertView
                    .findViewById(R.id.record_long);
            holder.recordTime = (TextView) convertView
                    .findViewById(R.id.record_time);
            holder.playTime = (TextView) convertView
                    .findViewById(R.id.playing_time);
            holder.totalTime = (TextView) convertView
                    .findViewById(R.id.total_time);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.cbChecked);
            holder.recordLayout = (LinearLayout) convertView
                    .findViewById(R.id.layout_record_list);
            holder.recordExtemd = (LinearLayout) convertView
                    .findViewById(R.id.alarm_extend);
            holder.proBar = (LinearLayout) convertView.findViewById(R.id.pro_bar);
            holder.playBar = (SeekBar) convertView.findViewById(R.id.play_bar);
            holder.mPlay = (ImageView) convertView.findViewById(R.id.record_play);
            holder.mCallback = (ImageView) convertView.findViewById(R.id.call_back);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final BluetoothRecord record = mList.get(position);
        // 设置行的点击事件
        if (mOnItemClickListener != null) {
            holder.recordLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isCanClick) {//播放途中不能点击其他音频播放对象
                        // A click on the row that is already playing does nothing; any other row
                        // resets time and progress so its playback starts from zero.
                        if(isPlaying && curentPosition == position) {
                            return;
                        }
                        isPlaying = false;
                        playingTime = 0;
                        progress = 0;
                        mOnItemClickListener.onItemClick(v, position);
                    }
                }
            });

            holder.recordLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // When allowed, the expanded row is closed before the listener runs and false
                    // is returned; while clicks are blocked the long press is consumed by
                    // returning true.
                    if(isCanClick) {
                        curentPosition = -1;
                        mOnItemClickListener.onItemLongClick(v, position);
                        return false;
                    }
                    return true;
                }
            });
        }

        // 回拨按钮点击事件
        if (mOnViewClickListener != null) {
            holder.mCallback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String num = record.getRecordNum();
                    // Rows without a number cannot be called back; any playback is stopped before
                    // handing off to the listener.
                    if(TextUtils.isEmpty(num)) {
                        return;
                    }
                    if(isPlaying) {
                        mPhone.stopPlay();
                    }
                    mOnViewClickListener.onViewClick(v, position);
                }
            });
        }

        final int recordTime = record.getRecordLong();

        holder.playBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Turns the bar's percent into seconds, e.g. 50 on a 200 s record gives 100 s, and
                // shows it at once while dragging.
                double t = seekBar.getProgress();
                playingTime = (int)(t * 0.01 * currentRecordTime);
                //播放中的当前时间文本
                holder.playTime.setText(getTime(playingTime));
                if(currentRecordTime != 0) {
                    int progress = playingTime * 100 / currentRecordTime;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //滑动条开始移动事件
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //滑动条停止移动事件
                if(Util.isFastDoubleClick()) { //防止快速重复操作
                    // A release right after the last one does not seek, but tracking is still
                    // cleared so redraws update the bar again.
                    isTracking = false;
                    return;
                }
                double t = seekBar.getProgress();
                // Same percent-to-seconds step, then one second is taken off when positive, e.g.
                // 25% of 120 s gives 30 and then 29, matching the offset in setPlayingTime.
                playingTime = (int)(t * 0.01 * currentRecordTime);
                if(playingTime > 0) {
                    playingTime --;
                }
                mPhone.playRecord(playingTime);
                isTracking = false;
                if(currentRecordTime != 0) {
                    progress = playingTime * 100 / currentRecordTime;
                }

                if(isPause || isStop) { //暂停和停止状态下只需设置播放位置
                    // When paused or stopped, the record's call time interval is passed as well,
                    // so the start point is set for this row's record.
                    BluetoothRecord playRecord = mList.get(position);
                    mPhone.playRecordByTime(playRecord.getCallTimeInterval(), playingTime);
                }
            }
        });

        // Only the expanded row shows the player; INVISIBLE keeps the bar's space for zero-length
        // records, and the stop check comes last so it overrides the pause icon.
        if (curentPosition == position) {
            holder.recordExtemd.setVisibility(View.VISIBLE);
            if(record.getRecordLong() == 0) {
                holder.proBar.setVisibility(View.INVISIBLE);
            } else {
                holder.proBar.setVisibility(View.VISIBLE);
            }
            if(isPause) { //暂停状态下显示播放按钮
                holder.mPlay.setImageResource(R.drawable.btn_timer_start);
            } else {
                holder.mPlay.setImageResource(R.drawable.btn_timer_pause);
            }
            if(isStop) {
                holder.mPlay.setImageResource(R.drawable.btn_timer_start);
            }
            if(!isTracking) { //拖动滑动条时不刷新时间和进度
                // While the user drags, the thumb is not reset from stored progress, which would
                // pull it away from the finger.
                holder.playTime.setText(getTime(playingTime));
                holder.playBar.setProgress(progress);
            }
            holder.totalTime.setText(getTime(recordTime));
        } else {
            holder.recordExtemd.setVisibility(View.GONE);
        }

        if (mIsDisplaySelect) {
            // 将checkbox显示
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            // 将checkbox隐藏
            holder.checkBox.setVisibility(View.GONE);
        }
        //设置checkbox的选中状态
        if (mIsSelected != null) {
            // The flag for this position sets the box, so recycled views do not keep another row's
            // check state.
            holder.checkBox.setChecked(getIsSelected().get(position));
        }
        // 设置选中
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and adds or removes the record in mSelectList to match.
                if (getIsSelected().get(position)) {
                    getIsSelected().put(position, false);
                    mSelectList.remove(mList.get(position));
                    setIsSelected(getIsSelected());
                } else {
                    getIsSelected().put(position, true);
                    mSelectList.add(mList.get(position));
                    setIsSelected(getIsSelected());
                }
            }
        });

        holder.mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Util.isFastDoubleClick()) {
                    return;
                }
                // pauseRecord acts as a toggle: while playing it pauses and returns, and while
                // paused the same call resumes; in the stopped state the record is started from
                // zero by its call time interval.
                if(isPlaying && !isPause) {
                    mPhone.pauseRecord(); //播放时点击暂停录音
                    return;
                } else if(isPlaying && isPause) {
                    mPhone.pauseRecord(); //暂停时点击恢复录音
                }
                if(isStop) { //停止状态点击播放按钮
                    BluetoothRecord playRecord = mList.get(position);
                    mPhone.playRecordByTime(playRecord.getCallTimeInterval(), 0);
                }
            }
        });

        String num = record.getRecordNum();
        // Shows the contact name when a contact with a non-empty name matches the number,
        // otherwise the raw number.
        ContactsInfo bc = Util.getContactsbyNum(num);

        String name = "";
        if(null != bc) {
            name = bc.getConName();
        }
        if(TextUtils.isEmpty(name)) {
            holder.recordNum.setText(num);
        } else {
            holder.recordNum.setText(name);
        }
        String typeName = record.getRecordTypeName(record.getType());
        // Adds the length in seconds and the ring count to the type name, e.g. type text followed
        // by ",时长45S,响铃3次".
        String speak = String.format(",时长%dS,响铃%d次", record.getRecordLong(), record.getRingSum());
        typeName += speak;
        holder.recordLong.setText(typeName);
        holder.recordTime.setText(fmt.format(record.getRecordTime()));
        return convertView;
    }

    /**
     * Cached child views for one row, stored as the row view's tag.
     */
    private class ViewHolder {
        TextView recordNum;
        TextView recordLong;
        TextView recordTime;
        TextView playTime;
        TextView totalTime;
        CheckBox checkBox;
        LinearLayout recordLayout;
        LinearLayout recordExtemd;
        LinearLayout proBar;
        SeekBar playBar;
        ImageView mPlay;
        ImageView mCallback;
    }

    // 显示check按钮
    public void displaySelectButton(boolean display) {
        // Turning checkboxes on or off also clears every selection and redraws.
        mIsDisplaySelect = display;
        this.clearSelect();
    }

    private static HashMap<Integer, Boolean> getIsSelected() {
        return mIsSelected;
    }

    private static void setIsSelected(HashMap<Integer, Boolean> mIsSelected) {
        RecordRecvAdapter.mIsSelected = mIsSelected;
    }

    public void deleteRecord() {
        // For each selected record, scans the list for an equal record and deletes it on the phone
        // by call time interval; after a removal, positions shift, so all flags are reset to
        // false.
        for (int j = 0; j < mSelectList.size(); j++) {
            for (int i = 0; i < mList.size(); i++) {
                if (mSelectList.get(j).equals(mList.get(i))) {
                    // Records are matched to the phone by their call time interval. On the first
                    // failed deletion this stops; rows already removed stay removed and are
                    // redrawn.
                    if(mPhone.delRecordByTime(mList.get(i).getCallTimeInterval())) {
                        mList.remove(i);
                        initDate();
                    } else {
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void clearSelect() {
        // Clears every position flag and drops each listed record from mSelectList, then clears
        // the select-all state.
        for (int i = 0; i < mList.size(); i++) {
            getIsSelected().put(i, false);
            mSelectList.remove(mList.get(i));
            setIsSelected(getIsSelected());
        }
        isSelectAll = false;
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (int i = 0; i < mList.size(); i++) {
            getIsSelected().put(i, true);
            // The contains check keeps a record from being added twice when some were already
            // checked.
            if (!mSelectList.contains(mList.get(i))) {
                mSelectList.add(mList.get(i));
            }
        }
        isSelectAll = true;
        notifyDataSetChanged();
    }

    public void changeItem(int Position) {
        // Tapping the open row closes it; any other tap opens that row, so at most one row is
        // expanded.
        if (curentPosition == Position) {
            curentPosition = -1;
        } else {
            curentPosition = Position;
        }
        notifyDataSetChanged();
    }

    /**
     * Formats seconds as mm:ss below an hour, e.g. 75 gives "01:15", and as hh:mm:ss above; 3725
     * gives 62 minutes, then hour 1, minute 2, second 3725 - 3600 - 120 = 5, so "01:02:05".
     */
    private String getTime(int seconds) {
        int minute = seconds / 60;
        String timeView = "";
        if (minute < 60) {
            int second = seconds % 60;
            timeView = String.format("%02d", minute) + ":"
                    + String.format("%02d", second);
        } else {
            int hour = minute / 60;
            minute = minute % 60;
            int second = seconds - hour * 3600 - minute * 60;
            timeView = String.format("%02d", hour) + ":"
                    + String.format("%02d", minute) + ":"
                    + String.format("%02d", second);
        }
        return timeView;
    }

}
