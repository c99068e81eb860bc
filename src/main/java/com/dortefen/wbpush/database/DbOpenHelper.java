/*
 * Creates and migrates the push library's SQLite schema, currently at version 5. A fresh install
 * gets all six tables from onCreate. An older database is brought forward by onUpgrade, which runs
 * the private create and recreate helpers in version order. A newer database is wiped and rebuilt
 * by onDowngrade. Each recreate step drops the table first, so the rows in that table are lost.
 */
package com.dortefen.wbpush.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortefen.wbpush.PushLog;

public class DbOpenHelper extends SQLiteOpenHelper {

    //初始化
    public DbOpenHelper(Context context, String name) {
        // Schema version 5, with a null factory so the default cursors are used. If the stored
        // version is lower, onUpgrade runs; if it is higher, onDowngrade runs.
        super(context, name, null, 5);
    }

    //当数据库首次被创建时执行该方法，一般将创建表等初始化操作放在该方法中执行。
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One try covers every statement, so a failed CREATE skips the tables after it. The error
        // is only logged.
        try {
            //创建token参数表
            db.execSQL("CREATE TABLE TokenParameter (id integer primary key autoincrement,appid varchar(128),version integer(64),devid varchar(128),tokens varchar(4000),brand varchar(64),imei varchar(64),mac varchar(64),appver varchar(64),devtmodel varchar(64),osver varchar(64),pn varchar(64))");
            //创建存活上报参数表
            db.execSQL("CREATE TABLE AliveReportParameter (id integer primary key autoincrement,appid varchar(128),version integer(64),devid varchar(128),userid varchar(128),time integer(64))");
            //创建消息回执接口未回传消息表
            db.execSQL("CREATE TABLE UnCallBackMessage (id integer primary key autoincrement,userid varchar(128),messageid varchar(128),messagecontent varchar(4000),messagetype integer(64),messageoinfos varchar(256),passthrough varchar(64),messagetitle varchar(128),messagedesc varchar(256),messagecontenttype integer(64))");
            //创建设备响应信息表
            db.execSQL("CREATE TABLE DeviceResponseInfo (id integer primary key autoincrement,devid varchar(128),msgCode integer(128),msgdesc varchar(256),accessinfo varchar(512),binduser varchar(64))");
            //创建历史消息表
            db.execSQL("CREATE TABLE HistoryMessage (id integer primary key autoincrement,msgid varchar(128),customer varchar(256),passthrough varchar(64),receivertime integer(64))");
            //创建未上报消息表
            db.execSQL("CREATE TABLE UnReportMessage (id integer primary key autoincrement," +
                    "msgid varchar(128)," +
                    "data STRING NOT NULL)");

            PushLog.i("DBOpenHelper", "execSQL success:");
        } catch (Exception e) {
            PushLog.e("DBOpenHelper", "execSQL error:" + e.toString());
        }
    }

    //当打开数据库时传入的版本号高于当前的版本号时会调用该方法。
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PushLog.i("DBOpenHelper", "onUpgrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        // An exception is logged and the call returns normally, so the later steps of that branch
        // are skipped.
        try {
            // Each case runs the steps from oldVersion up to newVersion in order. For example, 2→5
            // runs recreateV3Tables, which builds TokenParameter with mi and gt, then
            // recreateUnCallBackTable, then recreateTokenTable, which drops that TokenParameter
            // again and builds the tokens layout. AliveReportParameter and HistoryMessage are
            // never touched, so their rows survive.
            switch (oldVersion) {
                // Only version 1 lacks UnReportMessage, so only this case creates it.
                case 1:
                    if (newVersion == 2) {
                        createUnReportTable(db);
                    } else if (newVersion == 3) {
                        createUnReportTable(db);
                        recreateV3Tables(db);
                    } else if (newVersion == 4) {
                        createUnReportTable(db);
                        recreateV3Tables(db);
                        recreateUnCallBackTable(db);
                    } else if (newVersion == 5) {
                        createUnReportTable(db);
                        recreateV3Tables(db);
                        recreateUnCallBackTable(db);
                        recreateTokenTable(db);
                    }
                    break;
                case 2:
                    if (newVersion == 3) {
                        recreateV3Tables(db);
                    } else if (newVersion == 4) {
                        recreateV3Tables(db);
                        recreateUnCallBackTable(db);
                    } else if (newVersion == 5) {
                        recreateV3Tables(db);
                        recreateUnCallBackTable(db);
                        recreateTokenTable(db);
                    }
                    break;
                case 3:
                    if (newVersion == 4) {
                        recreateUnCallBackTable(db);
                    } else if (newVersion == 5) {
                        recreateUnCallBackTable(db);
                        recreateTokenTable(db);
                    }
                    break;
                case 4:
                    if (newVersion == 5) {
                        recreateTokenTable(db);
                    }
                    break;
            }
        } catch (Exception e) {
            PushLog.e("DBOpenHelper", "onUpgrade error:" + e.toString());
        }
    }

    /**
     * Drops all six tables and rebuilds the current layout, so every stored row is lost. onCreate
     * runs even if a drop failed; the CREATE for that table then fails and is logged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion,
                            int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS TokenParameter");
            db.execSQL("DROP TABLE IF EXISTS AliveReportParameter");
            db.execSQL("DROP TABLE IF EXISTS UnCallBackMessage");
            db.execSQL("DROP TABLE IF EXISTS DeviceResponseInfo");
            db.execSQL("DROP TABLE IF EXISTS HistoryMessage");
            db.execSQL("DROP TABLE IF EXISTS UnReportMessage");
        } catch (Exception e) {
            PushLog.e("DBOpenHelper", "onDowngrade error:" + e.toString());
        }
        onCreate(db);
    }

    /**
     * 创建未上报消息表
     */
    private void createUnReportTable(SQLiteDatabase db) {
        // There is no IF NOT EXISTS, so this throws if the table exists. The onUpgrade catch logs
        // it.
        db.execSQL("CREATE TABLE UnReportMessage (id integer primary key autoincrement," +
                "msgid varchar(128)," +
                "data STRING NOT NULL)");
    }

    /**
     * 重建token参数表和设备响应信息表
     */
    private void recreateV3Tables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS TokenParameter");
        db.execSQL("CREATE TABLE TokenParameter (" +
                "id integer primary key autoincrement," +
                "appid varchar(128)," +
                "version integer(64)," +
                "devid varchar(128)," +
                "mi varchar(256)," +
                "gt varchar(256)," +
                "brand varchar(64)," +
                "imei varchar(64)," +
                "mac varchar(64)," +
                "appver varchar(64)," +
                "devtmodel varchar(64)," +
                "osver varchar(64)," +
                "pn varchar(64))");

        db.execSQL("DROP TABLE IF EXISTS DeviceResponseInfo");
        db.execSQL("CREATE TABLE DeviceResponseInfo (" +
                "id integer primary key autoincrement," +
                "devid varchar(128)," +
                "msgCode integer(128)," +
                "msgdesc varchar(256)," +
                "accessinfo varchar(512)," +
                "binduser varchar(64))");
    }

    /**
     * 更新消息回执未回传表
     */
    private void recreateUnCallBackTable(SQLiteDatabase db) {
        // Same layout as onCreate. Dropping first discards any unsent callback rows.
        db.execSQL("DROP TABLE IF EXISTS UnCallBackMessage");
        db.execSQL("CREATE TABLE UnCallBackMessage (" +
                "id integer primary key autoincrement," +
                "userid varchar(128)," +
                "messageid varchar(128)," +
                "messagecontent varchar(4000)," +
                "messagetype integer(64)," +
                "messageoinfos varchar(256)," +
                "passthrough varchar(64)," +
                "messagetitle varchar(128)," +
                "messagedesc varchar(256)," +
                "messagecontenttype integer(64))");
    }

    /**
     * 更新token表
     */
    private void recreateTokenTable(SQLiteDatabase db) {
        // Drops the mi/gt layout from recreateV3Tables, or any older one, and builds the final
        // tokens layout used by onCreate.
        db.execSQL("DROP TABLE IF EXISTS TokenParameter");
        db.execSQL("CREATE TABLE TokenParameter (" +
                "id integer primary key autoincrement," +
                "appid varchar(128)," +
                "version integer(64)," +
                "devid varchar(128)," +
                "tokens varchar(4000)," +
                "brand varchar(64)," +
                "imei varchar(64)," +
                "mac varchar(64)," +
                "appver varchar(64)," +
                "devtmodel varchar(64)," +
                "osver varchar(64)," +
                "pn varchar(64))");
    }
}
