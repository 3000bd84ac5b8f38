/*
 * Opens the app's SQLite database file at schema version 3, creating or migrating its two tables
 * with SQL strings defined in AccountInfoDbHelper and NoticeInfoDbHelper. Those helpers build a
 * new instance on every call, so onCreate or onUpgrade runs inside whichever first
 * getWritableDatabase call finds the file missing or older.
 */
package com.gartaro.mingjiaonline_patient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;

/**
 * 建立用户登录信息记录数据库<br/>
 * ----------------------------------------------<br/>
 * 版本1：初始版本<br/>
 * 版本2：修改内容：<br/>
 *               1.修改ACCOUNTINFO表，增加address字段--地址<br/>
 * 版本3：修改内容：<br/>
 *               1.修改ACCOUNTINFO表，增加areaid字段--区域ID。<br/>
 */
public class MyDBHelper extends SQLiteOpenHelper {
    private final static String TAG = "MyDBHelper";
    /**
     * Kept for onUpgrade, which needs a Context to clear the saved password.
     */
    private Context mContext = null;

    private static final String DB_NAME = "aijia_patient.db"; // 数据库文件名
    /**
     * Raising this runs onUpgrade on the next open; each new step needs a matching oldVersion
     * check below.
     */
    private static final int DB_VERSION = 3; // 数据库版本


    public MyDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.beginTransaction();
        try {
            // 账户信息表
            db.execSQL(AccountInfoDbHelper.CREATE_TABLE_ACCOUNTINFO);
            // 任务列表表
            db.execSQL(NoticeInfoDbHelper.CREATE_TABLE_NOTICEINFO);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();// 事务成功
            db.endTransaction();// 结束事务
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "oldVersion=" + oldVersion + "---newVersion=" + newVersion);
        // These are separate ifs, not else-if: a version 1 database runs both ALTERs, a version 2
        // one only the areaid ALTER.
        if (oldVersion < 2) {// 升级到version2版本
            db.execSQL(AccountInfoDbHelper.UPDATE_TABLE_ACCOUNTINFO);
        }
        if (oldVersion < 3) {// 升级到version3版本
            db.execSQL(AccountInfoDbHelper.UPDATE_TABLE_ACCOUNTINFO_AREA_ID);
        }
        // 把密码那里重置
        SharedPreferencesUtil.setShareString("password", "", mContext);
    }
}
