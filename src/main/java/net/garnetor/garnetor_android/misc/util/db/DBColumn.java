/*
 * Pairs a column name with one of four SQL storage kinds. TableQueryBuilder records these as
 * columns are added.
 */
package net.garnetor.garnetor_android.misc.util.db;

public class DBColumn {

  public String name;

  public ColumnType type;

  public DBColumn(String name, ColumnType type) {
    this.name = name;
    this.type = type;
  }

  public enum ColumnType {
    Int,
    Text,
    Real,
    Blob
  }

}
