/*
 * Keeps the push library's local records in one SQLite database, one table per record type, behind
 * a single shared DbOperater. Each public method decides the table by checking the runtime class
 * of the object it is given, so callers pass a throwaway instance even when only its type matters.
 * save flattens an object into columns; the query methods rebuild objects from rows, and the
 * delete methods remove rows by key, by condition, by time or all at once. Access details in
 * DeviceResponseInfo are encrypted with AesCipher under PushLog.cipherKey on write and decrypted
 * on read. Most failures are caught and logged, so callers see null, zero or no change instead of
 * an exception.
 */
package com.dortefen.wbpush.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.crypto.AesCipher;
import com.dortefen.wbpush.json.JsonLogic;
import com.dortefen.wbpush.parameter.ParameterManager;
import com.dortefen.wbpush.parameter.bean.AliveReportParameter;
import com.dortefen.wbpush.parameter.bean.ArriveReportParameter;
import com.dortefen.wbpush.parameter.bean.DeviceResponseInfo;
import com.dortefen.wbpush.parameter.bean.HistoryMessage;
import com.dortefen.wbpush.parameter.bean.TokenParameter;
import com.dortefen.wbpush.parameter.bean.UnCallBackMessage;
import com.dortefen.wbpush.parameter.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type parameter only types the return values; every branch chooses its table by an instanceof
 * check on the argument, and an argument of any other class matches no branch.
 */
public class DbOperater<T> {
    /**
     * Shared instance built on the first non-null context; later calls get it back whatever
     * context they pass.
     */
    private static DbOperater instance;
    private DbOpenHelper dbHelper;
    private static String tokenTable = "TokenParameter";
    private static String aliveReportTable = "AliveReportParameter";
    private static String unCallBackTable = "UnCallBackMessage";
    private static String deviceResponseTable = "DeviceResponseInfo";
    private static String historyTable = "HistoryMessage";
    /**
     * Rows saved from ArriveReportParameter objects live in this table, not in one named after the
     * class.
     */
    private static String unReportTable = "UnReportMessage";

