/*
 * Builds a component and its items from server JSON, rebuilds the component alone from a database
 * row, and turns it back into column values for the proto_component table. A component read from
 * JSON has no tblId, a seq of 0 and no dates; only the Cursor constructor fills them. Items keep
 * the order of the JSON array.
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * A proto component (a named, typed template) with its proto items.
 */
public class ProtoComponent {
	/**
	 * Created once when the class loads, and returned by getDbTableInfo.
	 */
	private static final TableDefinition sTableDefinition = createTableDefinition();

	public long tblId;
	public String title;
	/**
	 * Stored as given; lookups lowercase the type they search for.
	 */
	public String type;
	public int seq;
	public Date date_inserted;
	public Date date_updated;
	/**
	 * Starts empty, so it is never null, even when the JSON has no items array.
	 */
	public ArrayList<ProtoItem> protoItems = new ArrayList<ProtoItem>();

	public ProtoComponent(JSONObject json) {
		title = Utils.getJsonStringVal(json, "title");
		type = Utils.getJsonStringVal(json, "type");

		JSONArray jItems = Utils.getJsonArrayVal(json, "items");
		if (jItems != null) {
			for (int i = 0; i < jItems.length(); i++) {
				// entries that are not objects are skipped
				JSONObject jItem = Utils.getJsonObjectVal(jItems, i);
				if (jItem != null) {
					addProtoItem(new ProtoItem(jItem));
				}
			}
		}
	}

	/**
	 * Reads the component only; its items are added by the caller.
	 */
	public ProtoComponent(Cursor cursor) {
		// The cursor must already be positioned on the row to read.
		tblId = Utils.getLongFromCursor(cursor, "_id");
		title = Utils.getStringFromCursor(cursor, "title");
		type = Utils.getStringFromCursor(cursor, "type");
		seq = Utils.getIntFromCursor(cursor, "seq");
		date_inserted = Utils.getDateFromCursor(cursor, "date_inserted");
		date_updated = Utils.getDateFromCursor(cursor, "date_updated");
	}

	public void addProtoItem(ProtoItem protoItem) {
		protoItems.add(protoItem);
	}

	/**
	 * Both title and type must be non-empty; the items are not checked.
	 */
	public boolean isValid() {
		return !Utils.isEmpty(title) && !Utils.isEmpty(type);
	}

	/**
	 * tblId and the items are left out, and appId comes from the caller; the dates are converted
	 * by ABDBUtils.getSqlDate, including when they are null.
	 */
	public ContentValues getAsContentValues(int appId) {
		ContentValues values = new ContentValues();
		values.put("appId", appId);
		values.put("title", title);
		values.put("type", type);
		values.put("seq", seq);
		values.put("date_inserted", ABDBUtils.getSqlDate(date_inserted));
		values.put("date_updated", ABDBUtils.getSqlDate(date_updated));
		return values;
	}

	public static TableDefinition getDbTableInfo() {
		return sTableDefinition;
	}

	private static TableDefinition createTableDefinition() {
		TableDefinition table = new TableDefinition("proto_component");
		table.columns.add(new ColumnDefinition("appId", ColumnType.INTEGER, true));
		table.columns.add(new ColumnDefinition("title", ColumnType.TEXT, true));
		table.columns.add(new ColumnDefinition("type", ColumnType.TEXT, true));
		// seq defaults to 0 in the table, the same value a component built from JSON carries.
		table.columns.add(new ColumnDefinition("seq", ColumnType.INTEGER, true).setDefault(0));
		table.columns.add(new ColumnDefinition("date_inserted", ColumnType.DATE, false));
		table.columns.add(new ColumnDefinition("date_updated", ColumnType.DATE, false));
		// components are looked up by app, title and type
		table.indexes.add(new IndexDefinition(new String[] {"appId", "title", "type"}));
		return table;
	}
}
