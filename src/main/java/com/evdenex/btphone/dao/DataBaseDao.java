/*
 * Keeps the app's own call log and blacklist in calls.db and reads the system call log through the
 * platform content provider. Writes open the helper's database and close it in a finally block.
 * Both call-log readers fill in a missing place name through CheckNumAreaDao and write it back by
 * number, so later reads skip the lookup. Within getPhoneCallLogs, changeCallArea closes the
 * database while the read cursor is still open, so the order of calls in that loop matters.
 */
package com.evdenex.btphone.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.evdenex.btphone.entity.BlackList;
import com.evdenex.btphone.entity.CallLog;
import com.evdenex.btphone.utils.NumberUtil;

import java.util.ArrayList;

public class DataBaseDao {
    /** 数据库名称 **/
    private static final String DB_NAME = "calls.db";
    /** 数据库版本 **/
    private static final int DB_VERSION = 3;
    /** 通话记录数据表名称 **/
    private static final String TABLE_CALLLOG = "calllog";
    /** 黑名单数据表名称 **/
    private static final String TABLE_BLACKNUM = "blacknum";

    /**
     * Computes place text for numbers whose stored area or cached label is empty.
     */
    private CheckNumAreaDao numAreaDao;
    private DBHelper mDBHelper;
    private Context mContext;

    public DataBaseDao(Context context) {
        this.mContext = context;
        mDBHelper = new DBHelper(mContext);
        numAreaDao = new CheckNumAreaDao(mContext);
    }

