/*
 * Keeps one SQLite table per caller-given name, each holding rows of start and end positions keyed
 * by an auto-increment _id, all in one process-wide helper obtained through getInstance. The
 * query, insert, merge and delete methods first look the name up in sqlite_master and create the
 * table when it is missing, so callers never create tables themselves. Reads return raw cursors
 * whose columns are read back with getID, getStart and getEnd. mergeElement folds a new range into
 * a list of ranges through insertPair and writes the result back inside a transaction. Instance
 * methods other than insertPair and prepareBind synchronize on the shared helper.
 */
package com.zenvelor.videocache.downloadJson;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于SQLite的数据库帮助类
 */
public class ConfigDataBase extends SQLiteOpenHelper {

    /**
     * Private, so the only instance comes from getInstance; it opens the fixed database name at
     * SCHEMA_VERSION.
     */
    private ConfigDataBase(final Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    private static final String DATABASE_NAME = "cacheConfig.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * on the next open.
     */
    private static final int SCHEMA_VERSION = 2;
    /**
     * Lazily created singleton, guarded by the class lock that getInstance holds.
     */
    private static ConfigDataBase Instance = null;


    /**
     * The Context passed on the first call is the one the helper keeps; later calls return the
     * same instance whatever Context they pass.
     */
    public static synchronized ConfigDataBase getInstance(final Context context) {
        if (Instance == null) {
            Instance = new ConfigDataBase(context);
        }
        return Instance;

    }

    // 继承SQLiteOpenHelper需要实现两个接口，第一个是当数据库创建时执行：

    @Override
    public synchronized void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    //第二个是当数据库版本变化时执行

    @Override
    public synchronized void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled, adding the start column to the cacheConfig
        // table; any other version pair leaves the schema as it is.
        if (oldVersion == 1 && newVersion == 2) {
            String version1ToVersion2 = "ALTER TABLE cacheConfig ADD start integer;";
            sqLiteDatabase.execSQL(version1ToVersion2);
        }
    }

