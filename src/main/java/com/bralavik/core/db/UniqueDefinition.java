package com.bralavik.core.db;

public class UniqueDefinition extends DBObject {
	public String[] uniqueColumns;
	
	public UniqueDefinition(String[] uniqueCols) {
		uniqueColumns = uniqueCols;
	}

	public String getSqlUpgrade(String tableName, int oldVersion, int newVersion) {
		String ret = null;
		
		// only constraints that are new in the new version get created
		if (isValidForDbVersion(oldVersion)==false && isValidForDbVersion(newVersion)==true) {
			ret = getSqlDefinition(tableName);
		}
		
		return ret;
	}
	
	/**
	 * Built from the table and column names, e.g. table T with {"appId","uid"} gives UNQ_T_appId_uid.
	 * Index names are global in the database, so the table name keeps two tables' names apart.
	 */
	private String getConstraintName(String tableName) {
		String name = "UNQ_" + tableName + "_";
		for (int i=0; i<uniqueColumns.length; i++) {
			if (i>0) {
				name += "_";
			}
			name += uniqueColumns[i];
		}
		return name;
	}
	
	/**
	 * Uniqueness is a separate CREATE UNIQUE INDEX statement rather than an inline table
	 * constraint, so the same SQL also serves on upgrade.
	 */
	public String getSqlDefinition(String tableName) {
		String sql = "CREATE UNIQUE INDEX " + getConstraintName(tableName) + " ON " + tableName + "(";
		for (int i=0; i<uniqueColumns.length; i++) {
			if (i>0) {
				sql += ",";
			}
			sql += uniqueColumns[i];
		}
		sql += ");";
		return sql;
	}
}
