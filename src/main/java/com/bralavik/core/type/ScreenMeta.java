/*
 * Records, per app and per screen, where the subscreens list is stored and when it expires, and
 * reads and writes this through the screen_meta table. The no-argument constructor gives an empty
 * record for the caller to fill before calling getAsContentValues. The Cursor constructor restores
 * a record from a query row. As with the screen table, writes can be narrowed to chosen columns,
 * so a caller can update one field without sending the rest.
 */
package com.bralavik.core.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.db.ColumnDefinition;
import com.bralavik.core.db.ColumnDefinition.ColumnType;
import com.bralavik.core.db.IndexDefinition;
import com.bralavik.core.db.TableDefinition;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Cache state of the subscreens of a screen, or of the app's top-level screens when uid and path
 * are null: where they are stored and when they expire.
 */
public class ScreenMeta {
	private static final TableDefinition sTableDefinition = createTableDefinition();

	public long tblId;
	public String uid;
	public String path;
	public String subscreens_path;
	public Date subscreens_expire_on;
	public Date date_inserted;
	public Date date_updated;

	/**
	 * All fields start as null or 0, so a record written straight away stores a null uid and path.
	 */
	public ScreenMeta() {
	}

	public ScreenMeta(Cursor cursor) {
		// Reads the same column names that getAsContentValues writes, plus _id; appId is written
		// but never read back into the object.
		tblId = Utils.getLongFromCursor(cursor, "_id");
		uid = Utils.getStringFromCursor(cursor, "uid");
		path = Utils.getStringFromCursor(cursor, "path");
		subscreens_path = Utils.getStringFromCursor(cursor, "subscreens_path");
		subscreens_expire_on = Utils.getDateFromCursor(cursor, "subscreens_expire_on");
		date_inserted = Utils.getDateFromCursor(cursor, "date_inserted");
		date_updated = Utils.getDateFromCursor(cursor, "date_updated");
	}

	public ContentValues getAsContentValues(int appId) {
		// A null list means no filtering, so all seven columns, appId through date_updated, are
		// put.
		return getAsContentValues(appId, null);
	}

	/**
	 * With a null columns list every stored column is put (not _id), otherwise only the named ones.
	 */
	public ContentValues getAsContentValues(int appId, ArrayList<String> columns) {
		ContentValues values = new ContentValues();
		values.put("appId", appId);
		values.put("uid", uid);
		values.put("path", path);
		values.put("subscreens_path", subscreens_path);
		values.put("subscreens_expire_on", ABDBUtils.getSqlDate(subscreens_expire_on));
		values.put("date_inserted", ABDBUtils.getSqlDate(date_inserted));
		values.put("date_updated", ABDBUtils.getSqlDate(date_updated));

		return ABDBUtils.keepColumns(values, columns);
	}

	public static TableDefinition getDbTableInfo() {
		return sTableDefinition;
	}

	private static TableDefinition createTableDefinition() {
		TableDefinition table = new TableDefinition("screen_meta");
		table.columns.add(new ColumnDefinition("appId", ColumnType.INTEGER, true));
		table.columns.add(new ColumnDefinition("uid", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("path", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("subscreens_path", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("subscreens_expire_on", ColumnType.DATE, false));
		table.columns.add(new ColumnDefinition("date_inserted", ColumnType.DATE, false));
		table.columns.add(new ColumnDefinition("date_updated", ColumnType.DATE, false));
		// meta rows are looked up by app, path and uid
		table.indexes.add(new IndexDefinition(new String[] {"appId", "path", "uid"}));
		return table;
	}
}
