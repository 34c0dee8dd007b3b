/*
 * Reads an app's details from a server JSON object and describes the app_details table that stores
 * them. The JSON keys, the field names and the column names are the same six names.
 */
package com.bralavik.core.type;

import com.bralavik.core.db.ColumnDefinition;
import com.bralavik.core.db.ColumnDefinition.ColumnType;
import com.bralavik.core.db.TableDefinition;
import com.bralavik.core.utils.Utils;

import org.json.JSONObject;

/**
 * Details of an app as the server sends them: title, colours (hex such as "FF0000", without '#'),
 * splash image and icon.
 */
public class AppDetails {
	/**
	 * Built once when the class loads, and shared by every caller of getDbTableInfo.
	 */
	private static final TableDefinition sTableDefinition = createTableDefinition();

	public int appId;
	public String title;
	public String titleColor;
	public String titleBgColor;
	public String splashImage;
	public String icon;

	public AppDetails(JSONObject json) {
		// appId is read as an integer and the other five values as strings, each by the key of the
		// same name.
		appId = Utils.getJsonIntVal(json, "appId");
		title = Utils.getJsonStringVal(json, "title");
		titleColor = Utils.getJsonStringVal(json, "titleColor");
		titleBgColor = Utils.getJsonStringVal(json, "titleBgColor");
		splashImage = Utils.getJsonStringVal(json, "splashImage");
		icon = Utils.getJsonStringVal(json, "icon");
	}

	public static TableDefinition getDbTableInfo() {
		return sTableDefinition;
	}

	private static TableDefinition createTableDefinition() {
		TableDefinition table = new TableDefinition("app_details");
		table.columns.add(new ColumnDefinition("appId", ColumnType.INTEGER, true));
		table.columns.add(new ColumnDefinition("title", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("titleColor", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("titleBgColor", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("splashImage", ColumnType.TEXT, false));
		table.columns.add(new ColumnDefinition("icon", ColumnType.TEXT, false));
		return table;
	}
}
