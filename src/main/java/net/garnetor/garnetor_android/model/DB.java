/*
 * Lazily creates one process-wide SQLite helper for a database file named main_database at schema
 * version 1. getInstance lets only one thread at a time create it, using a one-permit semaphore.
 * onCreate runs when the file is first created and builds the single table, whose integer primary
 * key column photo_id comes from TableQueryBuilder.
 */
package net.garnetor.garnetor_android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.Semaphore;

import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.misc.util.db.TableQueryBuilder;

public class DB extends SQLiteOpenHelper {
    public static final String TAG = "DB";
 
    private Context mContext;
 
    private static volatile DB instance;
	private static Semaphore instanceSemaphore = new Semaphore(1);
 
    private DB(Context context) {
        // The null factory selects the default cursor factory. Raising the version number above 1
        // makes the framework call onUpgrade on databases that already exist.
        super(context, "main_database", null, 1);
        
        this.mContext = context;
    }

    /**
     * Double-checked creation guarded by a one-permit semaphore; the volatile field makes the
     * unguarded first check see a fully built helper.
     */
    public static DB getInstance(Context appContext) {
        // If acquire is interrupted, the permit was never taken, so nothing is released. The
        // method then returns the current instance, which may still be null.
        if (instance == null) {
	        try {
	        	instanceSemaphore.acquire();
	
	            //See if we're the first ones here
	            if (instance == null) {
	            	Util.validateContext(appContext);
	                // The instance is never replaced once set, so this context is held in mContext
	                // for as long as the process lives.
	                instance = new DB(appContext);
	            }
	            instanceSemaphore.release();
	        } catch (InterruptedException ex) {
	            Log.w(TAG, "Thread interrupted: " + ex.getMessage());
	        }
        }

        return instance;
    }
 
    @Override
    public void onCreate(final SQLiteDatabase database) {
    	createTables(database);
    }
    
    private void createTables(final SQLiteDatabase database) {
    	// This runs inside onCreate, so the table exists before any other call on a freshly
    	// created database file.
    	database.execSQL(new TableQueryBuilder().createTable("table_uploaded_photo_ids")
    						.addIntColumnPK("photo_id")
    						.saveColumnsAndBuildQuery());
	}

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	//TODO implement upgrade logic
    }
    
    @Override
    public void onOpen(SQLiteDatabase database) {
    	
    }
    
}