    /**
     * The file name depends on PushLog.isReleaseEnv, so release and non-release runs keep separate
     * databases and never see each other's rows.
     */
    private DbOperater(Context context) {
        if (PushLog.isReleaseEnv) {
            dbHelper = new DbOpenHelper(context, "WBPush.db");
        } else {
            dbHelper = new DbOpenHelper(context, "TEST_WBPush.db");
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot build two helpers; a null context returns
     * null and creates nothing, so callers must check the result.
     */
    public static synchronized DbOperater getInstance(Context context) {
        if (context == null) {
            PushLog.info("DBOperater", "getInstance context is null");
            return null;
        }
        if (instance == null) {
            instance = new DbOperater(context);
        }
        return instance;
    }

    /**
     * Inserts one row for the given object and never updates, so saving the same key twice leaves
     * two rows; any exception, such as a null nested field, is logged and the row is skipped.
     */
    public void save(T parameter) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (parameter instanceof TokenParameter) {
                TokenParameter tokenParameter = (TokenParameter) parameter;
                values.put("appid", tokenParameter.appid);
                values.put("version", tokenParameter.version);
                values.put("devid", tokenParameter.devid);
                //token list to String
                JSONArray jsonTokens = new JSONArray();
                for (int i = 0; i < tokenParameter.token_list.size(); i++) {
                    JSONObject jsondata = new JSONObject();
                    TokenParameter.TokenInfo tokenInfo = tokenParameter.token_list.get(i);
                    // Only vendors accepted by ParameterManager are kept, and a null token is
                    // stored as an empty string; with two entries of which one is unsupported, the
                    // stored array holds one object.
                    if (ParameterManager.isSupportedVendor(tokenInfo.type)) {
                        jsondata.put("type", tokenInfo.type);
                        jsondata.put("token", tokenInfo.token == null ? "" : tokenInfo.token);
                        jsonTokens.put(jsondata);
                    }
                }
                values.put("tokens", jsonTokens.toString());
                //device info
                values.put("brand", tokenParameter.info.brand);
                values.put("imei", tokenParameter.info.imei);
                values.put("mac", tokenParameter.info.mac);
                values.put("appver", tokenParameter.info.appver);
                values.put("devtmodel", tokenParameter.info.devtmodel);
                values.put("osver", tokenParameter.info.osver);
                values.put("pn", tokenParameter.info.pn);
                db.insert(tokenTable, null, values);
            } else if (parameter instanceof ArriveReportParameter) {
                ArriveReportParameter arriveReport = (ArriveReportParameter) parameter;
                // The whole report is kept as JSON in the data column, and msgid is stored beside
                // it only so delete can find the row; queryAll rebuilds reports from data alone.
                JSONObject object = JsonLogic.toJSONObject(arriveReport);
                String json = object == null ? "" : object.toString();
                values.put("msgid", arriveReport.msgid);
                values.put("data", json);
                PushLog.info("DBOperater", "save ArriveReportParameter:" + json);
                db.insert(unReportTable, null, values);
            } else if (parameter instanceof AliveReportParameter) {
                AliveReportParameter aliveParameter = (AliveReportParameter) parameter;
                values.put("appid", aliveParameter.appid);
                values.put("version", aliveParameter.version);
                values.put("devid", aliveParameter.devid);
                //user info
                values.put("userid", aliveParameter.userInfo != null ? aliveParameter.userInfo.getUserid() : "");
                values.put("time", aliveParameter.time);
                db.insert(aliveReportTable, null, values);
            } else if (parameter instanceof UnCallBackMessage) {
                UnCallBackMessage message = (UnCallBackMessage) parameter;
                values.put("userid", message.userid);
                values.put("messageid", message.messageid);
                values.put("messagecontent", message.messagecontent);
                // Notify is stored as 1 and every other type as 2; reading maps 1 back to Notify
                // and any other value to PassThrough.
                values.put("messagetype", message.messagetype == Push.MessageType.Notify ? 1 : 2);
                values.put("passThrough", message.passThrough);
                //notifi msg content
                values.put("messagetitle", message.messageTitle);
                values.put("messagedesc", message.messageDesc);
                values.put("messagecontenttype", message.messageContentType);

                db.insert(unCallBackTable, null, values);
            } else if (parameter instanceof DeviceResponseInfo) {
                DeviceResponseInfo info = (DeviceResponseInfo) parameter;
                values.put("devid", info.devid);
                values.put("binduser", info.binduser);
                values.put("msgCode", info.msgCode);
                values.put("msgdesc", info.msgdesc);
                // The push entries are copied into a fresh list because accessInfoListToString
                // takes an ArrayList.
                ArrayList<DeviceResponseInfo.AccessInfo> list = new ArrayList<>();
                try {
                    // With no push list the encrypted string "0" is stored; on read it decrypts to
                    // text that is not a JSON array, so parseAccessInfo returns an empty list for
                    // it.
                    if (info.push == null) {
                        values.put("accessinfo", AesCipher.encrypt(PushLog.cipherKey, "0"));
                    } else {
                        for (int i = 0; i < info.push.size(); i++) {
                            list.add(info.push.get(i));
                        }
                        String accessInfo = AesCipher.encrypt(PushLog.cipherKey, JsonLogic.accessInfoListToString(list));
                        values.put("accessinfo", accessInfo);
                    }
                    // When push is null the list is still empty here, so the log shows the
                    // serialized empty list rather than the stored "0".
                    PushLog.info("DBOperater", "save accessinfo: " + JsonLogic.accessInfoListToString(list));
                } catch (Exception e) {
                    PushLog.info("DBOperater", "save error:" + e.toString());
                }
                db.insert(deviceResponseTable, null, values);
            } else if (parameter instanceof HistoryMessage) {
                HistoryMessage message = (HistoryMessage) parameter;
                values.put("msgid", message.msgid);
                values.put("customer", message.customer);
                values.put("passthrough", message.passthrough);
                // receivertime is the column deleteBeforeTime compares against, so it must be
                // stored in the same time unit callers pass there.
                values.put("receivertime", message.receivertime);
                db.insert(historyTable, null, values);
            }
        } catch (Exception e) {
            PushLog.error("DBOperater", "DBOperater save exception: " + e.toString());
        }
    }

