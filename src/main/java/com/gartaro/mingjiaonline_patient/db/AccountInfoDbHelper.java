/*
 * Saves and reads locally stored login accounts in the accountinfo SQLite table, and holds the
 * CREATE and ALTER statements that MyDBHelper runs when it creates or upgrades the database.
 * Callers take the shared instance from getInstance and pass a Context on every call. Each method
 * builds its own MyDBHelper, opens a writable database and closes it in finally. Writes copy only
 * the non-empty fields of an AccountInfo into ContentValues. insertAccountInfo and getAccountInfo
 * find an account by its mobile number, updateAccountInfo by patientid, and errors come back as
 * false or null rather than as exceptions.
 */
package com.gartaro.mingjiaonline_patient.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;

/**
 * 记录登录用户的信息,包括已登录过的用户的账号信息
 */
public class AccountInfoDbHelper {
    private static final String TAG = AccountInfoDbHelper.class
            .getSimpleName();

    /**
     * Single shared instance, null until the first getInstance call creates it.
     */
    public static AccountInfoDbHelper accountInfoDbHelper = null;

    /**
     * Table name used by the CREATE and ALTER strings and by every query here.
     */
    private static final String ACCOUNTINFO_TABLE_NAME = "accountinfo";
    // 检测是否存在该表,没有则创建
    public final static String CREATE_TABLE_ACCOUNTINFO = "CREATE TABLE IF NOT EXISTS "
            + ACCOUNTINFO_TABLE_NAME
            + "(patientid varchar PRIMARY KEY NOT NULL,"
            // 用户名
            + "username varchar NOT NULL,"
            // 用户密码
            + "password varchar NOT NULL,"
            // 电话号码
            + "mobile varchar ,"
            // 真实姓名
            + "truename varchar,"
            // 性别
            + "sex varchar,"
            // 年龄
            + "age varchar,"
            // 地址
            + "address varchar,"
            // 出生年月日
            + "birthday varchar,"
            // 病人区域ID
            + "areaid varchar)";

    // 修改表
    public final static String UPDATE_TABLE_ACCOUNTINFO = "ALTER TABLE " + ACCOUNTINFO_TABLE_NAME + " add address varchar;";

    // 修改表
    public final static String UPDATE_TABLE_ACCOUNTINFO_AREA_ID = "ALTER TABLE " + ACCOUNTINFO_TABLE_NAME + " add areaid varchar;";

    private AccountInfoDbHelper() {
    }

    public synchronized static AccountInfoDbHelper getInstance() {
        // The method is synchronized on the class, so two threads making the first call at once
        // still get the same instance.
        if (accountInfoDbHelper == null) {
            accountInfoDbHelper = new AccountInfoDbHelper();
        }
        return accountInfoDbHelper;
    }

