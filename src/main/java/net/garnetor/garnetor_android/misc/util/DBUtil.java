/*
 * Helpers for SQL IN clauses: one builds the "(?,?,?)" placeholder list and the other builds the
 * string arguments that match it, as BatchRetrieverMediaStore uses them together. A third keeps
 * only the SparseArray entries whose keys appear in an id list.
 */
package net.garnetor.garnetor_android.misc.util;

import android.util.SparseArray;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DBUtil {

  /**
   * Emits one "?" per element, with a comma after each except the last. For example, three ids
   * give "(?,?,?)" and an empty collection gives "()".
   */
  public static String questionMarksWithBrackets(Collection args) {
    StringBuilder builder = new StringBuilder();
    builder.append("(");
    int i = 0;
    for (Object id : args) {
      builder.append("?");
      if (i < args.size() - 1) {
        builder.append(",");
      }

      i++;
    }
    builder.append(")");

    return builder.toString();
  }

  /**
   * Uses each element's toString() in iteration order, so the positions line up with the
   * placeholders that questionMarksWithBrackets builds for the same collection.
   */
  public static String[] inQueryArguments(Collection args) {
    String[] arguments = new String[args.size()];
    Iterator ids = args.iterator();

    int i = 0;
    while (ids.hasNext()) {
      arguments[i] = ids.next().toString();
      i++;
    }

    return arguments;
  }

  /**
   * The id list is copied into a HashSet so each key lookup is constant time. Matching keys keep
   * their string values, and duplicate ids in the list have no extra effect.
   */
  public static SparseArray<String> filterItemsWithImageIds(SparseArray<String> items, List<Integer> idsToRetain) {
    Set<Integer> imageIds = new HashSet<>(idsToRetain);

    SparseArray<String> retained = new SparseArray<>();
    for (int i = 0; i < items.size(); i++) {
      int id = items.keyAt(i);
      if (imageIds.contains(id))   {
        retained.put(id, items.get(id));
      }
    }

    return retained;
  }
}
