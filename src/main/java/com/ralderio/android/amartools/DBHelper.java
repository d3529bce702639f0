/*
 * Keeps the app's local SQLite store: seven tables for social network entries, followers,
 * followings, the chat list, notifications, a block list and chat messages. All seven are created
 * together in onCreate and all are dropped and recreated on upgrade. Callers write rows through
 * the insert methods, which open the writable database themselves and log the new row id. They
 * read rows back through methods that return an open Cursor, already ordered for display. Several
 * methods take a table or column name from the caller and splice it straight into the SQL, and
 * delAllTableRecords empties every table while keeping the schema.
 */
package com.ralderio.android.amartools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "AlexRichApp.db";
    public static final String APP_TABLE_NAME = "Social_Details";
    public static final String APP_TABLE_FOLLOW = "Social_Follow";
    public static final String APP_TABLE_FOLLOWING = "Social_Following";
    public static final String APP_TABLE_CHATLIST = "Chat_List";
    public static final String APP_TABLE_NOTIF = "Notification";
    public static final String APP_TABLE_MSG = "Message_Table";
    public static final String APP_TABLE_BLOCK = "Block_list";

    public static final String COL_NETWORK_NAME = "network_name";
    public static final String COL_STATUS = "status";
    public static final String COL_USERNAME1 = "user_name1";
    public static final String COL_USERNAME2 = "user_name2";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_USER_NAME = "user_name";
    public static final String COL_EMAIL = "email";
    public static final String COL_TOKEN = "token";
    public static final String COL_CHAT_ID = "chat_id";
    /**
     * NOTI_OBJ and BLOCK_OBJ are both the column name "object", used in two different tables.
     */
    public static final String NOTI_OBJ = "object";
    public static final String NOTI_ID = "id";
    public static final String MSG_ID = "message_id";
    public static final String BLOCK_OBJ = "object";
    public static final String COL_TIME = "time";
    public static final String MSG = "message";


    /**
     * Schema version 1; raising this number makes SQLiteOpenHelper call onUpgrade, which wipes all
     * local data.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Every column is text, including time and id columns, so all ORDER BY clauses below sort as
     * strings, not numbers.
     */
    public void onCreate(SQLiteDatabase db) {
        // create tables
        db.execSQL("create table " + APP_TABLE_NAME + "(" + COL_NETWORK_NAME + " text primary key," + COL_STATUS + " text," + COL_USERNAME1 + " text," + COL_USERNAME2 + " text)");
        db.execSQL("create table " + APP_TABLE_FOLLOW + "(" + COL_USER_ID + " text primary key," + COL_USER_NAME + " text," + COL_EMAIL + " text," + COL_TOKEN + " text)");
        db.execSQL("create table " + APP_TABLE_FOLLOWING + "(" + COL_USER_ID + " text primary key," + COL_USER_NAME + " text," + COL_EMAIL + " text," + COL_TOKEN + " text)");
        db.execSQL("create table " + APP_TABLE_CHATLIST + "(" + COL_CHAT_ID + " text primary key," + COL_USER_ID + " text," + COL_USER_NAME + " text," + COL_TOKEN + " text," + COL_TIME + " text)");
        db.execSQL("create table " + APP_TABLE_NOTIF + "(" + NOTI_ID + " text primary key," + NOTI_OBJ + "  text" + ")");
        // The block table has no primary key, so inserting the same object twice stores two rows.
        db.execSQL("create table " + APP_TABLE_BLOCK + "(" + BLOCK_OBJ + "  text" + ")");
        db.execSQL("create table " + APP_TABLE_MSG + "(" + MSG_ID + " text primary key," + MSG + "  text, " + COL_TIME + "  text," + COL_CHAT_ID + "  text" + ")");
    }

    /**
     * Ignores oldVersion and newVersion: every upgrade drops all seven tables and rebuilds them
     * empty through onCreate.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Drop tables if exist
        db.execSQL("DROP TABLE IF EXISTS " + APP_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + APP_TABLE_FOLLOW);
        db.execSQL("DROP TABLE IF EXISTS " + APP_TABLE_FOLLOWING);
        db.execSQL("DROP TABLE IF EXISTS " + APP_TABLE_CHATLIST);
        db.execSQL("DROP TABLE IF EXISTS " + APP_TABLE_NOTIF);
        db.execSQL("DROP TABLE IF EXISTS " + APP_TABLE_BLOCK);
        db.execSQL("DROP TABLE IF EXISTS " + APP_TABLE_MSG);

        Log.e("sql", "table upgraded");
        // Create tables again
        onCreate(db);
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing on a duplicate message_id, so a repeat
     * shows up as "inserted:-1"; the catch only sees failures such as opening the database.
     */
    public void insertMsgList(String msg_id, String msg, String time, String chat_id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MSG_ID, msg_id);
            contentValues.put(MSG, msg);
            contentValues.put(COL_CHAT_ID, chat_id);
            contentValues.put(COL_TIME, time);
            long rowid = db.insert(APP_TABLE_MSG, null, contentValues);
            Log.e("RowMSG", "inserted:" + rowid);
        } catch (Exception e) {
            Log.e("Row", "Already exist");
        }

    }

    public void insertBlockList(String obj) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(BLOCK_OBJ, obj);
            long rowid = db.insert(APP_TABLE_BLOCK, null, contentValues);
            Log.e("RowNotif", "inserted:" + rowid);
        } catch (Exception e) {
            Log.e("Row", "Already exist");
        }
    }

    public void insertNotification(String id, String obj) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(NOTI_ID, id);
            contentValues.put(NOTI_OBJ, obj);
            long rowid = db.insert(APP_TABLE_NOTIF, null, contentValues);
            Log.e("RowNotif", "inserted:" + rowid);
        } catch (Exception e) {
            Log.e("Row", "Already exist");
        }
    }

    /**
     * Only the network name is stored, with status "d"; user_name1 and user_name2 stay NULL until
     * updateDetails sets them.
     */
    public void insertSocialNetwork(String network_name) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_NETWORK_NAME, network_name);
            contentValues.put(COL_STATUS, "d");
            long rowid = db.insert(APP_TABLE_NAME, null, contentValues);
            Log.e("Row", "inserted:" + rowid);
        } catch (Exception e) {
            Log.e("Row", "Already exist");
        }
    }

    /**
     * chat_id is the primary key, so a second insert for the same chat fails with rowid -1 and the
     * stored time is not refreshed.
     */
    public void insertChatList(String id, String chat_id, String name, String token, String time) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_CHAT_ID, chat_id);
            contentValues.put(COL_USER_ID, id);
            contentValues.put(COL_USER_NAME, name);
            contentValues.put(COL_TOKEN, token);
            contentValues.put(COL_TIME, time);
            long rowid = db.insert(APP_TABLE_CHATLIST, null, contentValues);
            Log.e("RowFollow", "inserted:" + rowid);
        } catch (Exception e) {
            Log.e("Row", "Already exist");
        }
    }

    /**
     * Follow and following rows are keyed by user_id, so the same user can appear once in each
     * table but not twice in one.
     */
    public void insertFollow(String name, String id, String email, String token) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_USER_ID, id);
            contentValues.put(COL_USER_NAME, name);
            contentValues.put(COL_EMAIL, email);
            contentValues.put(COL_TOKEN, token);
            long rowid = db.insert(APP_TABLE_FOLLOW, null, contentValues);
            Log.e("RowFollow", "inserted:" + rowid);
        } catch (Exception e) {
            Log.e("Row", "Already exist");
        }

    }

    public void insertFollowing(String name, String id, String email, String token) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_USER_ID, id);
            contentValues.put(COL_USER_NAME, name);
            contentValues.put(COL_EMAIL, email);
            contentValues.put(COL_TOKEN, token);
            long rowid = db.insert(APP_TABLE_FOLLOWING, null, contentValues);
            Log.e("RowFollowing", "inserted:" + rowid);
        } catch (Exception e) {
            Log.e("Row", "Already exist");
        }

    }

    /**
     * Ids sort as text, so ids "9" and "10" come back as "9" then "10", because '9' is greater
     * than '1'.
     */
    public Cursor getLocalNotifications() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from " + APP_TABLE_NOTIF + " ORDER BY " + NOTI_ID + " DESC ", null);
    }

    /**
     * Newest chat first, assuming time strings sort lexically in time order (for example
     * fixed-width timestamps).
     */
    public Cursor getLocalChatList() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from " + APP_TABLE_CHATLIST + "  ORDER BY " + COL_TIME + " DESC", null);
    }

    /**
     * Returns only the messages of one chat, with the chat_id passed as a bound argument.
     */
    public Cursor getLocalChatMsg(String chat_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from " +
                APP_TABLE_MSG + " where " + COL_CHAT_ID + " = ? ORDER BY " + COL_TIME + " DESC ", new String[]{"" + chat_id});
    }

    /**
     * Deletes every stored message of the given chat; the chat list row itself is kept.
     */
    public void delMsgData(String chatId) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(APP_TABLE_MSG, COL_CHAT_ID + "=?", new String[]{"" + chatId});
    }

    public Cursor getLocalBlockList() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from " + APP_TABLE_BLOCK, null);
    }

    /**
     * Prefix search on user_name: keyword "al" becomes the pattern "al%", which SQLite LIKE
     * matches case-insensitively for ASCII, so "Alex" is found. The table must have a user_name
     * column, which the follow, following and chat list tables do.
     */
    public Cursor findFav(String table, String keyword) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from " +
                table + " where " + COL_USER_NAME + " LIKE ( ? ) " + " ORDER BY " + COL_USER_NAME + " ASC ", new String[]{keyword + "%"});
    }

    /**
     * Removes all rows but keeps the table; errors such as an unknown table name are printed and
     * swallowed.
     */
    public void delAllRecords(String table_name) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from " + table_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * queryNumEntries returns a long, narrowed to int here.
     */
    public int numberRowsCount(String tableName) {
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, tableName);
        return numRows;
    }

    /**
     * Sets one caller-named column of the social network row whose network_name matches; no row
     * changes if the network was never inserted.
     */
    public void updateDetails(String network, String col, String value) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(col, value);
            db.update(APP_TABLE_NAME, contentValues, COL_NETWORK_NAME + "=?", new String[]{"" + network});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one caller-named column of a social network row and returns it as a string.
     */
    public String getColoumn(String network, String col) {
        String value = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select " + col + " from " + APP_TABLE_NAME + " where " + COL_NETWORK_NAME + " = ?", new String[]{"" + network});
        // network_name is the primary key, so the loop sees at most one row; with none, value
        // stays "".
        if (res.moveToFirst()) {
            do {
                value = res.getString(0);
            } while (res.moveToNext());
        }
        res.close();
        // Cursor.getString gives null for a SQL NULL, which this concatenation turns into the text
        // "null", as for an unset user_name1.
        return "" + value;
    }

    /**
     * Same count as numberRowsCount(APP_TABLE_NAME).
     */
    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, APP_TABLE_NAME);
        return numRows;
    }

    /**
     * Calls delAllRecords once per table, so a failure on one table is logged and the rest are
     * still cleared.
     */
    public void delAllTableRecords() {
        delAllRecords(APP_TABLE_NAME);
        delAllRecords(APP_TABLE_FOLLOW);
        delAllRecords(APP_TABLE_FOLLOWING);
        delAllRecords(APP_TABLE_CHATLIST);
        delAllRecords(APP_TABLE_NOTIF);
        delAllRecords(APP_TABLE_BLOCK);
        delAllRecords(APP_TABLE_MSG);
    }
}