    /**
     * Removes every row whose key column equals key: appid for tokens and alive reports, msgid for
     * arrive reports and history, messageid for uncalled-back messages, devid for device
     * responses.
     */
    public void delete(T parameter, String key) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (parameter instanceof TokenParameter) {
                db.delete(tokenTable, "appid=?", new String[]{key});
            } else if (parameter instanceof ArriveReportParameter) {
                db.delete(unReportTable, "msgid=?", new String[]{key});
            } else if (parameter instanceof AliveReportParameter) {
                db.delete(aliveReportTable, "appid=?", new String[]{key});
            } else if (parameter instanceof UnCallBackMessage) {
                // Rows are deleted by messageid here, while queryByKey finds these messages by
                // userid, so the key passed must fit the method used.
                db.delete(unCallBackTable, "messageid=?", new String[]{key});
            } else if (parameter instanceof DeviceResponseInfo) {
                db.delete(deviceResponseTable, "devid=?", new String[]{key});
            } else if (parameter instanceof HistoryMessage) {
                db.delete(historyTable, "msgid=?", new String[]{key});
            }
        } catch (Exception e) {
            PushLog.error("DBOperater", "DBOperater: delete exception: " + e.toString());
        }
    }

    /**
     * Only arrive reports are handled; for any other type the call opens the database and does
     * nothing.
     */
    public void deleteWhere(T parameter, String whereClause, String[] whereArgs) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (parameter instanceof ArriveReportParameter) {
                db.delete(unReportTable, whereClause, whereArgs);
            }
        } catch (Exception e) {
            PushLog.error("DBOperater", "DBOperater: delete exception: " + e.toString());
        }
    }

    /**
     * The comparison is strict: a timestamp of 1000 removes a row received at 999 and keeps one
     * received at exactly 1000. Types other than HistoryMessage are ignored.
     */
    public void deleteBeforeTime(T parameter, long timestamp) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (parameter instanceof HistoryMessage) {
                db.delete(historyTable, "receivertime<?", new String[]{String.valueOf(timestamp)});
            }
        } catch (Exception e) {
            PushLog.error("DBOperater", "DBOperater: deleteBeforeTime exception: " + e.toString());
        }
    }

    /**
     * Clears one whole table chosen by type; passing no real condition makes SQLite remove every
     * row.
     */
    public void deleteAll(T parameter) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String tableName = null;
            if (parameter instanceof TokenParameter) {
                tableName = tokenTable;
            } else if (parameter instanceof ArriveReportParameter) {
                tableName = unReportTable;
            } else if (parameter instanceof AliveReportParameter) {
                tableName = aliveReportTable;
            } else if (parameter instanceof UnCallBackMessage) {
                tableName = unCallBackTable;
            } else if (parameter instanceof DeviceResponseInfo) {
                tableName = deviceResponseTable;
            } else if (parameter instanceof HistoryMessage) {
                tableName = historyTable;
            }
            db.delete(tableName, "", null);
        } catch (Exception e) {
            PushLog.error("DBOperater", "DBOperater: deleteAll exception: " + e.toString());
        }
    }

    /**
     * Returns one object rebuilt from the rows matching key, or null when nothing matches, the
     * type is not handled or the query fails.
     */
    public T queryByKey(T obj, String key) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (obj instanceof TokenParameter) {
                // All columns are given as one comma-joined string; SQLite receives the same
                // column list as it would from separate array entries.
                cursor = db.query(tokenTable, new String[]{"appid,version,devid,tokens,brand,imei,mac,appver,devtmodel,osver,pn"}, "appid=?", new String[]{key}, null, null, null);
                TokenParameter parameter = null;
                // Each matching row overwrites the previous result, so with duplicates the object
                // from the last row in cursor order is returned.
                while (cursor.moveToNext()) {
                    parameter = new TokenParameter(cursor.getString(cursor.getColumnIndex("appid")),
                            cursor.getInt(cursor.getColumnIndex("version")),
                            cursor.getString(cursor.getColumnIndex("devid")),
                            cursor.getString(cursor.getColumnIndex("tokens")),
                            cursor.getString(cursor.getColumnIndex("brand")),
                            cursor.getString(cursor.getColumnIndex("imei")),
                            cursor.getString(cursor.getColumnIndex("mac")),
                            cursor.getString(cursor.getColumnIndex("appver")),
                            cursor.getString(cursor.getColumnIndex("devtmodel")),
                            cursor.getString(cursor.getColumnIndex("osver")),
                            cursor.getString(cursor.getColumnIndex("pn")));
                }
                return (T) parameter;
            } else if (obj instanceof AliveReportParameter) {
                // Ordered by time descending, so when one appid has several rows the last one
                // read, the one with the smallest time value, is returned.
                cursor = db.query(aliveReportTable, new String[]{"appid,version,devid,userid,time"},
                        "appid=?", new String[]{key}, null, null, "time DESC");
                AliveReportParameter parameter = null;
                while (cursor.moveToNext()) {
                    parameter = new AliveReportParameter(cursor.getString(cursor.getColumnIndex("appid")),
                            cursor.getInt(cursor.getColumnIndex("version")),
                            cursor.getString(cursor.getColumnIndex("devid")),
                            new UserInfo(cursor.getString(cursor.getColumnIndex("userid")), ""),
                            cursor.getString(cursor.getColumnIndex("time")));
                }
                return (T) parameter;
            } else if (obj instanceof UnCallBackMessage) {
                // Unlike delete, this lookup matches userid, returning one message for that user,
                // the last row the cursor yields.
                cursor = db.query(unCallBackTable, new String[]{"userid,messageid,messagecontent,messagetype,passthrough,messagetitle,messagedesc,messagecontenttype"}, "userid=?", new String[]{key}, null, null, "userid");
                UnCallBackMessage unCallBackMessage = null;
                while (cursor.moveToNext()) {
                    unCallBackMessage = new UnCallBackMessage(cursor.getString(cursor.getColumnIndex("userid")),
                            cursor.getString(cursor.getColumnIndex("messageid")),
                            cursor.getString(cursor.getColumnIndex("messagecontent")),
                            cursor.getInt(cursor.getColumnIndex("messagetype")) == 1 ? Push.MessageType.Notify : Push.MessageType.PassThrough,
                            null,
                            cursor.getInt(cursor.getColumnIndex("passthrough")) == 1,
                            cursor.getString(cursor.getColumnIndex("messagetitle")),
                            cursor.getString(cursor.getColumnIndex("messagedesc")),
                            cursor.getInt(cursor.getColumnIndex("messagecontenttype")));
                }
                return (T) unCallBackMessage;
            } else if (obj instanceof DeviceResponseInfo) {
                cursor = db.query(deviceResponseTable, new String[]{"devid,msgCode,msgdesc,accessinfo,binduser"}, "devid=?", new String[]{key}, null, null, "devid");
                DeviceResponseInfo deviceResponseInfo = null;
                while (cursor.moveToNext()) {
                    ArrayList<DeviceResponseInfo.AccessInfo> accessinfos = new ArrayList<>();
                    try {
                        // Rows whose stored value cannot be read or decrypted are skipped by the
                        // continue below, so the result comes from the last row that decrypted, or
                        // null if none did.
                        String s = cursor.getString(cursor.getColumnIndex("accessinfo"));
                        String accessInfo = AesCipher.decrypt(PushLog.cipherKey, s);
                        // parseAccessInfo handles its own JSON errors, so bad plaintext gives an
                        // empty list here rather than a skipped row.
                        accessinfos = parseAccessInfo(accessInfo);
                        PushLog.info("DBOperater", "query accessinfo: " + accessInfo);
                    } catch (Exception e) {
                        PushLog.info("DBOperater", "query error:" + e.toString());
                        continue;
                    }
                    deviceResponseInfo = new DeviceResponseInfo(cursor.getInt(cursor.getColumnIndex("msgCode")),
                            cursor.getString(cursor.getColumnIndex("msgdesc")),
                            cursor.getString(cursor.getColumnIndex("devid")),
                            cursor.getInt(cursor.getColumnIndex("binduser")) == 1,
                            accessinfos);
                }
                return (T) deviceResponseInfo;
            } else if (obj instanceof HistoryMessage) {
                cursor = db.query(historyTable, new String[]{"msgid,customer,passthrough,receivertime"}, "msgid=?", new String[]{key}, null, null, "msgid");
                HistoryMessage historyMessage = null;
                while (cursor.moveToNext()) {
                    historyMessage = new HistoryMessage(cursor.getString(cursor.getColumnIndex("msgid")),
                            cursor.getString(cursor.getColumnIndex("customer")),
                            cursor.getInt(cursor.getColumnIndex("passthrough")) == 1,
                            cursor.getLong(cursor.getColumnIndex("receivertime"))
                    );
                }
                return (T) historyMessage;
            }
        } catch (Exception e) {
            // a failed query yields null
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Turns a JSON array of objects with type, accessid and accesskey into AccessInfo entries,
     * passing them to the constructor as type, accesskey, accessid.
     */
    private ArrayList<DeviceResponseInfo.AccessInfo> parseAccessInfo(String s) {
        ArrayList<DeviceResponseInfo.AccessInfo> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(s);
            // Elements are read in order and a missing field throws, so the list keeps the entries
            // parsed before the first bad one: with three elements and the second lacking
            // accesskey, only the first is returned.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String type = object.getString("type");
                String accessid = object.getString("accessid");
                String accesskey = object.getString("accesskey");
                DeviceResponseInfo.AccessInfo accessInfo = new DeviceResponseInfo.AccessInfo(type, accesskey, accessid);
                result.add(accessInfo);
            }
        } catch (Exception e) {
            PushLog.error("DBOperater", "string to accessinfo exception: " + e.toString());
        }
        return result;
    }

    /**
     * Returns every row of the type's table as a list, empty when the table is empty and null when
     * the type is not handled or the read throws; the argument only selects the table.
     */
    public List<T> queryAll(T obj) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (obj instanceof TokenParameter) {
                cursor = db.query(tokenTable, new String[]{"appid,version,devid,tokens,brand,imei,mac,appver,devtmodel,osver,pn"}, null, null, null, null, "appid");
                List resultList = new ArrayList();
                while (cursor.moveToNext()) {
                    TokenParameter parameter = new TokenParameter(cursor.getString(cursor.getColumnIndex("appid")),
                            cursor.getInt(cursor.getColumnIndex("version")),
                            cursor.getString(cursor.getColumnIndex("devid")),
                            cursor.getString(cursor.getColumnIndex("tokens")),
                            cursor.getString(cursor.getColumnIndex("brand")),
                            cursor.getString(cursor.getColumnIndex("imei")),
                            cursor.getString(cursor.getColumnIndex("mac")),
                            cursor.getString(cursor.getColumnIndex("appver")),
                            cursor.getString(cursor.getColumnIndex("devtmodel")),
                            cursor.getString(cursor.getColumnIndex("osver")),
                            cursor.getString(cursor.getColumnIndex("pn")));
                    resultList.add(parameter);
                }
                return resultList;
            } else if (obj instanceof ArriveReportParameter) {
                // Only the data column is parsed; rows whose JSON does not yield an object are
                // left out instead of appearing as null.
                cursor = db.query(unReportTable, new String[]{"msgid,data"}, null, null, null, null, "msgid");
                List resultList = new ArrayList();
                while (cursor.moveToNext()) {
                    ArriveReportParameter parameter = JsonLogic.parseObject(cursor.getString(cursor.getColumnIndex("data")),
                            ArriveReportParameter.class);
                    if (parameter != null) {
                        resultList.add(parameter);
                    }
                }
                return resultList;
            } else if (obj instanceof AliveReportParameter) {
                // Sorted newest time first, as in queryByKey, so callers can take the first
                // element as the latest report.
                cursor = db.query(aliveReportTable, new String[]{"appid,version,devid,userid,time"}, null, null, null, null, "time DESC");
                List resultList = new ArrayList();
                while (cursor.moveToNext()) {
                    AliveReportParameter parameter = null;
                    parameter = new AliveReportParameter(cursor.getString(cursor.getColumnIndex("appid")),
                            cursor.getInt(cursor.getColumnIndex("version")),
                            cursor.getString(cursor.getColumnIndex("devid")),
                            new UserInfo(cursor.getString(cursor.getColumnIndex("userid")), ""),
                            cursor.getString(cursor.getColumnIndex("time")));
                    resultList.add(parameter);
                }
                return resultList;
            } else if (obj instanceof UnCallBackMessage) {
                cursor = db.query(unCallBackTable, new String[]{"userid,messageid,messagecontent,messagetype,passthrough,messagetitle,messagedesc,messagecontenttype"}, null, null, null, null, "userid");
                List resultList = new ArrayList();
                while (cursor.moveToNext()) {
                    UnCallBackMessage unCallBackMessage = new UnCallBackMessage(cursor.getString(cursor.getColumnIndex("userid")),
                            cursor.getString(cursor.getColumnIndex("messageid")),
                            cursor.getString(cursor.getColumnIndex("messagecontent")),
                            cursor.getInt(cursor.getColumnIndex("messagetype")) == 1 ? Push.MessageType.Notify : Push.MessageType.PassThrough,
                            null,
                            cursor.getInt(cursor.getColumnIndex("passthrough")) == 1,
                            cursor.getString(cursor.getColumnIndex("messagetitle")),
                            cursor.getString(cursor.getColumnIndex("messagedesc")),
                            cursor.getInt(cursor.getColumnIndex("messagecontenttype")));
                    resultList.add(unCallBackMessage);
                }
                return resultList;
            } else if (obj instanceof DeviceResponseInfo) {
                cursor = db.query(deviceResponseTable, new String[]{"devid,msgCode,msgdesc,accessinfo,binduser"}, null, null, null, null, "devid");
                List resultList = new ArrayList();
                // Unlike queryByKey, a row that fails to decrypt is still returned, with an empty
                // access list.
                while (cursor.moveToNext()) {
                    ArrayList<DeviceResponseInfo.AccessInfo> pushList = new ArrayList<>();
                    try {
                        String s = cursor.getString(cursor.getColumnIndex("accessinfo"));
                        String accessInfo = AesCipher.decrypt(PushLog.cipherKey, s);
                        pushList = parseAccessInfo(accessInfo);
                    } catch (Exception e) {
                        PushLog.info("DBOperater", "query error:" + e.toString());
                    }
                    DeviceResponseInfo info = new DeviceResponseInfo(cursor.getInt(cursor.getColumnIndex("msgCode")),
                            cursor.getString(cursor.getColumnIndex("msgdesc")),
                            cursor.getString(cursor.getColumnIndex("devid")),
                            cursor.getInt(cursor.getColumnIndex("binduser")) == 1,
                            pushList);
                    resultList.add(info);
                }
                return resultList;
            } else if (obj instanceof HistoryMessage) {
                cursor = db.query(historyTable, new String[]{"msgid,customer,passthrough,receivertime"}, null, null, null, null, "msgid");
                List resultList = new ArrayList();
                while (cursor.moveToNext()) {
                    // The rows come back sorted by msgid, not by receivertime.
                    HistoryMessage message = null;
                    message = new HistoryMessage(cursor.getString(cursor.getColumnIndex("msgid")),
                            cursor.getString(cursor.getColumnIndex("customer")),
                            cursor.getInt(cursor.getColumnIndex("passthrough")) == 1,
                            cursor.getLong(cursor.getColumnIndex("receivertime")));
                    resultList.add(message);
                }
                return resultList;
            }
        } catch (Exception e) {
            PushLog.error("DBOperater", "getCount getAllData error:" + e.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Counts the rows of the type's table with a raw count(*) query; the table name is
     * concatenated into the SQL and comes only from the fixed fields above.
     */
    public int getCount(T obj) {
        String tablename = null;

        // The database is opened outside any try block here, so a failure to open reaches the
        // caller instead of being logged as in the other methods.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (obj instanceof TokenParameter) {
            tablename = tokenTable;
        } else if (obj instanceof ArriveReportParameter) {
            tablename = unReportTable;
        } else if (obj instanceof AliveReportParameter) {
            tablename = aliveReportTable;
        } else if (obj instanceof UnCallBackMessage) {
            tablename = unCallBackTable;
        } else if (obj instanceof DeviceResponseInfo) {
            tablename = deviceResponseTable;
        } else if (obj instanceof HistoryMessage) {
            tablename = historyTable;
        }
        // For a type that matches no branch tablename stays null and is concatenated into the SQL
        // as it is.
        PushLog.info("DBOperater", "getCount tableName: " + tablename);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select count(*) from " + tablename, null);
        } catch (Exception e) {
            PushLog.error("DBOperater", "getCount error:" + e.toString());
            // A query that throws, such as one naming a missing table, yields a count of 0.
            return 0;
        }
        int result = 0;
        try {
            // count(*) always yields exactly one row, so the first column of the first row is the
            // count; if reading it fails the result stays 0.
            cursor.moveToFirst();
            result = cursor.getInt(0);
        } catch (Exception e) {
            PushLog.error("DBOperater", "getCount moveToFirst error:" + e.toString());
        }finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return result;
    }

}
