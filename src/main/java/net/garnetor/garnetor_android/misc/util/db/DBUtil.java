package net.garnetor.garnetor_android.misc.util.db;

import java.util.Collection;
import java.util.Iterator;

public class DBUtil {

  /**
   * One "?" per element, comma separated in brackets; empty input gives "()".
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
   * Element order follows the iterator so it lines up with the placeholders.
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
}
