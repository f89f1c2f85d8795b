/*
 * Runs a query function over a collection of ids in chunks of 500 and joins the results into one
 * list. The id column and Context passed to the constructor are kept for subclasses to use in
 * their queries.
 */
package net.garnetor.garnetor_android.misc.util.db;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class BatchExecutor<T extends DBEntity<T>> {

  private static final String TAG = BatchExecutor.class.getSimpleName();

  public String idColumn;

  public Context context;

  public BatchExecutor(String idColumn, Context context) {
    this.idColumn = idColumn;
    this.context = context;
  }

  /**
   * A chunk is flushed at every 500th element and at the last one, so 1200 ids give calls of 500,
   * 500 and 200, and empty input gives no calls. If a call throws, it is logged and adds nothing,
   * so the result can be partial. The same batch list is reused and cleared after each call, so
   * method must not keep a reference to it.
   */
  protected List<T> executeOnBatches(
    Collection<?> input, FunctionCompat<Collection<?>, List<T>> method) {

    Collection<Object> batch = new ArrayList<>();
    List<T> result = new ArrayList<>();

    Iterator<?> imageIds = input.iterator();

    for (int i = 0; i < input.size(); i++) {
      batch.add(imageIds.next());

      if ((i + 1) % 500 == 0 || i == input.size() - 1) {
        try {
          result.addAll(method.apply(batch));
        } catch (Exception e) {
          Log.w(TAG, "Exception during batchExecute: " + e.getLocalizedMessage());
        }

        batch.clear();
      }
    }

    return result;
  }
}
