/*
 * Holds the three names of a foreign key and renders them as a table constraint clause.
 */
package com.bralavik.core.db;

/**
 * Describes a foreign key of a table. TableDefinition emits it inside CREATE TABLE only, so it is
 * never added by an upgrade.
 */
public class FKDefinition extends DBObject {
	private String mColumn;
	private String mRefTable;
	private String mRefColumn;

	public FKDefinition(String column, String refTable, String refColumn) {
		mColumn = column;
		mRefTable = refTable;
		mRefColumn = refColumn;
	}

	/**
	 * For example, column a referencing T(_id) gives: FOREIGN KEY(a) REFERENCES T(_id)
	 */
	public String getSqlDefinition() {
		// The names are inserted as given, without quoting, so they must be valid SQL identifiers.
		return "FOREIGN KEY(" + mColumn + ") REFERENCES " + mRefTable + "(" + mRefColumn + ")";
	}
}
