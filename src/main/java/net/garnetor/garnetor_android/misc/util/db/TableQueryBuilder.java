/*
 * Builds a CREATE TABLE IF NOT EXISTS statement. createTable writes the table name and opening
 * bracket, each column adder appends the name, type and a separator, and saveColumnsAndBuildQuery
 * strips the last separator, appends any constraints and closes the statement. Each step only
 * appends text, so calls must go in that order.
 */
package net.garnetor.garnetor_android.misc.util.db;

import java.util.ArrayList;
import java.util.List;

import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.misc.util.db.constraint.Constraint;
import net.garnetor.garnetor_android.misc.util.db.syntax.Syntax;

public class TableQueryBuilder extends QueryBuilder {

  public static final String TAG = "TableQueryBuilder";

  private List<Constraint> mConstraints;

  private List<DBColumn> columns;

  public TableQueryBuilder() {
    super();
    mConstraints = new ArrayList<>();
    columns = new ArrayList<>();
  }

  public TableQueryBuilder createTable(String tableName) {
    appendWithSpace(Syntax.CREATE_TABLE_IF_NOT_EXISTS).appendWithSpace(tableName);
    append(Syntax.LEFT_BRACKET);
    return this;
  }

  /**
   * Writes the column name, its type and then COMMA and SPACE so the next column can follow. That
   * trailing separator is removed when the query is built.
   */
  private TableQueryBuilder addColumn(String type, String colName) {
    appendWithSpace(colName);
    appendWithCommaAndSpace(type);

    return this;
  }

  /**
   * Also records the column as Int in columns, beside the text appended to the query.
   */
  public TableQueryBuilder addIntColumnPK(String colName) {
    columns.add(new DBColumn(colName, DBColumn.ColumnType.Int));

    return addColumn("integer primary key", colName);
  }

  /**
   * Trims one trailing SPACE and then one trailing COMMA, both left by the last column. Any
   * constraints follow after a further separator and are separated from one another in the same
   * way. Util.buildString then adds the right bracket and semicolon.
   */
  @Override
  public String saveColumnsAndBuildQuery() {
    String sql = sb.toString();

    if (sql.endsWith(Syntax.SPACE)) {
      sql = sql.substring(0, sql.length() - 1);
    }

    if (sql.endsWith(Syntax.COMMA)) {
      sql = sql.substring(0, sql.length() - 1);
    }

    StringBuilder query = new StringBuilder();
    query.append(sql);
    if (!mConstraints.isEmpty()) {
      query.append(Syntax.COMMA).append(Syntax.SPACE);
      for (int i = 0; i < mConstraints.size(); i++) {
        query.append(mConstraints.get(i).toString());
        if (i < mConstraints.size() - 1) query.append(Syntax.COMMA).append(Syntax.SPACE);
      }
    }

    return Util.buildString(query.toString(), Syntax.RIGHT_BRACKET, Syntax.SEMICOLON);
  }

}
