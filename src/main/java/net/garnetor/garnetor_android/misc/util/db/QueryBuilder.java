/*
 * Chainable wrapper around a StringBuilder that assembles SQL text. Some of its appends add a
 * trailing space, or a comma and a space.
 */
package net.garnetor.garnetor_android.misc.util.db;

import net.garnetor.garnetor_android.misc.util.db.syntax.Syntax;

public class QueryBuilder {

  public final String TAG = QueryBuilder.class.getSimpleName();

  protected StringBuilder sb;

  public QueryBuilder() {
    sb = new StringBuilder();
  }

  public QueryBuilder append(String str) {
    sb.append(str);
    return this;
  }

  public QueryBuilder appendWithSpace(String str) {
    sb.append(str).append(Syntax.SPACE);
    return this;
  }

  public QueryBuilder appendWithCommaAndSpace(String str) {
    sb.append(str).append(Syntax.COMMA).append(Syntax.SPACE);
    return this;
  }

  public String toString() {
    return sb.toString();
  }

  /**
   * In this base class it returns the text unchanged. TableQueryBuilder overrides it to trim the
   * trailing separator and close the statement.
   */
  public String saveColumnsAndBuildQuery() {
    return sb.toString();
  }
}
