/*
 * Maps one stored item row to and from an object. The JSON constructor keeps the object's text for
 * a new item, and the Cursor constructor reads a proto_item row back. getAsContentValues builds
 * the values for an insert or update. The table definition is built once when the class loads and
 * is shared through getDbTableInfo, so every caller gets the same instance. The component id and
 * the sequence number that get written come from the caller's arguments, not from the fields.
 */
package com.bralavik.core.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.db.ColumnDefinition;
import com.bralavik.core.db.ColumnDefinition.ColumnType;
import com.bralavik.core.db.FKDefinition;
import com.bralavik.core.db.IndexDefinition;
import com.bralavik.core.db.TableDefinition;
import com.bralavik.core.utils.Utils;

import org.json.JSONObject;

import java.util.Date;

/**
 * One item of a proto component, kept as its JSON text.
 */
public class ProtoItem {
	/**
	 * Built during class initialisation, before any constructor runs; because the one object is
	 * shared, a change made to it by any caller of getDbTableInfo is seen by all the others.
	 */
	private static final TableDefinition sTableDefinition = createTableDefinition();

	public long tblId;
	public int protoComponentId;
	public int seq;
	public String json;
	public Date date_inserted;
	public Date date_updated;

	public ProtoItem(JSONObject jsonObject) {
		// Only the text is kept; tblId, protoComponentId, seq and both dates stay at 0 or null
		// until something sets them.
		json = jsonObject.toString();
	}

	public ProtoItem(Cursor cursor) {
		tblId = Utils.getLongFromCursor(cursor, "_id");
		protoComponentId = Utils.getIntFromCursor(cursor, "protoComponentId");
		seq = Utils.getIntFromCursor(cursor, "seq");
		json = Utils.getStringFromCursor(cursor, "json");
		date_inserted = Utils.getDateFromCursor(cursor, "date_inserted");
		date_updated = Utils.getDateFromCursor(cursor, "date_updated");
	}

	/**
	 * The owning component's row id and the item's position come from the caller.
	 */
	public ContentValues getAsContentValues(int appId, int protoComponentId, int seq) {
		ContentValues values = new ContentValues();
		values.put("appId", appId);
		values.put("protoComponentId", protoComponentId);
		values.put("seq", seq);
		// The protoComponentId and seq fields are not used here; the arguments decide what is
		// written, and tblId is never put, so the row id is left to the database.
		values.put("json", json);
		values.put("date_inserted", ABDBUtils.getSqlDate(date_inserted));
		values.put("date_updated", ABDBUtils.getSqlDate(date_updated));
		return values;
	}

	public static TableDefinition getDbTableInfo() {
		return sTableDefinition;
	}

	private static TableDefinition createTableDefinition() {
		TableDefinition table = new TableDefinition("proto_item");
		table.columns.add(new ColumnDefinition("appId", ColumnType.INTEGER, true));
		table.columns.add(new ColumnDefinition("protoComponentId", ColumnType.INTEGER, true));
		table.columns.add(new ColumnDefinition("seq", ColumnType.INTEGER, true).setDefault(0));
		table.columns.add(new ColumnDefinition("json", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("date_inserted", ColumnType.DATE, false));
		table.columns.add(new ColumnDefinition("date_updated", ColumnType.DATE, false));
		table.foreignKeys.add(new FKDefinition("protoComponentId", "proto_component", "_id"));
		// items are read per component
		table.indexes.add(new IndexDefinition(new String[] {"protoComponentId"}));
		return table;
	}
}
