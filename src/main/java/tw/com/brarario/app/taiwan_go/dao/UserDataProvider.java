/*
 * Keeps the user's local data in one SQLite database with three tables: backpack entries keyed by
 * reference type and reference id, search keywords, and check-ins keyed by a reference id.
 * getInstance creates the shared provider and helper once, and it reopens a writable database on
 * every call. All instance methods run against that static handle, so getInstance must come before
 * any of them. Query methods turn cursors into lists through private populate helpers, which close
 * the cursor they are given.
 */
package tw.com.brarario.app.taiwan_go.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import tw.com.brarario.app.taiwan_go.model.Backpack;
import tw.com.brarario.app.taiwan_go.model.CheckIn;
import tw.com.brarario.app.taiwan_go.model.SearchHistory;

public class UserDataProvider {
    public static final String TAG = "UserDataProvider";
    // Database fields
    public static final String DATABASE_NAME = "userdata.db";
    /**
     * Passed to SQLiteOpenHelper. Raising it makes onUpgrade drop and recreate all three tables,
     * which discards every stored row.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_BACKPACK = "backpack";
    public static final String TABLE_SEARCH_HISTORY = "search_history";
    public static final String TABLE_CHECK_IN = "check_in";
    /**
     * Newest row first by _id; only fetchBackpack uses it.
     */
    public static final String DEFAULT_SORT_ORDER = "_id DESC";

    // Local fields
    private static SQLiteDatabase mDb;
    private static UserDataProvider mProvider = null;
    private static DatabaseHelper mDbHelper;

    // Database creation sql statements
    public static final String CREATE_BACKPACK_TABLE = "create table " +
            TABLE_BACKPACK + "(_id INTEGER PRIMARY KEY,refType INTEGER,refId TEXT);";
    public static final String CREATE_SEARCH_HISTORY_TABLE = "create table " +
            TABLE_SEARCH_HISTORY + "(_id INTEGER PRIMARY KEY,keyword TEXT);";
    public static final String CREATE_CHECK_IN_TABLE = "create table " +
            TABLE_CHECK_IN + "(_id INTEGER PRIMARY KEY,ref_id INTEGER);";

    /**
     * Each call replaces the static mDb with the helper's writable database, so every caller
     * shares the handle from the latest call. Opening can throw SQLException.
     */
    public static UserDataProvider getInstance(Context ctx) throws SQLException {
        if (mProvider == null) mProvider = new UserDataProvider();
        if (mDbHelper == null) mDbHelper = new DatabaseHelper(ctx);
        mDb = mDbHelper.getWritableDatabase();
        return mProvider;
    }

    /**
     * Acts only when the database is open. It closes the database and the helper and drops the
     * provider, but it keeps mDbHelper, so the next getInstance builds a new provider and reopens
     * through that helper.
     */
    public synchronized void close() {
        if (mDb != null && mDb.isOpen()) {
            mDb.close();
            mDbHelper.close();
            mProvider = null;
        }
    }

