/*
 * Describes one table's schema as lists of column, foreign key, unique constraint and index
 * definitions, and turns it into SQL that creates the table or moves it between schema versions.
 * getUpgradeSqls takes one of three paths. It drops and recreates the table when the recreate
 * version is crossed, creates it in full when it is new in the target version, and otherwise
 * collects upgrade statements from each member. Every table gets an autoincrement _id primary key
 * ahead of its defined columns, and the column-name array used by queries is built once and
 * cached.
 */
package com.bralavik.core.db;

import java.util.ArrayList;

public class TableDefinition extends DBObject {
	/**
	 * Sentinel for recreateOnVer meaning the table is never dropped and recreated on upgrade.
	 */
	public static final int NEVER = -1;
	
	public String name;
	public ArrayList<ColumnDefinition> columns;
	public ArrayList<FKDefinition> foreignKeys;
	public ArrayList<UniqueDefinition> uniqueConstraints;
	public ArrayList<IndexDefinition> indexes;
	private int recreateOnVer = NEVER;
	/**
	 * This is filled on the first getColumnsAsArray call and never cleared.
	 */
	private String[] mCachedColumnsAsArray;
	
	public TableDefinition(String tableName) {
		name = tableName;
		columns = new ArrayList<ColumnDefinition> ();
		foreignKeys = new ArrayList<FKDefinition>();
		uniqueConstraints = new ArrayList<UniqueDefinition>();
		indexes = new ArrayList<IndexDefinition>();
	}
	

	public ArrayList<String> getUpgradeSqls(int oldVer, int newVer) {
		ArrayList<String> ret = new ArrayList<String>();
		if (needsRecreate(oldVer, newVer)==true) {
			// The DROP is issued only when the table existed at oldVer, since SQLite rejects DROP
			// TABLE on a missing table without IF EXISTS.
			if (isValidForDbVersion(oldVer)==true) {
				// if table was valid for old version, drop it. we recreate the table 
				ret.add("DROP TABLE " + this.name);
			} 
			// then create it
			ret.addAll(this.getCreateSqls());
		}
		else {
			if (isValidForDbVersion(oldVer)==false && isValidForDbVersion(newVer)) {
				// will (re)create the table if it's a "table only valid for the new version" 
				ret.addAll(this.getCreateSqls());
			}
			else {
				// columns
				for (int i=0; i<columns.size(); i++) {
					ColumnDefinition column = columns.get(i);
					// A null result means this member has no statement for this version step, and
					// it is skipped.
					String sql = column.getSqlUpgrade(name, oldVer, newVer);
					if (sql != null) {
						ret.add(sql);
					}
				}
				
				// unique constraints
				for (int i=0; i<uniqueConstraints.size(); i++) {
					UniqueDefinition uniqueConstraint = uniqueConstraints.get(i);
					String sql = uniqueConstraint.getSqlUpgrade(name, oldVer, newVer);
					if (sql != null) {
						ret.add(sql);
					}
				}
				
				// indexes
				for (int i=0; i<indexes.size(); i++) {
					IndexDefinition index = indexes.get(i);
					String sql = index.getSqlUpgrade(name, oldVer, newVer);
					if (sql != null) {
						ret.add(sql);
					}
				}
			}
		}
		
		return ret;
	}

	public ArrayList<String> getCreateSqls() {
		ArrayList<String> ret = new ArrayList<String>();
		
		// columns
		String sql = "CREATE TABLE " + this.name;
		// _id is always added first, ahead of the columns valid for the current version.
		sql += " (" + "_id integer primary key autoincrement";
		for (int i=0; i<this.columns.size(); i++) {
			ColumnDefinition column = this.columns.get(i);
			if (column.isValidForDbVersion() == true) {
				sql += "," + column.getSqlDefinition();
			}
		}

		// foreign keys
		for (int i=0; i<this.foreignKeys.size(); i++) {
			if (this.foreignKeys.get(i).isValidForDbVersion() == true) {
				sql += ", " + this.foreignKeys.get(i).getSqlDefinition();
			}
		}
		// For table T with valid columns a and b, this yields "CREATE TABLE T (_id integer primary
		// key autoincrement,<a>,<b>);". One statement then follows for each valid unique
		// constraint and each valid index.
		sql += ");";
		ret.add(sql);

		// unique constraints
		for (int i=0; i<uniqueConstraints.size(); i++) {
			if (uniqueConstraints.get(i).isValidForDbVersion() == true) {
				ret.add(uniqueConstraints.get(i).getSqlDefinition(name));
			}
		}

		// indexes
		for (int i=0; i<indexes.size(); i++) {
			if (indexes.get(i).isValidForDbVersion() == true) {
				ret.add(indexes.get(i).getSqlDefinition(name));
			}
		}

		return ret;
	}

	public String[] getColumnsAsArray() {
		if (mCachedColumnsAsArray==null) {
			ArrayList<String> strColumns = new ArrayList<String>();
			strColumns.add("_id");
			for (int i=0; i<this.columns.size(); i++) {
				ColumnDefinition column = this.columns.get(i);
				if (column.isValidForDbVersion() == true) {
					strColumns.add(column.name);
				}
			}
			// The array is built once, so columns added after the first call are missing from it.
			this.mCachedColumnsAsArray = strColumns.toArray(new String[0]);
		}
		return mCachedColumnsAsArray;
	}
	
	public TableDefinition recreateOnVer(int ver) {
		// This only ever raises the version: calling recreateOnVer(3) and then recreateOnVer(2)
		// keeps 3.
		if (ver > recreateOnVer) {
			recreateOnVer = ver;
		}
		return this;
	}
	
	public boolean needsRecreate(int oldVer, int newVer) {
		boolean ret = false;
		if (recreateOnVer != NEVER) {
			// when oldVersion is less than RE-CREATE version
			// and 
			// newVersion is equal or greater than RE-CREATE version
			// (re)create the table
			if (oldVer < recreateOnVer && newVer >= recreateOnVer) {
				ret = true;
			}
		}
		return ret;
	}
}