    /**
     * 新增或修改账户数据
     *
     * @param accountInfo 账户数据
     * @param context     上下文
     * @return
     */
    public synchronized boolean insertAccountInfo(AccountInfo accountInfo, Context context) {
        // Upsert keyed on mobile: if any row has this mobile, every such row gets the non-empty
        // fields, otherwise a new row is inserted. Returns true only when the update changed a row
        // or the insert returned a row ID. Only this method takes the instance lock.
        boolean isInsert = false;
        // getWritableDatabase on a fresh helper may first run MyDBHelper.onCreate or onUpgrade
        // when the file is new or on an older version.
        MyDBHelper myDBHelper = new MyDBHelper(context);
        Cursor cursorAcc = null;
        SQLiteDatabase db = myDBHelper
                .getWritableDatabase();
        // Empty or null fields are left out, so an update keeps the stored value for them while an
        // insert leaves them NULL. An insert without username, password or patientid then breaks a
        // NOT NULL rule and fails.
        ContentValues values = new ContentValues();
        // 出生年月日
        if (!TextUtils.isEmpty(accountInfo.getBirthday())) {
            values.put("birthday", accountInfo.getBirthday());
        }
        // 电话号码
        if (!TextUtils.isEmpty(accountInfo.getMobile())) {
            values.put("mobile", accountInfo.getMobile());
        }
        // 用户密码
        if (!TextUtils.isEmpty(accountInfo.getPassword())) {
            values.put("password", accountInfo.getPassword());
        }
        // 用户ID
        if (!TextUtils.isEmpty(accountInfo.getPatientid())) {
            values.put("patientid", accountInfo.getPatientid());
        }
        // 性别
        if (!TextUtils.isEmpty(accountInfo.getSex())) {
            values.put("sex", accountInfo.getSex());
        }
        // 真实姓名
        if (!TextUtils.isEmpty(accountInfo.getTruename())) {
            values.put("truename", accountInfo.getTruename());
        }
        // 用户名
        if (!TextUtils.isEmpty(accountInfo.getUsername())) {
            values.put("username", accountInfo.getUsername());
        }
        // 地址
        if (!TextUtils.isEmpty(accountInfo.getAddress())) {
            values.put("address", accountInfo.getAddress());
        }
        // 地区ID
        if (!TextUtils.isEmpty(accountInfo.getAreaid())) {
            values.put("areaid", accountInfo.getAreaid());
        }
        // 年龄
        if (accountInfo.getAge() > 0) {
            // Age counts as set only when above 0, so an age of 0 never overwrites a stored age.
            values.put("age", accountInfo.getAge());
        }

        // 根据手机号判断数据库中账号是否存在
        String insertMobileID = accountInfo.getMobile();
        try {
            // A null mobile makes binding the selection argument throw; the catch takes it and the
            // method returns false without writing.
            cursorAcc = db.query(ACCOUNTINFO_TABLE_NAME, null, "mobile=?",
                    new String[]{insertMobileID}, null, null, null);
            if (cursorAcc != null && cursorAcc.getCount() > 0) {
                // Because rows are matched by mobile, the new patientid may replace the stored
                // one. If another row already holds that patientid, the primary key makes update
                // throw and the result is false.
                long num = db.update(ACCOUNTINFO_TABLE_NAME, values, "mobile=?",
                        new String[]{insertMobileID});
                if (num > 0) {
                    isInsert = true;
                }
            } else {
                // insert reports a failed constraint as -1 instead of throwing, which leaves
                // isInsert false.
                if (db.insert(ACCOUNTINFO_TABLE_NAME, null, values) > 0) {
                    isInsert = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorAcc != null) {
                cursorAcc.close();
            }
            db.close();
        }
        return isInsert;
    }


    /**
     * 修改账户数据
     *
     * @param accountInfo 账户数据
     * @param context     上下文
     * @return
     */
    public boolean updateAccountInfo(AccountInfo accountInfo, Context context) {
        // Changes the row whose patientid matches, using the same non-empty field filter as
        // insertAccountInfo. Returns false when no row has that patientid, when it is null and the
        // bind throws, or on any other error.
        boolean isInsert = false;
        MyDBHelper myDBHelper = new MyDBHelper(context);
        SQLiteDatabase db = myDBHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        // 出生年月日
        if (!TextUtils.isEmpty(accountInfo.getBirthday())) {
            values.put("birthday", accountInfo.getBirthday());
        }
        // 电话号码
        if (!TextUtils.isEmpty(accountInfo.getMobile())) {
            values.put("mobile", accountInfo.getMobile());
        }
        // 用户密码
        if (!TextUtils.isEmpty(accountInfo.getPassword())) {
            values.put("password", accountInfo.getPassword());
        }
        // 用户ID
        if (!TextUtils.isEmpty(accountInfo.getPatientid())) {
            values.put("patientid", accountInfo.getPatientid());
        }
        // 性别
        if (!TextUtils.isEmpty(accountInfo.getSex())) {
            values.put("sex", accountInfo.getSex());
        }
        // 真实姓名
        if (!TextUtils.isEmpty(accountInfo.getTruename())) {
            values.put("truename", accountInfo.getTruename());
        }
        // 用户名
        if (!TextUtils.isEmpty(accountInfo.getUsername())) {
            values.put("username", accountInfo.getUsername());
        }
        // 地址
        if (!TextUtils.isEmpty(accountInfo.getAddress())) {
            values.put("address", accountInfo.getAddress());
        }
        // 地区ID
        if (!TextUtils.isEmpty(accountInfo.getAreaid())) {
            values.put("areaid", accountInfo.getAreaid());
        }
        // 年龄
        if (accountInfo.getAge() > 0) {
            values.put("age", accountInfo.getAge());
        }

        String updateAccID = accountInfo.getPatientid();
        try {
            long num = db.update(ACCOUNTINFO_TABLE_NAME, values, "patientid=?",
                    new String[]{updateAccID});
            if (num > 0) {
                isInsert = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return isInsert;
    }


    /**
     * 查找账户信息
     *
     * @param userName 账户名
     * @param mContext 上下文
     * @return 账户信息
     */
    public AccountInfo getAccountInfo(String userName, Context mContext) {
        // Despite the parameter name, the value is matched against the mobile column, and only the
        // first matching row is read. Returns null when nothing matches, when userName is null, or
        // when the query fails.
        Cursor cursor = null;
        AccountInfo accountInfo = null;
        MyDBHelper myDBHelper = new MyDBHelper(mContext);
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        try {
            cursor = db.query(ACCOUNTINFO_TABLE_NAME, null, "mobile=?",
                    new String[]{userName}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // A new cursor sits before its first row; the getCount check above proves there is
                // one to move to.
                cursor.moveToFirst();
                // Columns are looked up by name, so reading address and areaid relies on onCreate
                // or onUpgrade having given the table those columns.
                accountInfo = new AccountInfo();
                // 出生年月日
                accountInfo
                        .setBirthday(cursor.getString(cursor
                                .getColumnIndex("birthday")));
                // 电话号码
                accountInfo.setMobile(cursor.getString(cursor
                        .getColumnIndex("mobile")));
                // 用户密码
                accountInfo.setPassword(cursor.getString(cursor
                        .getColumnIndex("password")));
                // 用户ID
                accountInfo.setPatientid(cursor.getString(cursor
                        .getColumnIndex("patientid")));
                // 性别
                accountInfo.setSex(cursor.getString(cursor
                        .getColumnIndex("sex")));
                // 真实姓名
                accountInfo.setTruename(cursor.getString(cursor
                        .getColumnIndex("truename")));
                // 用户名
                accountInfo.setUsername(cursor.getString(cursor
                        .getColumnIndex("username")));
                // 年龄
                accountInfo.setAge(cursor.getInt(cursor
                        .getColumnIndex("age")));
                // 地址
                accountInfo
                        .setAddress(cursor.getString(cursor
                                .getColumnIndex("address")));
                // 区域ID
                accountInfo
                        .setAreaid(cursor.getString(cursor
                                .getColumnIndex("areaid")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        // Null means not found or failed, so callers must check it before use.
        return accountInfo;

    }

} // end class
