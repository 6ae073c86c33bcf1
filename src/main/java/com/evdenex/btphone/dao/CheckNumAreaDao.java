/*
 * Looks up the place name for a phone number in a prebuilt SQLite file, number_location.db, opened
 * through a helper that neither creates nor upgrades tables. getNumberArea picks a query by the
 * length of the number and getCursorResult runs it, folding the result rows into a map from column
 * name to value. The city from that map is returned, or a fixed unknown-area text when nothing
 * usable is found. The rest are string helpers that cut prefixes out of a number, plus a check
 * that a table exists.
 */
package com.evdenex.btphone.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 号码归属地查询
 */
public class CheckNumAreaDao {
    private static final String DB_NAME = "number_location.db";
    private static final int DB_VERSION = 2;

    private DBHelper mDBHelper;
    private Context mContext;

    public CheckNumAreaDao(Context context) {
        this.mContext = context;
        mDBHelper = new DBHelper(mContext);
    }

    /**
     * onCreate and onUpgrade do nothing, so queries only succeed if the number_loc table is
     * already present in the database file.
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

    public String getNumberArea(String number) {
        Map<String, String> resultPairMap = null;
        /** 手机号 **/
        if (getNumLength(number) > 6) {
            // An 11-digit mobile number such as 13812345678 is looked up by its first seven
            // digits, 1381234. Numbers of length 5 or 6 match no branch, so the map stays null and
            // the result is the unknown text.
            resultPairMap = getCursorResult("select province,city from number_loc where number =?", number.substring(0, 7));
            /** 固话 **/
        } else if (getNumLength(number) <= 4 && number != null) {
            // 取区号，如：027
            resultPairMap = getCursorResult("select province,city from number_loc where area =?", number);
        } else if (number == null) {
            // A null number has length 0 from getNumLength but fails the non-null test in the
            // branch above, so it is caught here.
            return "未知归属地";
        }

        if (resultPairMap != null) {
            String province = resultPairMap.get("province");
            String city = resultPairMap.get("city");
            // getCursorResult turns null columns into empty strings, so both values are null only
            // when no row matched. A matched row with an empty city returns empty text, not the
            // unknown text.
            String result = (city != null && province != null) ? city : "未知归属地";
            return result;
        }
        return "未知归属地";
    }

    /** 获取区号 **/
    public String getAreaCodePrefix(String num) {
        // The first character is skipped. A second digit of 1 or 2 gives a two-digit code, any
        // other gives three: 02712345678 gives 27, and 05711234567 gives 571. Strings shorter than
        // the cut throw.
        if (num.charAt(1) == '1' || num.charAt(1) == '2') {
            return num.substring(1, 3);
        } else {
            return num.substring(1, 4);
        }
    }

    /** 获取头3位 **/
    public String getMobilePrefix(String num) {
        // For 13812345678 this gives 138, and getCenterNumber below gives 1234.
        return num.substring(0, 3);
    }

    /** 获取中间4位 **/
    public String getCenterNumber(String num) {
        return num.substring(3, 7);
    }

    public boolean isZeroStarted(String num) {
        if (num == null || num.isEmpty()) {
            return false;
        }
        if (num.charAt(0) == '0') {
            return true;
        }
        return false;
    }

    /**
     * 获取字符串长度,区分手机号码和固定电话提取区号
     **/
    public int getNumLength(String num) {
        if (num == null || num.isEmpty()) {
            return 0;
        }
        return num.length();
    }


    private Map<String, String> getCursorResult(String sql, String number) {
        SQLiteDatabase database = mDBHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, new String[]{number});
        int count = cursor.getColumnCount();
        Map<String, String> map = new HashMap<String, String>();
        // Every row writes into the same map, so when several rows match, the last row's values
        // win. No rows gives an empty map.
        while (cursor.moveToNext()) {
            for (int i = 0; i < count; i++) {
                String columnName = cursor.getColumnName(i);
                String columnValue = cursor.getString(cursor.getColumnIndex(columnName));
                if (columnValue == null) {
                    columnValue = "";
                }
                map.put(columnName, columnValue);
            }
        }
        cursor.close();
        return map;
    }

    /**
     * 判断表是否存在
     *
     * @param tableName 表名
     * @return 是否存在
     */
    public boolean isTableExists(String tableName) {
        if (null == tableName) {
            return false;
        }
        boolean isExist = false;
        Cursor cursor = null;
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        try {
            String sql = "select count(*) as c from sqlite_master where type='table' and name = ? ";
            // The name is trimmed before matching. Any exception is logged and leaves the result
            // false.
            cursor = db.rawQuery(sql, new String[]{tableName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    isExist = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
            }
        }
        return isExist;
    }
}
