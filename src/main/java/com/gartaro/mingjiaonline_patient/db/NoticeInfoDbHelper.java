/*
 * Stores pushed notice messages in the noticeinfo SQLite table, each tagged with a patient ID and
 * a read flag, and holds the CREATE statement that MyDBHelper runs. Callers take the shared
 * instance from getInstance and pass a Context; every method builds its own MyDBHelper and opens a
 * writable database. insertNoticeInfo upserts by itemid and fills in a missing itemid, add time
 * and patient. updateNoticeInfo changes an existing row by itemid. getNoticeInfo reads one row and
 * getNoticeList reads the current account's rows, newest first. The two delete methods remove rows
 * by itemid or by patient. Errors surface as false, null or an empty list.
 */
package com.gartaro.mingjiaonline_patient.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.db.bean.NoticeInfo;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.gartaro.mingjiaonline_patient.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务信息，保存从消息推送来的公告信息
 */
public class NoticeInfoDbHelper {
    private static final String TAG = NoticeInfoDbHelper.class
            .getSimpleName();

    /**
     * Single shared instance, null until getInstance first creates it.
     */
    public static NoticeInfoDbHelper noticeInfoDbHelper = null;

    /**
     * Table name used by the CREATE string and by every query here.
     */
    private static final String NOTICEINFO_TABLE_NAME = "noticeinfo";
    // 检测是否存在该表,没有则创建
    public final static String CREATE_TABLE_NOTICEINFO = "CREATE TABLE IF NOT EXISTS "
            + NOTICEINFO_TABLE_NAME
            + "(itemid varchar PRIMARY KEY NOT NULL,"
            // 添加时间
            + "addtime varchar ,"
            // 任务ID
            + "taskid varchar,"
            // 跳转标题
            + "action varchar ,"
            // 内容
            + "content varchar ,"
            // 标题
            + "titile varchar ,"
            // 用户ID
            + "patientid varchar ,"
            // 信息是否是读过的，默认为0，表示未读，1表示已读
            + "readed varchar NOT NULL)";


    private NoticeInfoDbHelper() {
    }

    public synchronized static NoticeInfoDbHelper getInstance() {
        // Created under the class lock, so concurrent first calls share one instance.
        if (noticeInfoDbHelper == null) {
            noticeInfoDbHelper = new NoticeInfoDbHelper();
        }
        return noticeInfoDbHelper;
    }

