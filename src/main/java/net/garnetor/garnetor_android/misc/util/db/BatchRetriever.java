/*
 * Adds cursor columns and a pattern entity to BatchExecutor, and chooses between one direct
 * retrieval and batched retrieval based on input size.
 */
package net.garnetor.garnetor_android.misc.util.db;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;

public abstract class BatchRetriever<T extends DBEntity<T>> extends BatchExecutor<T> {

  public String[] cursorColumns;

  /**
   * Entity whose setupFromCursor turns each cursor row into a result. It may be null, and a
   * subclass may reject that.
   */
  public @Nullable T pattern;

  public BatchRetriever(
    String idColumn, String[] cursorColumns, @Nullable T pattern, Context context) {
    super(idColumn, context);
    this.cursorColumns = cursorColumns;
    this.pattern = pattern;
  }

  protected abstract List<T> retrieveInternal(Collection<?> input);

  /**
   * Up to 500 ids go straight to retrieveInternal. Larger inputs are split by executeOnBatches,
   * whose chunks also hold at most 500.
   */
  public List<T> retrieveWithIds(Collection<?> input) {
    if (input.size() <= 500) {
      return retrieveInternal(input);
    }

    return executeOnBatches(input, this::retrieveInternal);
  }
}
