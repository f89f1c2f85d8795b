/*
 * Turns every row of a cursor into an entity through the pattern's setupFromCursor, then closes
 * the cursor.
 */
package net.garnetor.garnetor_android.misc.util.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CursorParser<T extends DBEntity<T>> {

  /**
   * The caller's cursor is consumed and closed here. An empty cursor gives an empty list, because
   * isAfterLast is already true after moveToFirst.
   */
  public List<T> parse(Cursor cursor, T pattern) {
    List<T> entities = new ArrayList<>();

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      entities.add(pattern.setupFromCursor(cursor));
      cursor.moveToNext();
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return entities;
  }

}
