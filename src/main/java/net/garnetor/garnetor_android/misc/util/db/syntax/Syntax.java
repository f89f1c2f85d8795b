/*
 * Holds SQL keyword and punctuation strings and builds a parameterized INSERT statement from them.
 * insertInto joins the table name, a bracketed column list from SmartArray and one placeholder for
 * each column.
 */
package net.garnetor.garnetor_android.misc.util.db.syntax;

import net.garnetor.garnetor_android.misc.util.SmartArray;

public class Syntax {
	
	public static String CREATE_TABLE_IF_NOT_EXISTS = "create table if not exists",
						 PRIMARY_KEY = "PRIMARY KEY",
						 FOREIGN_KEY = "FOREIGN KEY", 
						 REFERENCES = "REFERENCES",
						 INSERT_INTO = "INSERT INTO",
						 VALUES = "values",
						 LEFT_BRACKET = "(", 
						 RIGHT_BRACKET = ")",
						 SEMICOLON = ";",
						 COMMA = ",",
						 SPACE = " ",
						 QUESTION_MARK = "?";
	
						 
	/**
	 * Joins amount question marks with commas and leaves no trailing comma. For example, 3 gives
	 * "?,?,?", while 0 or a negative amount gives an empty string.
	 */
	private static String questionMarksWithCommas(int amount) {
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i<amount; ++i) {
			sb.append(QUESTION_MARK);
			if(i < amount - 1) {
				sb.append(COMMA);
			}
		}
		
		return sb.toString();
	}
	
	public static String insertInto(String tableName, String[] columnNames) {
		StringBuilder sb = new StringBuilder();
		sb.append(INSERT_INTO).append(SPACE)
		  .append(tableName).append(SPACE)
		  .append(new SmartArray<String>(columnNames).toStringWithBracketsNonEscaped())
		  .append(SPACE).append("VALUES").append(SPACE).append(LEFT_BRACKET)
		  
		  .append(questionMarksWithCommas(columnNames != null ? columnNames.length : 0))
		  
		  .append(RIGHT_BRACKET);
		return sb.toString();
	}
	
}