    /**
     * 新增或修改信息
     *
     * @param noticeInfo 信息
     * @param context    上下文
     * @return
     */
    public synchronized boolean insertNoticeInfo(NoticeInfo noticeInfo, Context context) {
        // Upsert keyed on itemid: an existing row gets all non-empty fields plus the patient,
        // otherwise a new row is inserted. Returns true only when a row changed or insert returned
        // a row ID. The passed noticeInfo is itself changed when it had no itemid.
        boolean isInsert = false;
        MyDBHelper myDBHelper = new MyDBHelper(context);
        SQLiteDatabase db = myDBHelper
                .getWritableDatabase();
        Cursor cursorNotice = null;
        ContentValues values = new ContentValues();
        // 信息ID
        if (!TextUtils.isEmpty(noticeInfo.getItemid())) {
            values.put("itemid", noticeInfo.getItemid());
        } else {
            // A missing itemid becomes the current time to the second as yyyyMMddHHmmss. It is
            // written back to the bean so that both the lookup below and the caller use it. Two
            // notices without an ID saved in the same second get the same itemid, so the second
            // one updates the first row instead of adding a new one.
            String randomItemid = StringUtil.getNowTime("yyyyMMddHHmmss");
            noticeInfo.setItemid(randomItemid);
            values.put("itemid", randomItemid);
        }
        // 添加时间
        if (!TextUtils.isEmpty(noticeInfo.getAddtime())) {
            values.put("addtime", noticeInfo.getAddtime());
        } else {
            // The fallback add time is in epoch seconds: a clock reading of 1234567890 ms stores
            // 1234567. Because the column is varchar, the number is kept as text.
            values.put("addtime", (System.currentTimeMillis() / 1000));
        }
        // 任务ID
        if (!TextUtils.isEmpty(noticeInfo.getTaskid())) {
            values.put("taskid", noticeInfo.getTaskid());
        }
        // 跳转标题
        if (!TextUtils.isEmpty(noticeInfo.getAction())) {
            values.put("action", noticeInfo.getAction());
        }
        // 信息是否是读过的，默认为0，表示未读，1表示已读
        if (!TextUtils.isEmpty(noticeInfo.getReaded())) {
            // readed is put only when non-empty. The column is NOT NULL, so inserting a notice
            // without it fails and the method returns false, while an update keeps the stored
            // flag.
            values.put("readed", noticeInfo.getReaded());
        }
        // 内容
        if (!TextUtils.isEmpty(noticeInfo.getContent())) {
            values.put("content", noticeInfo.getContent());
        }
        // 标题
        if (!TextUtils.isEmpty(noticeInfo.getTitile())) {
            values.put("titile", noticeInfo.getTitile());
        }
        // 用户ID
        String patientid = MyApplication.getInstance().accountID;
        // The patient comes from the in-memory account ID, or else from the saved patientid
        // preference. It is put even when both are empty, so an update overwrites the row's
        // patient with that value.
        if (TextUtils.isEmpty(patientid)) {
            patientid = SharedPreferencesUtil.getShareString("patientid", context);
        }
        values.put("patientid", patientid);

        // 根据信息ID判断数据库中信息是否存在
        String insertItemID = noticeInfo.getItemid();
        try {
            // insertItemID is never empty here because of the fallback above, so the bind cannot
            // fail on null.
            cursorNotice = db.query(NOTICEINFO_TABLE_NAME, null, "itemid=?",
                    new String[]{insertItemID}, null, null, null);
            if (cursorNotice != null && cursorNotice.getCount() > 0) {
                long num = db.update(NOTICEINFO_TABLE_NAME, values, "itemid=?",
                        new String[]{insertItemID});
                if (num > 0) {
                    isInsert = true;
                }
            } else {
                // insert returns -1 instead of throwing on a constraint failure, which leaves the
                // result false.
                if (db.insert(NOTICEINFO_TABLE_NAME, null, values) > 0) {
                    isInsert = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorNotice != null) {
                cursorNotice.close();
            }
            db.close();
        }
        return isInsert;
    }


    /**
     * 修改信息
     *
     * @param noticeInfo 信息
     * @param context    上下文
     * @return
     */
    public boolean updateNoticeInfo(NoticeInfo noticeInfo, Context context) {
        // Changes the row with the matching itemid, writing only non-empty fields; unlike
        // insertNoticeInfo, it neither sets patientid nor fills in defaults. Returns false when no
        // row matches, when itemid is null and the bind throws, or on any error.
        boolean isInsert = false;
        MyDBHelper myDBHelper = new MyDBHelper(context);
        SQLiteDatabase db = myDBHelper
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        // 信息ID
        if (!TextUtils.isEmpty(noticeInfo.getItemid())) {
            values.put("itemid", noticeInfo.getItemid());
        }
        // 添加时间
        if (!TextUtils.isEmpty(noticeInfo.getAddtime())) {
            values.put("addtime", noticeInfo.getAddtime());
        }
        // 任务ID
        if (!TextUtils.isEmpty(noticeInfo.getTaskid())) {
            values.put("taskid", noticeInfo.getTaskid());
        }
        // 跳转标题
        if (!TextUtils.isEmpty(noticeInfo.getAction())) {
            values.put("action", noticeInfo.getAction());
        }
        // 信息是否是读过的，默认为0，表示未读，1表示已读
        if (!TextUtils.isEmpty(noticeInfo.getReaded())) {
            values.put("readed", noticeInfo.getReaded());
        }
        // 内容
        if (!TextUtils.isEmpty(noticeInfo.getContent())) {
            values.put("content", noticeInfo.getContent());
        }
        // 标题
        if (!TextUtils.isEmpty(noticeInfo.getTitile())) {
            values.put("titile", noticeInfo.getTitile());
        }

        String updateItemID = noticeInfo.getItemid();
        try {
            long num = db.update(NOTICEINFO_TABLE_NAME, values, "itemid=?",
                    new String[]{updateItemID});
            if (num > 0) {
                isInsert = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInsert;
    }


    /**
     * 查询
     *
     * @param mContext 上下文
     * @param itemID   信息ID
     * @return 信息
     */
    public NoticeInfo getNoticeInfo(Context mContext, String itemID) {
        // Returns the row with this itemid whatever its patient, or null when none matches, itemID
        // is null, or the query fails. patientid is not copied into the bean.
        Cursor cursor = null;
        NoticeInfo noticeInfo = null;
        MyDBHelper myDBHelper = new MyDBHelper(mContext);
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        try {
            cursor = db.query(NOTICEINFO_TABLE_NAME, null, "itemid=?",
                    new String[]{itemID}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Needed because a new cursor sits before its first row; the getCount check has
                // proved that one exists.
                cursor.moveToFirst();
                noticeInfo = new NoticeInfo();
                // 信息ID
                noticeInfo
                        .setItemid(cursor.getString(cursor
                                .getColumnIndex("itemid")));
                // 添加时间
                noticeInfo
                        .setAddtime(cursor.getString(cursor
                                .getColumnIndex("addtime")));
                // 任务ID
                noticeInfo.setTaskid(cursor.getString(cursor
                        .getColumnIndex("taskid")));
                // 跳转标题
                noticeInfo.setAction(cursor.getString(cursor
                        .getColumnIndex("action")));
                // 信息是否是读过的，默认为0，表示未读，1表示已读
                noticeInfo.setReaded(cursor.getString(cursor
                        .getColumnIndex("readed")));
                // 内容
                noticeInfo.setContent(cursor.getString(cursor
                        .getColumnIndex("content")));
                // 标题
                noticeInfo.setTitile(cursor.getString(cursor
                        .getColumnIndex("titile")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return noticeInfo;
    }

    /**
     * 查询
     *
     * @param mContext 上下文
     * @return 信息列表
     */
    public List<NoticeInfo> getNoticeList(Context mContext) {
        // Never null: the list is empty when the account has no notices or the query fails.
        Cursor cursor = null;
        List<NoticeInfo> listNotice = new ArrayList<NoticeInfo>();
        NoticeInfo noticeInfo;
        MyDBHelper myDBHelper = new MyDBHelper(mContext);
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        try {
            // Uses only MyApplication's accountID, without the preference fallback that insert
            // has; a null ID makes the bind throw, and the list stays empty. Ordering compares the
            // text of addtime, so newer values come first only while the values share one format
            // and length.
            cursor = db.query(NOTICEINFO_TABLE_NAME, null, "patientid=?",
                    new String[]{MyApplication.getInstance().accountID}, null, null, "addtime DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Walks the rows from first to last; moveToNext after the last row makes
                // isAfterLast true and ends the loop.
                while (!cursor.isAfterLast()) {
                    noticeInfo = new NoticeInfo();
                    // 信息ID
                    noticeInfo
                            .setItemid(cursor.getString(cursor
                                    .getColumnIndex("itemid")));
                    // 添加时间
                    noticeInfo
                            .setAddtime(cursor.getString(cursor
                                    .getColumnIndex("addtime")));
                    // 任务ID
                    noticeInfo.setTaskid(cursor.getString(cursor
                            .getColumnIndex("taskid")));
                    // 跳转标题
                    noticeInfo.setAction(cursor.getString(cursor
                            .getColumnIndex("action")));
                    // 信息是否是读过的，默认为0，表示未读，1表示已读
                    noticeInfo.setReaded(cursor.getString(cursor
                            .getColumnIndex("readed")));
                    // 内容
                    noticeInfo.setContent(cursor.getString(cursor
                            .getColumnIndex("content")));
                    // 标题
                    noticeInfo.setTitile(cursor.getString(cursor
                            .getColumnIndex("titile")));

                    listNotice.add(noticeInfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return listNotice;
    }

    /**
     * 根据信息ID，删除一条信息
     *
     * @param itemId   信息ID
     * @param mContext 上下文
     * @return 是否删除成功
     */
    public boolean deleteNoticeInfo(String itemId, Context mContext) {
        // True only when a row was removed; an unknown itemid gives false. Because itemid is the
        // primary key, at most one row matches.
        boolean isDele = false;
        MyDBHelper myDBHelper = new MyDBHelper(mContext);
        SQLiteDatabase database = myDBHelper.getWritableDatabase();
        try {
            int result = database.delete(NOTICEINFO_TABLE_NAME, "itemid=?",
                    new String[]{itemId});
            if (result > 0) {// 表明删除数据成功
                isDele = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.close();
        }
        return isDele;
    }

    /**
     * 删除指定用户的所有信息
     *
     * @param userId   用户ID
     * @param mContext 上下文
     * @return 是否删除成功
     */
    public boolean deleteAllNoticeInfos(String userId, Context mContext) {
        // Removes every notice whose patientid equals userId; returns false when that user had
        // none or the delete failed.
        boolean isDele = false;
        MyDBHelper myDBHelper = new MyDBHelper(mContext);
        SQLiteDatabase database = myDBHelper.getWritableDatabase();
        try {
            int result = database.delete(NOTICEINFO_TABLE_NAME, "patientid=?",
                    new String[]{userId});
            if (result > 0) {// 表明删除数据成功
                isDele = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.close();
        }
        return isDele;
    }


} // end class