    /**
     * Both values are bound as strings. The result is true as soon as one matching row exists, so
     * duplicate rows still give a single true.
     */
    public boolean isBackpackExists(int refType, String refId) {
        Cursor cursor = null;
        boolean isBookedmark = false;
        try {
            String whereStatement = new String("refType= ? AND refId= ?");
            cursor = mDb.query(
                    TABLE_BACKPACK,
                    Backpack.COLUMNS,
                    whereStatement,
                    new String[] { String.valueOf(refType), String.valueOf(refId) },
                    null,
                    null,
                    null
            );
            if (cursor != null && cursor.moveToNext()) {
                isBookedmark = true;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return isBookedmark;
    }

    /**
     * Returns the new row id; insertOrThrow throws SQLException instead of returning -1. The table
     * has no uniqueness rule on refType and refId, so the same pair can be stored twice.
     * isBackpackExists tells whether a pair is already present.
     */
    public long addBackpack(int refType, String refId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("refType", refType);
        initialValues.put("refId", refId);
        return mDb.insertOrThrow(TABLE_BACKPACK, null, initialValues);
    }

    /**
     * Reads every backpack row, newest first, and filters by type in Java. Example: rows _id 3
     * ('a', type 1), _id 2 ('b', type 2), _id 1 ('c', type 1) with type 1 give ['a', 'c'].
     */
    public List<String> fetchBackpacksByType(int type) {
        Cursor cursor = fetchBackpack(null, null);
        return populateBackpacks(cursor, type);
    }

    /**
     * Returns an open cursor that the caller must close. Null arguments select all rows.
     */
    public Cursor fetchBackpack(String whereStatement,
            String[] whereArgs) {
       return mDb.query(
               TABLE_BACKPACK,
               Backpack.COLUMNS,
               whereStatement,
               whereArgs,
               null,
               null,
               DEFAULT_SORT_ORDER
       );
    }

    /**
     * Returns true when at least one row matched; refId is an int here and is bound as its decimal
     * string.
     */
    public boolean updateBackpack(int refType, int refId) {
        ContentValues args = new ContentValues();
        args.put("refType", refType);
        args.put("refId", refId);
        return mDb.update(TABLE_BACKPACK, args, "refType= ? AND refId= ?",
                new String[] { String.valueOf(refType), String.valueOf(refId) }) > 0;
    }

    /**
     * Deletes every row with this pair and reports whether any row went.
     */
    public boolean removeBackpack(int refType, String refId) {
        String whereStatement = new String("refType= ? AND refId= ?");
        return mDb.delete(TABLE_BACKPACK, whereStatement,
                new String[] { String.valueOf(refType), String.valueOf(refId) }) > 0;
    }

    /**
     * Stores the keyword without checking for an existing copy; isHistoryExist checks for one.
     */
    public long addSearchHistory(String keyword) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("keyword", keyword);
        return mDb.insertOrThrow(TABLE_SEARCH_HISTORY, null, initialValues);
    }
    /**
     * Finds the row by the id written into the where clause, rewrites both columns, and reports
     * whether a row changed.
     */
    public boolean updateSearchHistory(SearchHistory keyword) {
        ContentValues args = new ContentValues();
        args.put("_id", keyword.getId());
        args.put("keyword", keyword.getKeyword());
        String whereStatement = new String("_id" + 
                "= '" + keyword.getId() + "'");
        return mDb.update(TABLE_SEARCH_HISTORY, args, whereStatement, null) > 0;
    }    
    public boolean removeSearchHistory(SearchHistory keyword) {
        String whereStatement = new String("_id" + 
                "= '" + keyword.getId() + "'");
        return mDb.delete(TABLE_SEARCH_HISTORY, whereStatement, null) > 0;
    } 
    /**
     * True only if the table held at least one row.
     */
    public boolean removeAllSearchHistorys() {
        return mDb.delete(TABLE_SEARCH_HISTORY, null, null) > 0;
    }
    /**
     * SQLite compares TEXT with = case-sensitively by default, so 'Taipei' and 'taipei' count as
     * different keywords. The whole matching list is built only to test whether it is empty.
     */
    public boolean isHistoryExist(String keyword) {
        List<SearchHistory> keywords = populateSearchHistorys(mDb.query(
                TABLE_SEARCH_HISTORY,
                SearchHistory.COLUMNS,
                "keyword= ?",
                new String[] { String.valueOf(keyword) },
                null,
                null,
                null
        ));     
        return keywords.size() > 0;
    }
    /**
     * No sort order is requested, so rows come back in whatever order SQLite returns them.
     */
    public List<SearchHistory> fetchSearchHistorys() {
        return populateSearchHistorys(mDb.query(
                TABLE_SEARCH_HISTORY,
                SearchHistory.COLUMNS,
                null,
                null,
                null,
                null,
                null
        ));
    } 
    /**
     * Like the other inserts, it throws on failure and allows duplicate ref_id rows.
     */
    public long addCheckIn(int refId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("ref_id", refId);
        return mDb.insertOrThrow(TABLE_CHECK_IN, null, initialValues);
    }
    public boolean updateCheckIn(CheckIn checkin) {
        ContentValues args = new ContentValues();
        args.put("_id", checkin.getId());
        args.put("ref_id", checkin.getRefId());
        String whereStatement = new String("_id" + 
                "= '" + checkin.getId() + "'");
        return mDb.update(TABLE_CHECK_IN, args, whereStatement, null) > 0;
    }
    /**
     * Removes every check-in with this ref_id, not a single row.
     */
    public boolean removeCheckIn(int refId) {
        String whereStatement = new String("ref_id" + 
                "= '" + refId + "'");
        return mDb.delete(TABLE_CHECK_IN, whereStatement, null) > 0;
    }
    public boolean removeAllCheckIns() {
        return mDb.delete(TABLE_CHECK_IN, null, null) > 0;
    }
    /**
     * True if any check-in row has this ref_id.
     */
    public boolean isCheckInExist(int refId) {
        List<CheckIn> checkins = populateCheckIn(mDb.query(
                TABLE_CHECK_IN,
                CheckIn.COLUMNS,
                "ref_id" + "= '" + refId + "'",
                null,
                null,
                null,
                null
        ));     
        return checkins.size() > 0;
    }
    public List<CheckIn> fetchAllCheckIns() {
        return populateCheckIn(mDb.query(
                TABLE_CHECK_IN,
                CheckIn.COLUMNS,
                null,
                null,
                null,
                null,
                null
        ));
    }
    // Assemble result cursor into a list of objects
    private List<String> populateBackpacks(Cursor cursor, int type) {
        List<String> backpacks = new ArrayList<String>();
        try {
            if(cursor != null) {
                // The cursor is placed on the first row, and the loop then advances exactly
                // getCount times, reading one row per pass.
                cursor.moveToFirst();
                int count = cursor.getCount();
                if(count > 0) {
                    for(int offset = 0; offset < count; offset++) {
                        int dbType = cursor.getInt(
                                cursor.getColumnIndexOrThrow("refType")
                        );
                        String refId = cursor.getString(
                                cursor.getColumnIndexOrThrow("refId")
                        );
                        // Rows of other types are read but skipped, so the list can be shorter
                        // than count.
                        if (dbType == type)
                            backpacks.add(refId);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed here whatever happens, so callers must not reuse it.
            cursor.close();
        }
        return backpacks;
    }
    /**
     * Maps every row to a SearchHistory with its _id and keyword, in cursor order. Errors are
     * printed and a partial list is returned.
     */
    private List<SearchHistory> populateSearchHistorys(Cursor cursor) {
        List<SearchHistory> keywords = new ArrayList<SearchHistory>();
        try {
            if(cursor != null) {
                cursor.moveToFirst();
                int count = cursor.getCount();
                if(count > 0) {
                    for(int offset = 0; offset < count; offset++) {
                        SearchHistory history = new SearchHistory();
                        history.setId(
                                cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                        );
                        history.setKeyword(
                                cursor.getString(cursor.getColumnIndexOrThrow("keyword"))
                        );
                        keywords.add(history);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return keywords;
    }
    /**
     * Maps every row to a CheckIn in cursor order. Errors are printed and a partial list is
     * returned.
     */
    private List<CheckIn> populateCheckIn(Cursor cursor) {
        List<CheckIn> checkins = new ArrayList<CheckIn>();
        try {
            if(cursor != null) {
                cursor.moveToFirst();
                int count = cursor.getCount();
                if(count > 0) {
                    for(int offset = 0; offset < count; offset++) {
                        CheckIn checkin = new CheckIn();
                        checkin.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        // ref_id is an INTEGER column but is read as text, so CheckIn receives the
                        // number's decimal string; for example, 42 becomes "42".
                        checkin.setRefId(cursor.getString(cursor.
                                getColumnIndexOrThrow("ref_id")));
                        checkins.add(checkin);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return checkins;
    }
    /**
     * Opens userdata.db at DATABASE_VERSION and creates the three tables the first time the
     * database is opened.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_BACKPACK_TABLE);
            db.execSQL(CREATE_SEARCH_HISTORY_TABLE);
            db.execSQL(CREATE_CHECK_IN_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops all three tables and rebuilds them empty through onCreate;
            // no rows are migrated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BACKPACK);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECK_IN);
            onCreate(db);
        }
    }
}
