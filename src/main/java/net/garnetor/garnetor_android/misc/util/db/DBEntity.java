/*
 * Base for entities stored in SQLite. Subclasses bind their fields to a compiled insert statement
 * and build an instance from a cursor row. Static helpers insert a list in bulk within one
 * transaction and test whether a row with a given column value exists.
 */
package net.garnetor.garnetor_android.misc.util.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.List;

import net.garnetor.garnetor_android.misc.EventBus;
import net.garnetor.garnetor_android.misc.util.db.syntax.Syntax;
import net.garnetor.garnetor_android.model.DB;

public abstract class DBEntity<T> {

  public static final String TAG = DBEntity.class.getName();


  protected abstract void bind(SQLiteStatement statement);
  public abstract T setupFromCursor(Cursor cursor);


  /**
   * All rows go in one transaction. If any execute throws, setTransactionSuccessful is never
   * reached, so the whole list is rolled back and the exception propagates. The single statement
   * is reused, with its bindings cleared before each entity. Unless silent, a database-changed
   * event is sent only after a successful commit.
   */
  protected static void insert(List<? extends DBEntity> entities, String table, String[] columns, DB db, boolean silent) {
    String sql = Syntax.insertInto(table, columns);
    SQLiteDatabase database = db.getWritableDatabase();
    SQLiteStatement statement = database.compileStatement(sql);

    database.beginTransaction();
    try {
      statement.clearBindings();

      for (DBEntity entity : entities) {
        statement.clearBindings();
        entity.bind(statement);
        statement.execute();
      }

      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      statement.close();
    }

    if (!silent) {
      EventBus.sendDatabaseChanged();
    }
  }

  public static boolean exists(String column, long value, String table, DB db) {
    return exists(column, String.valueOf(value), table, db);
  }

  /**
   * Counts matching rows using a bound parameter for the value. Table and column are concatenated
   * into the SQL, so they must be known identifiers. The cursor is closed in finally, even when
   * the query throws.
   */
  public static boolean exists(String column, String value, String table, DB db) {
    Cursor c = null;
    try {
      String sql = "select count(*) from " + table + " where " + column + " = ?";

      SQLiteDatabase database = db.getWritableDatabase();

      c = database.rawQuery(sql, new String[]{ value });

      return getCountFromCursor(c) > 0;
    } finally {
      if (c != null && !c.isClosed()) c.close();
    }
  }

  /**
   * Reads the first column of the first row, such as the result of count(*). A null or empty
   * cursor counts as 0.
   */
  protected static int getCountFromCursor(Cursor cursor) {
    if (cursor == null) {
      Log.w(TAG, "Null cursor occured in exists()");
      return 0;
    }

    if (!cursor.moveToFirst()) {
      return 0;
    }

    return cursor.getInt(0);
  }

}
