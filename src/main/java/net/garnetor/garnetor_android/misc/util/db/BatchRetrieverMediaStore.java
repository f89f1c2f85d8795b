/*
 * Queries a ContentResolver URI for rows whose id column is in the given ids, optionally ANDed
 * with a fixed selection and sorted by an order clause. The rows are then turned into entities by
 * CursorParser using the pattern entity. BatchRetriever decides whether this runs once or once per
 * chunk.
 */
package net.garnetor.garnetor_android.misc.util.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.garnetor.garnetor_android.misc.util.DBUtil;

public class BatchRetrieverMediaStore<T extends DBEntity<T>> extends BatchRetriever<T> {

  protected Uri uri;
  private String selection = null;
  private String orderBy = null;

  public BatchRetrieverMediaStore(
      Uri contentUri,
      String idColumn,
      String[] cursorColumns,
      String selection,
      T pattern,
      Context context) {
    super(idColumn, cursorColumns, pattern, context);

    uri = contentUri;
    this.selection = selection;
  }

  public BatchRetrieverMediaStore(
      Uri contentUri,
      String idColumn,
      String[] cursorColumns,
      String selection,
      T pattern,
      String orderBy,
      Context context) {
    super(idColumn, cursorColumns, pattern, context);

    uri = contentUri;
    this.selection = selection;
    this.orderBy = orderBy;
  }

  @Override
  protected List<T> retrieveInternal(Collection<?> input) {
    // With the selection "a = 1" and the ids {5, 7}, the where clause becomes "a = 1 AND " +
    // idColumn + " IN (?,?)", with the arguments "5" and "7".
    String additionalSelection = selection != null ? selection + " AND " : "";
    // When no orderBy is set, an empty string is passed as the sort order rather than null. A set
    // orderBy gets a leading space.
    String sortOrder = orderBy != null ? " " + orderBy : "";

    Cursor cursor = context.getContentResolver().query(uri,
        cursorColumns,
        additionalSelection + idColumn + " IN " + DBUtil.questionMarksWithBrackets(input),
        DBUtil.inQueryArguments(input),
        sortOrder);

    // A null cursor gives an empty list rather than an error.
    if (cursor == null) {
      return new ArrayList<>();
    }

    // This check runs only once a cursor exists, so a null pattern together with a null cursor
    // still returns an empty list.
    if (pattern == null) {
      throw new IllegalStateException("Cannot call 'retrieve' when no pattern is given");
    }

    return new CursorParser<T>().parse(cursor, pattern);
  }

}
