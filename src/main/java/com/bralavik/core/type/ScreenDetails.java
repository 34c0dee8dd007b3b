/*
 * Holds one screen row in both directions. It is built from a server JSON row, or from a whole
 * list through parseScreensJson, or from a cursor over the screen table, and it is written back
 * through getAsContentValues. Both constructors first hand JSON to ScreenOptionsBase, so the ad
 * and button options are parsed the same way for new and cached screens. On the cursor path that
 * JSON is the stored json column, read before any field is set. path and date_inserted are never
 * taken from JSON, only from the DB or set by the caller.
 */
package com.bralavik.core.type;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.db.ColumnDefinition;
import com.bralavik.core.db.ColumnDefinition.ColumnType;
import com.bralavik.core.db.IndexDefinition;
import com.bralavik.core.db.TableDefinition;
import com.bralavik.core.utils.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * One screen (tab) of an app, as received from the server and as stored in the screen table. The
 * received row is kept in json, so the screen options come back when read from the DB.
 */
public class ScreenDetails extends ScreenOptionsBase implements Cloneable {
	private static final TableDefinition sTableDefinition = createTableDefinition();

	public long tblId;
	public int screenId;
	public String uid;
	public String path;
	public String groupuid;
	public String tab_title;
	public String iconUrl;
	public boolean hideFromAndroid;
	public Date expires_on;
	public Date date_inserted;
	/**
	 * Tab icon, set once downloaded; not stored.
	 */
	public Drawable icon;
	public String json;

	public ScreenDetails(JSONObject jsonObject) {
		super(jsonObject);
		screenId = Utils.getJsonIntVal(jsonObject, "screenId");
		uid = Utils.getJsonStringVal(jsonObject, "uid");
		groupuid = Utils.getJsonStringVal(jsonObject, "groupuid");
		tab_title = Utils.getJsonStringVal(jsonObject, "tab_title");
		iconUrl = Utils.getJsonStringVal(jsonObject, "iconUrl");
		hideFromAndroid = Utils.getJsonBooleanVal(jsonObject, "hideFromAndroid");
		// The expiry arrives as a string and is turned into a Date here; getAsContentValues turns
		// it back into a string with ABDBUtils.getSqlDate.
		expires_on = ABDBUtils.parseSqlDate(Utils.getJsonStringVal(jsonObject, "expires_on"));
		// Only the raw text is guarded against null; with a null object json stays null, and the
		// json column is later written as null.
		if (jsonObject != null) {
			json = jsonObject.toString();
		}
	}

	public ScreenDetails(Cursor cursor) {
		// the options are rebuilt from the stored row
		super(getStoredJson(cursor));
		tblId = Utils.getLongFromCursor(cursor, "_id");
		screenId = Utils.getIntFromCursor(cursor, "screenId");
		uid = Utils.getStringFromCursor(cursor, "uid");
		path = Utils.getStringFromCursor(cursor, "path");
		groupuid = Utils.getStringFromCursor(cursor, "groupuid");
		tab_title = Utils.getStringFromCursor(cursor, "tab_title");
		iconUrl = Utils.getStringFromCursor(cursor, "iconUrl");
		hideFromAndroid = Utils.getBooleanFromCursor(cursor, "hideFromAndroid");
		expires_on = Utils.getDateFromCursor(cursor, "expires_on");
		date_inserted = Utils.getDateFromCursor(cursor, "date_inserted");
		// The same column is read twice: once in getStoredJson to rebuild the options, and here to
		// keep the text so that a later write stores it again unchanged.
		json = Utils.getStringFromCursor(cursor, "json");
	}

	/**
	 * Static because it runs inside the super(...) call, before the instance exists. A missing or
	 * empty json column gives null, so a row saved without JSON still yields a screen with no ads
	 * and no custom buttons.
	 */
	private static JSONObject getStoredJson(Cursor cursor) {
		String storedJson = Utils.getStringFromCursor(cursor, "json");
		JSONObject ret = null;
		if (!Utils.isEmpty(storedJson)) {
			ret = Utils.getJsonObjectVal(storedJson);
		}
		return ret;
	}

	/**
	 * Gives one ScreenDetails per row, in the same order; an empty list gives an empty result, and
	 * a null list throws at rows.size().
	 */
	public static ArrayList<ScreenDetails> parseScreensJson(ArrayList<JSONObject> rows) {
		ArrayList<ScreenDetails> screens = new ArrayList<ScreenDetails>();
		for (int i = 0; i < rows.size(); i++) {
			screens.add(new ScreenDetails(rows.get(i)));
		}
		return screens;
	}

	/**
	 * Shallow copy: the custom elements and the icon are shared with the original.
	 */
	@Override
	public ScreenDetails clone() throws CloneNotSupportedException {
		// The class implements Cloneable, which is what lets Object.clone run here instead of
		// throwing; every field, tblId and json included, is copied as it stands.
		return (ScreenDetails) super.clone();
	}

	public ContentValues getAsContentValues(int appId) {
		return getAsContentValues(appId, null);
	}

	/**
	 * With a null columns list every stored column is put (not _id), otherwise only the named ones.
	 */
	public ContentValues getAsContentValues(int appId, ArrayList<String> columns) {
		ContentValues values = new ContentValues();
		values.put("appId", appId);
		values.put("screenId", screenId);
		values.put("uid", uid);
		values.put("path", path);
		values.put("groupuid", groupuid);
		values.put("tab_title", tab_title);
		values.put("iconUrl", iconUrl);
		values.put("hideFromAndroid", hideFromAndroid);
		values.put("expires_on", ABDBUtils.getSqlDate(expires_on));
		values.put("date_inserted", ABDBUtils.getSqlDate(date_inserted));
		// The JSON is stored next to the separate columns because the cursor constructor rebuilds
		// the options only from it.
		values.put("json", json);

		// Every value is built first and the column list is applied once at the end, so a column
		// added above is covered by both the full write and the partial one.
		return ABDBUtils.keepColumns(values, columns);
	}

	public static TableDefinition getDbTableInfo() {
		return sTableDefinition;
	}

	private static TableDefinition createTableDefinition() {
		TableDefinition table = new TableDefinition("screen");
		table.columns.add(new ColumnDefinition("appId", ColumnType.INTEGER, true));
		table.columns.add(new ColumnDefinition("screenId", ColumnType.INTEGER, false));
		table.columns.add(new ColumnDefinition("uid", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("path", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("groupuid", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("tab_title", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("iconUrl", ColumnType.TEXT, false));
		// The boolean put in getAsContentValues lands in this INTEGER column, and the cursor
		// constructor reads it back with getBooleanFromCursor.
		table.columns.add(new ColumnDefinition("hideFromAndroid", ColumnType.INTEGER, true).setDefault(0));
		table.columns.add(new ColumnDefinition("expires_on", ColumnType.DATE, false));
		table.columns.add(new ColumnDefinition("date_inserted", ColumnType.DATE, false));
		table.columns.add(new ColumnDefinition("json", ColumnType.TEXT, false));
		// screens are always looked up by app and path (or groupuid)
		table.indexes.add(new IndexDefinition(new String[] {"appId", "path"}));
		table.indexes.add(new IndexDefinition(new String[] {"appId", "groupuid"}));
		return table;
	}
}
