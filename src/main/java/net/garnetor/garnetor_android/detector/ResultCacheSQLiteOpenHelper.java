/*
 * Keeps detection results as JSON text in one SQLite table keyed by integer image id, with a
 * single shared instance obtained through getInstance. Reads return the JSON as strings, usually
 * in a SparseArray keyed by id. For lookups of many ids, presentInCache and queryMany use an IN
 * query with one placeholder per id when the list has fewer than 100 ids. At 100 or more they read
 * the whole table through queryAll and filter it in memory with DBUtil. Writes go through update,
 * which inserts and falls back to an update when the id already exists, so each id holds at most
 * one row.
 */
package net.garnetor.garnetor_android.detector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import net.garnetor.garnetor_android.misc.util.DBUtil;

/**
 * Typical operations: 
 *  Get entire/large contiguous subset for stats-calculation
 *  Put single into cache.
 *  Delete all from cache
 *  Check presence for list of values
 */

public class ResultCacheSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * helper to other threads.
     */
    private static volatile ResultCacheSQLiteOpenHelper instance;
    private static final String TAG = "ResultCacheSQLiteOpenHelper"; 

    /**
     * Any change to this number makes onUpgrade drop and recreate the table, which clears every
     * cached result.
     */
    private static final int DATABASE_VERSION = 30;

    
    /**
     * Only the first call's context reaches the constructor; later calls return the existing
     * instance and ignore their argument. The second null check inside the lock stops two threads
     * that both saw null from creating two helpers.
     */
    public static ResultCacheSQLiteOpenHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ResultCacheSQLiteOpenHelper.class) {
                if (instance == null)
                instance = new ResultCacheSQLiteOpenHelper(context);
            }
        }
        return instance;
    }
    private ResultCacheSQLiteOpenHelper(Context context) {
        super(context, "results_cache_db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the primary key, so a second row with the same id is rejected; update relies on
        // that to choose between insert and update.
        db.execSQL("CREATE TABLE results_cache (_id INT PRIMARY KEY, json_string TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // Cached results are not migrated: every upgrade discards them and starts with an empty
        // table.
        db.execSQL("DROP TABLE results_cache;");
        onCreate(db);
    }

    
    /* returns a list contains ids that already in cache */
    public List<Integer> presentInCache(List<Integer> ids) {
        List<Integer> in_list = new ArrayList<>();
        // Below 100 ids SQLite does the filtering; from 100 up the whole table is loaded and
        // filtered in memory, so the cost then grows with the table size rather than with the
        // list.
        if (ids.size() < 100) {
	    Cursor cursor = this.getReadableDatabase().query(
	
	            "results_cache",                                    // table
	            new String[] {"_id"},                               // columns
	            "_id IN " + DBUtil.questionMarksWithBrackets(ids),  // selections
	            DBUtil.inQueryArguments(ids),                                  // selection Args
	            null,                                               // group by
	            null,                                               // having
	            null);                                              // order by
	
	    if (cursor != null) {
	        // Ids come back in the order SQLite returns them, not the order of the argument, and
	        // ids with no row are simply absent: asking for [3, 7] with only 7 stored yields [7].
	        if (cursor.moveToFirst()) {
	            while (!cursor.isAfterLast()) {
	                in_list.add(cursor.getInt(cursor.getColumnIndex("_id")));
	                cursor.moveToNext();
	            }
	        }
	        // Close the Cursor to free resources.
	        cursor.close();
	    }
        } else {

            SparseArray<String> all = DBUtil.filterItemsWithImageIds(queryAll(), ids);
            for (int i = 0; i < all.size(); i++) {
                in_list.add(all.keyAt(i));
            }
        }
        return in_list;

    }
    

    /* return a SparseArray contains {id:results).
     * only guarantee something about requested ids */
    public SparseArray<String> queryMany(List<Integer> ids) {

        if (ids.size() < 100) {
	
	        SparseArray<String> map = new SparseArray<>();
	    
	        Cursor  cursor = this.getReadableDatabase().query(
	            "results_cache",                                    // table
	            new String[] {"_id", "json_string"},                // columns
	            "_id IN " + DBUtil.questionMarksWithBrackets(ids),  // selections
	            DBUtil.inQueryArguments(ids),                                  // selection Args
	            null,                                               // group by
	            null,                                               // having
	            null);                                              // order by
	    
	        if (cursor != null) {
	            if (cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {
	                    // Each row becomes one map entry keyed by its _id; requested ids with no
	                    // row get no entry, so callers must treat a missing key as not cached.
	                    int json_column_index = cursor.getColumnIndex("json_string");
	                    int id_column_index = cursor.getColumnIndex("_id");
	                    String result =cursor.getString(json_column_index);
	                    int id_value = cursor.getInt(id_column_index);
	                    map.put(id_value, result);
	                    cursor.moveToNext();
	                }
	            }
	            // Close the Cursor to free resources.
	            cursor.close();
	        }
	
	        return map;
        } else {
            // Above the threshold the whole table is read and then filtered to the requested ids.
            return DBUtil.filterItemsWithImageIds(queryAll(), ids);
        }
    }

    /** Retrieve all item in cache */
    public SparseArray<String> queryAll() {
        // Loads every row into memory at once; presentInCache and queryMany reach this for lists
        // of 100 or more ids.
        SparseArray<String> map = new SparseArray<>();
        Cursor  cursor = this.getReadableDatabase().query(
                "results_cache",                                    // table
                new String[] {"_id", "json_string"},                // columns
                null,  // selections
                null,                                  // selection Args
                null,                                               // group by
                null,                                               // having
                null);                                              // order by

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int json_column_index = cursor.getColumnIndex("json_string");
                    int id_column_index = cursor.getColumnIndex("_id");
                    String result =cursor.getString(json_column_index);
                    int id_value = cursor.getInt(id_column_index);
                    map.put(id_value, result);
                    cursor.moveToNext();
                }
            }
            // Close the Cursor when you're done.
            cursor.close();
        }
        return map;
    }

    /* return null if not in cache. Otherwise returns Json string stored */
    public String query(int id) {
        Cursor cursor = this.getReadableDatabase().query(
                "results_cache",                     // table
                new String[] {"json_string"},             // columns
                "_id = ?",               // selections
                new String[]{String.valueOf(id)},            // selection Args
                null,                     // group by
                null,                     // having
                null);                    // order by

        String result = null;
        // Because _id is the primary key the cursor holds zero or one row; with zero, result stays
        // null, which is how callers detect a miss.
        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
            int position = cursor.getColumnIndex("json_string");

            result = cursor.getString(position);

        }
        cursor.close();
        return result;
    }
	
    /**
     * Inserts or replaces the JSON for id. For a new id the insert succeeds and nothing else runs.
     * For an existing id the insert fails, either by returning -1 or by throwing
     * SQLiteConstraintException, and the row is then updated with the same values, so the stored
     * JSON is the one passed in last.
     */
    public void update(int id, String json_string) {
        SQLiteDatabase dbInstance = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("json_string", json_string);
        boolean replaced = true;
        try {
            if(dbInstance.insert("results_cache", null, values) == -1) {
                replaced = false;
            }
	    } catch (SQLiteConstraintException e1) {
	        dbInstance.update("results_cache", values, "_id = "+ id, null);
	    }
        if (!replaced) {
            dbInstance.update("results_cache", values, "_id = "+ id, null);
        }
    }
    
    public void delete(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("results_cache", "_id = ?", new String[] { String.valueOf(id) });
    }

    public int deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // The always-true clause deletes every row and makes delete return how many were removed,
        // which wipeCache passes on to its caller.
        return db.delete("results_cache", "1 = 1", null);
    }

}