    /**
     * 查询全部记录
     *
     * @return 返回的是游标
     */
    public synchronized Cursor getAll(String where, String order, String tableName) {
        // Creating on demand means a first read of a new name returns an empty cursor instead of
        // raising an error about a missing table.
        if (!isTabelExit(tableName)) {
            createTable(tableName);
        }
        // The column order _id, start, end is what getID, getStart and getEnd read as indices 0, 1
        // and 2.
        String select = "SELECT _id, start, end" + " FROM " + quoteIdentifier(tableName);
        StringBuilder sb = new StringBuilder();
        sb.append(select);
        // where and order are appended verbatim, with no binding, so they must already be SQL
        // fragments; null leaves the clause out.
        if (where != null) {
            sb.append(" WHERE ");
            sb.append(where);
        }

        if (order != null) {
            sb.append(" ORDER BY ");
            sb.append(order);
        }
        // The caller owns the returned cursor and must close it.
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sb.toString(), null);
    }

    public synchronized Cursor getById(String id, String tableName) {
        if (!isTabelExit(tableName)) {
            createTable(tableName);
        }
        // The id is bound to the single ? argument; _ID matches the _id column because SQLite
        // column names are case-insensitive.
        String[] s = new String[]{id};
        String sql = "SELECT _id,start, end FROM " + quoteIdentifier(tableName) + " WHERE _ID=?";
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, s);
    }


    public synchronized void insert(long start, long end, String tableName) {
        if (!isTabelExit(tableName)) {
            createTable(tableName);
        }
        Log.d("ConfigDataBase", "ConfigDataBase insert begin start: " + start + " end:" + end + " table:" + tableName);
        ContentValues cv = new ContentValues();
        cv.put("start", start);
        cv.put("end", end);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(quoteIdentifier(tableName), "start", cv);
        Log.d("ConfigDataBase", "ConfigDataBase insert end start: " + start + " end:" + end + " table:" + tableName);
    }

    public synchronized void insert(List<Pair<Long, Long>> startAndEndList, String tableName) {
        if (!isTabelExit(tableName)) {
            createTable(tableName);
        }
        Log.d("ConfigDataBase", "ConfigDataBase insert pairs begin " + startAndEndList.toString() + " table:" + tableName);
        SQLiteDatabase db = getWritableDatabase();
        String sql = "INSERT INTO " + quoteIdentifier(tableName) + "  (start, end) VALUES (?, ?)";
        // One transaction for the whole list gives one commit instead of one per row; an empty
        // list commits nothing.
        db.beginTransaction();
        SQLiteStatement stmt = getWritableDatabase().compileStatement(sql);
        for (int i = 0; i < startAndEndList.size(); ++i) {
            // Values are bound as text, and the integer affinity of the start and end columns
            // stores numeric text such as "120" as the integer 120.
            stmt.bindString(1, "" + startAndEndList.get(i).first);
            stmt.bindString(2, "" + startAndEndList.get(i).second);
            stmt.execute();
            // Clearing the bindings resets the parameters so the one compiled statement can be
            // reused for the next pair.
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.d("ConfigDataBase", "ConfigDataBase insert pairs end " + startAndEndList.toString() + " table:" + tableName);
    }

    /**
     * When deleteIdList has entries, the stored rows are cleared first. Then mergeArray, with the
     * range (startPos, length) folded in by insertPair, is written back as fresh rows. insertPair
     * treats the second value of each pair as an end position.
     */
    public synchronized void mergeElement(ArrayList<String> deleteIdList, ArrayList<Pair<Long, Long>> mergeArray, String tableName, long startPos,
                                          long length) {
        if (!isTabelExit(tableName)) {
            createTable(tableName);
        }
        SQLiteDatabase db;
        String sql;
        Log.d("ConfigDataBase", "ConfigDataBase mergeElement begin table:" + tableName);
        //Delete Modifing elements
        if (deleteIdList != null && deleteIdList.size() > 0) {
            db = getWritableDatabase();
            db.beginTransaction();
            sql = "DELETE FROM " + quoteIdentifier(tableName);
            SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
            statement.execute();
            statement.clearBindings();
            db.setTransactionSuccessful();
            db.endTransaction();
            Log.d("ConfigDataBase", "ConfigDataBase mergeElement delete end table:" + tableName);
        }

        //insert Modifing elements
        db = getWritableDatabase();
        // The rewrite runs in its own transaction, separate from the delete above; with a null
        // mergeArray it commits without writing rows.
        db.beginTransaction();
        if (mergeArray != null) {
            Log.d("ConfigDataBase", "ConfigDataBase mergeElement currentList count :" + mergeArray.size() + " fileName:" + tableName + " this:" + this);

            // Example: mergeArray [(0,10),(20,30),(40,50)] with startPos 8 and length 25 gives
            // [(0,30),(40,50)], which becomes two rows.
            List<Pair<Long, Long>> resultList = insertPair(mergeArray, new Pair<>(startPos, length));
            Log.d("ConfigDataBase", "insertElement3 merge resultList count:" + resultList.size() + " fileName:" + tableName + " this:" + this);
            sql = "INSERT INTO " + quoteIdentifier(tableName) + "  (start, end) VALUES (?, ?)";
            SQLiteStatement statement = getWritableDatabase().compileStatement(sql);

            for (int i = 0; i < resultList.size(); ++i) {
                statement.bindString(1, "" + resultList.get(i).first);
                statement.bindString(2, "" + resultList.get(i).second);
                statement.execute();
                statement.clearBindings();
            }
            Log.d("ConfigDataBase", "ConfigDataBase mergeElement insert end table:" + tableName);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d("ConfigDataBase", "ConfigDataBase mergeElement end table:" + tableName);

    }

    /**
     * Merges one range into a list that is expected to be sorted by start and free of overlaps,
     * returning a new list with the same property; touching or overlapping ranges are joined.
     * Example with [(0,10),(20,30),(40,50)] and (8,25): (0,10) overlaps, so temp becomes (0,25);
     * (20,30) overlaps, so temp becomes (0,30); 40 > 30, so (0,30) is emitted and temp becomes
     * (40,50), which is appended at the end.
     */
    public List<Pair<Long, Long>> insertPair(List<Pair<Long, Long>> list, Pair<Long, Long> insertPair) {
        List<Pair<Long, Long>> resultList = new ArrayList<>();
        Pair<Long, Long> temp = insertPair;
        for (Pair<Long, Long> pair : list) {
            // The pair ends before the carried range starts, so it is kept unchanged.
            if (pair.second < temp.first) {
                resultList.add(pair);
            } else if (pair.first > temp.second) {
                resultList.add(temp);
                temp = pair;
            } else if (pair.second >= temp.first || pair.first <= temp.second) {
                // The ranges overlap or touch, so the carried range widens to cover both.
                long start = Math.min(pair.first, temp.first);
                long end = Math.max(temp.second, pair.second);
                temp = new Pair<>(start, end);
            }
        }
        // The last carried range is always appended, so even an empty list yields one element: an
        // empty list with (5,9) gives [(5,9)].
        resultList.add(temp);
        return resultList;
    }


    /**
     * The table is not created here, so it must already exist for the row to be written.
     */
    public synchronized void replace(int ID, int row, String tableName) {
        ContentValues cv = new ContentValues();
        cv.put("start", ID);
        cv.put("end", row);
        SQLiteDatabase db = getWritableDatabase();
        db.replace(quoteIdentifier(tableName), "start", cv);
    }

    public synchronized void del(String where, String tmp, String tablename) {
        if (!isTabelExit(tablename)) {
            createTable(tablename);
        }
        SQLiteDatabase db;
        Log.d("ConfigDataBase", "ConfigDataBase del table:" + tablename);
        db = getWritableDatabase();
        // With both arguments null every row is deleted; otherwise tmp is the only bound argument,
        // so where must hold exactly one ?.
        if (where == null && tmp == null) {
            db.delete(quoteIdentifier(tablename), null, null);
        } else {
            db.delete(quoteIdentifier(tablename), where, new String[]{tmp});
        }
    }

    public synchronized void delete(String where, ArrayList<String> tmpList, String tablename) {
        if (!isTabelExit(tablename)) {
            createTable(tablename);
        }
        Log.d("ConfigDataBase", "ConfigDataBase delete begin table:" + tablename);
        String sql = "DELETE FROM " + quoteIdentifier(tablename) + " WHERE _ID in " + prepareBind(tmpList);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = getWritableDatabase().compileStatement(sql);
        for (int i = 0; i < tmpList.size(); ++i) {
            stmt.bindString(i + 1, "" + tmpList.get(i));
            stmt.execute();
            stmt.clearBindings();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d("ConfigDataBase", "ConfigDataBase delete end table:" + tablename);
    }

    /**
     * Builds a parenthesized list of named parameters; for three items the result is "( :param0,
     * :param1, :param2  )".
     */
    private String prepareBind(ArrayList<String> tmpList) {
        String query = "( ";
        if (tmpList != null) {
            for (int i = 0; i < tmpList.size(); i++) {
                if (i + 1 != tmpList.size()) {
                    query += String.format(":param%d, ", i);
                } else {
                    query += String.format(":param%d ", i);
                }
            }
            query += " )";
        }
        return query;
    }


    /**
     * Drops the table itself rather than its rows; the next call through a method that checks for
     * the table recreates it empty.
     */
    public synchronized void clean(String tablename) {
        Log.d("ConfigDataBase", "ConfigDataBase clean table:" + tablename);
        SQLiteDatabase db;
        db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(tablename));
    }

    private static String quoteIdentifier(String name) {
        // Trims the name, doubles any embedded double quote and wraps the result in double quotes,
        // so my"file becomes "my""file" and is read as one identifier. isTabelExit trims the same
        // way, so lookup and creation agree on the name.
        return "\"" + name.trim().replace("\"", "\"\"") + "\"";
    }

    public synchronized void cleanAllTables() {
        if (getReadableDatabase() != null && getWritableDatabase() != null) {
            // sqlite_sequence is left out because SQLite maintains it for AUTOINCREMENT tables and
            // does not allow it to be dropped directly.
            Cursor c = getWritableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type ='table' AND name != 'sqlite_sequence'", null);
            if (c != null) {
                while (c.moveToNext()) {
                    // Each table is dropped while the cursor is still walking the query result;
                    // the cursor is closed only after the loop.
                    getWritableDatabase().execSQL("DROP TABLE " + quoteIdentifier(c.getString(0)));
                    Log.d("NYF", "delete table :" + c.getString(0));
                }
            }
            if (c != null) {
                c.close();
            }
        } else {
            Log.e("ConfigDataBase", "ConfigDataBase isTabelExit database is null");
        }
    }


    public synchronized void deleteTable(Context context) {
        // Context.deleteDatabase removes the database file, taking every table with it; the
        // singleton helper object stays in place.
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Rewrites start and end of the row whose _id equals id; no existence check or table creation
     * happens here.
     */
    public synchronized void update(String id, long start, long end, String tableName) {
        ContentValues cv = new ContentValues();
        String[] s = new String[]{id};
        cv.put("start", start);
        cv.put("end", end);
        SQLiteDatabase db = getWritableDatabase();
        db.update(quoteIdentifier(tableName), cv, "_ID=?", s);
    }


    /**
     * The cursor must already be positioned on a row from getAll or getById.
     */
    public synchronized  long getID(Cursor cursor) {
        return cursor.getInt(0);
    }

    public synchronized long getStart(Cursor cursor) {
        return cursor.getLong(1);
    }

    public synchronized long getEnd(Cursor cursor) {
        return cursor.getLong(2);
    }


    /**
     * Counts entries for the trimmed name in sqlite_master; a missing database or any error yields
     * false, which leads callers to attempt creation.
     */
    private synchronized boolean isTabelExit(String tableName) {
        Cursor cursor = null;
        boolean result = false;
        if (getReadableDatabase() == null) {
            Log.e("NYF", "ConfigDataBase isTabelExit database is null");
            return result;
        }
        try {
            String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
            cursor = getReadableDatabase().rawQuery(sql, new String[]{tableName.trim()});
            if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Log.d("", "isTabelExit error:" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private synchronized void createTable(String tableName) {
        if (getWritableDatabase() == null) {
            Log.e("NYF", "ConfigDataBase createTable database is null");
            return;
        }
        // AUTOINCREMENT keeps _id values from being reused after rows are deleted.
        String tableSql = "CREATE TABLE " + quoteIdentifier(tableName)
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, start integer, end integer);";
        // A failure, for example the table already existing, is logged and swallowed, so the
        // caller carries on to its query.
        try {

            getWritableDatabase().execSQL(tableSql);
        } catch (Exception e) {
            e.toString();
            Log.d("", "createTable error:" + e.toString());
        }
        Log.d("NYF", "ConfigDataBase onCreate table:" + tableName);
        isTabelExit(tableName);
    }
}