    /**
     * Neither callback creates tables, so the calllog and blacknum tables must already exist in
     * calls.db.
     */
    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * ADD a BLACKNUM
     */
    public void addBlackNum(String number, String name) {
        // A null number is ignored. No duplicate check is made here, so adding the same number
        // twice inserts two rows unless the table forbids it.
        if (number != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                db.execSQL("insert into " + TABLE_BLACKNUM + "(number,name)values(?,?)", new Object[]{number, name});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Delete a BlackNum(删除黑名单号码)
     *
     * @param number 要删除的号码
     */
    public void deleteBlackNumByNumber(String number) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            // Removes every row with this number. A number that is not present changes nothing.
            db.execSQL("delete from " + TABLE_BLACKNUM + " WHERE number =?", new Object[]{number});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 判断一个号码是否是黑名单号码
     */
    public boolean numIsBlackNum(String number) {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // The flag starts true, so a query exception reports the number as blacklisted. Only a
        // successful empty result gives false.
        boolean flag = true;
        try {
            Cursor cursor = db.rawQuery("select * from " + TABLE_BLACKNUM + " where number = ?", new String[]{number});
            if (cursor.getCount() == 0) {
                flag = false;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return flag;
    }

    /**
     * Get BlackNum(查询黑名单数据库)
     *
     * @return 黑名单列表(后加入的在前面)
     */
    public ArrayList<BlackList> getBlackNum() {
        ArrayList<BlackList> lists = new ArrayList<>();
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // Ordering by _id descending puts the newest additions first. Position 1 holds the number
        // and position 2 holds the name.
        Cursor cursor = db.query(TABLE_BLACKNUM, null, null, null, null, null, "_id DESC");
        cursor.moveToFirst();
        while (!(cursor.isAfterLast())) {
            BlackList list = new BlackList();
            list.setBlackNumber(cursor.getString(1));
            String name = cursor.getString(2);
            // A missing or empty name falls back to the number, so the list always has something
            // to display.
            if (name == null || name.equals("")) {
                name = cursor.getString(1);
            }
            list.setBlackName(name);
            lists.add(list);
            cursor.moveToNext();
        }
        cursor.close();
        return lists;
    }

    /**
     * 获取手机通话记录
     *
     * @return 手机通话记录列表(后加入的在前面)
     */
    public ArrayList<CallLog> getMobileallLogs() {
        ArrayList<CallLog> logs = new ArrayList<>();
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = android.provider.CallLog.Calls.CONTENT_URI;
        String[] col = {android.provider.CallLog.Calls._ID,
                android.provider.CallLog.Calls.CACHED_NAME,
                android.provider.CallLog.Calls.NUMBER,
                android.provider.CallLog.Calls.DATE,
                android.provider.CallLog.Calls.DURATION,
                android.provider.CallLog.Calls.TYPE,
                android.provider.CallLog.Calls.CACHED_NUMBER_LABEL};
        try {
            // Sorting by _id descending returns the newest system entries first.
            Cursor cursor = resolver.query(uri, col,
                    null, null, android.provider.CallLog.Calls._ID + " DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                int whileCount = 0;
                // whileCount runs from 0 to 99, so at most 100 entries are returned.
                while (!cursor.isAfterLast() && whileCount <= 99) {
                    CallLog calllog = new CallLog();
                    int cacheID = cursor.getInt(0);
                    calllog.setLogIndex(cacheID);
                    String cacheName = cursor.getString(1);
                    calllog.setLogName(cacheName);
                    String cacheNumber = cursor.getString(2);
                    calllog.setLogNumber(cacheNumber);
                    long cacheLogTime = cursor.getLong(3);
                    calllog.setLogTime(cacheLogTime);
                    int cacheDuration = cursor.getInt(4);
                    calllog.setLogDuration(cacheDuration);
                    int cacheType = cursor.getInt(5);
                    calllog.setLogType(cacheType);
                    calllog.setLogRes("Mobile");
                    String numberArea = cursor.getString(6);
                    // A lookup happens only for an entry with no cached name and no cached label
                    // but a non-empty number. The result is stored as the cached label so the next
                    // read finds it and skips this step.
                    if (TextUtils.isEmpty(cacheName) && TextUtils.isEmpty(numberArea) && !TextUtils.isEmpty(cacheNumber)) {
                        String number = NumberUtil.checkNumber(cacheNumber).getCode();
                        numberArea = numAreaDao.getNumberArea(number);
                        ModifyCall(numberArea, cacheNumber);
                    }
                    calllog.setNumberArea(numberArea);
                    logs.add(calllog);
                    whileCount++;
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return logs;
    }

    /**
     * 修改通话记录
     */
    private void ModifyCall(String changeStr, String number) {
        Uri uri = android.provider.CallLog.Calls.CONTENT_URI;
        ContentValues contentValues = new ContentValues();
        contentValues.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, changeStr);
        ContentResolver resolver = mContext.getContentResolver();
        try {
            // Updates every system call-log row with this number, not just the current one. A
            // permission failure is logged and ignored.
            resolver.update(uri, contentValues,
                    android.provider.CallLog.Calls.NUMBER + "=?", new String[]{number});
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断某条通话记录是否已经存在
     */
    public boolean callLogAlreadyExist(long logTime) {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // Entries are matched by logTime alone. As in numIsBlackNum, a query exception yields
        // true, so the entry is treated as already present.
        boolean flag = true;
        try {
            Cursor cursor = db.rawQuery("select * from " + TABLE_CALLLOG + " where logTime = ?", new String[]{String.valueOf(logTime)});
            if (cursor.getCount() == 0) {
                flag = false;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return flag;
    }

    /**
     * 查询通话记录
     * @return 通话记录列表
     */
    public ArrayList<CallLog> getPhoneCallLogs() {
        ArrayList<CallLog> logs = new ArrayList<>();
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // Columns are read by position. Positions 1 to 7 go into the same fields, in the same
        // order, that addCallLog inserts after _id.
        Cursor cursor = db.query(TABLE_CALLLOG, null, null, null, null, null, "_id DESC");
        cursor.moveToFirst();
        while (!(cursor.isAfterLast())) {
            CallLog calllog = new CallLog();
            calllog.setLogIndex(cursor.getInt(0));
            calllog.setLogName(cursor.getString(1));
            String number = cursor.getString(2);
            calllog.setLogNumber(number);
            calllog.setLogTime(cursor.getLong(3));
            calllog.setLogDuration(cursor.getInt(4));
            calllog.setLogType(cursor.getInt(5));
            calllog.setLogRes(cursor.getString(6));
            String numberArea = cursor.getString(7);
            if (TextUtils.isEmpty(numberArea)) {
                // For a stored number like 123,,456, everything up to and including the double
                // comma is dropped, leaving 456.
                if (number.contains(",,")) {
                    number = number.substring(number.indexOf(",,") + 2);
                }
                String num = NumberUtil.checkNumber(number).getCode();
                numberArea = numAreaDao.getNumberArea(num);
                // The area is saved back by number so later reads find it and skip the lookup.
                // changeCallArea closes the database this cursor still reads: one more reference keeps it open.
                db.acquireReference();
                changeCallArea(numberArea, number);
            }
            calllog.setNumberArea(numberArea);
            logs.add(calllog);
            cursor.moveToNext();
        }
        cursor.close();
        return logs;
    }

    /**
     * 修改数据库中对应的归属地
     */
    private void changeCallArea(String numArea, String number) {
        // Matches on logNumber, which holds the stripped form that addCallLog stores. One lookup
        // therefore fills every calllog row for that number.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            db.execSQL("update " + TABLE_CALLLOG + " set numArea=? where logNumber=?", new Object[]{numArea, number});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Stores one entry and takes numArea from the caller. An empty area is filled in later by
     * getPhoneCallLogs. logNumber must be non-null because contains is called on it.
     */
    public void addCallLog(String logName, String logNumber, long logTime, int logDuration, int logType, String logRes, String numArea) {
        // 号码中有两个逗号时，去掉逗号及其前面的部分
        if (logNumber.contains(",,")) {
            // For 12345,,678 the number is stored as 678.
            logNumber = logNumber.substring(logNumber.indexOf(",,")+2);
        }
        Object[] values = new Object[]{logName, logNumber, logTime, logDuration, logType, logRes, numArea};
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            db.execSQL("insert into " + TABLE_CALLLOG + " (logName,logNumber,logTime,logDuration,logType,logRes,numArea)values(?,?,?,?,?,?,?)", values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Delete a data(根据ID删除)
     */
    public void deleteCallLogById(int id) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            // An id with no matching row changes nothing.
            db.execSQL("delete from " + TABLE_CALLLOG + " WHERE _id =?", new Object[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Delete a lot of data(删除通话记录中所有的记录)
     */
    public void deleteAllCallLog() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            db.execSQL("delete from " + TABLE_CALLLOG + ";");
            // Resetting the sequence makes the next AUTOINCREMENT _id start again at 1. If
            // revertSeq throws, the rows are already deleted and the exception is only logged.
            revertSeq();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 恢复索引
     */
    private void revertSeq() {
        // Uses the helper's database and closes it itself. The update changes nothing unless
        // sqlite_sequence already holds a calllog row, and it throws if sqlite_sequence does not
        // exist.
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String sql = "update sqlite_sequence set seq=0 where name='calllog'";
        db.execSQL(sql);
        db.close();
    }
}
