package com.bralavik.core.proto;

import android.database.sqlite.SQLiteDatabase;

import com.bralavik.core.db.DbHelper;
import com.bralavik.core.db.ProtoDatasource;
import com.bralavik.core.type.ProtoComponent;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

public class ProtoHelper extends ABBase {

	private static final boolean DEBUG_LOGGING_ENABLED 	= true;
	
	@Override
	protected String getLogTag() {
		return "ProtoHelper";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
	public ProtoHelper(AppConfigurationBase appConfiguration, DbHelper dbHelper) {
		this.mAppConfiguration = appConfiguration;
		this.mDbHelper = dbHelper;
		this.mProtoCacheByName = new Hashtable<String, ProtoComponent>();
	}
	
	/**
	 * Delete all the protos saved to the db
	 * @param db
	 */
	public void deleteAllProtosForApp(SQLiteDatabase db) {
		getProtoDs().deleteAllProtosForApp(db);
	}
	
	/**
	 * Parse Json string, create proto objects, and save them into the DB
	 * @param db
	 * @param jsonString
	 * @return true if the protos were saved
	 */
	public boolean saveProtoJsonToDb(SQLiteDatabase db, String jsonString) {
		boolean success = false;
		// A null or empty string returns false without touching the database.
		if(!Utils.isEmpty(jsonString)) {
			try {
				
				logMsg("Start parsing");
				JSONArray jArr = new JSONArray(jsonString);
				ArrayList<ProtoComponent> protoArr = new ArrayList<ProtoComponent>();
				for(int i=0; i<jArr.length(); i++) {
					
					ProtoComponent component = new ProtoComponent(jArr.getJSONObject(i));
					// Invalid components are dropped quietly; the rest are still saved.
					if(component.isValid()) {
						protoArr.add(component);
					}
				}
				success = getProtoDs().saveProtos(db, protoArr);
			}
			catch(JSONException ex) {
				logError("[ProtoHelper]. An exception occurred while decoding json item exception: " + ex.getMessage());
			}
			
		}
		logMsg("finished parsing");
		return success;
	}
	
	/**
	 * Get the count of the total proto objects in the DB
	 * @return
	 */
	public int getProtoComponentCount() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return getProtoDs().getProtoComponentCount(db);
	}
	
	/**
	 * fetch a protoComponent by title and type, using the cache when possible
	 * @param title
	 * @param type
	 * @return
	 */
	public ProtoComponent getProtoComponent(String title, String type) {
		// Cache key joins title and type with a dash.
		String key = title + "-" + type;
		ProtoComponent pc = null;
		if(mProtoCacheByName.containsKey(key)) {
			pc = mProtoCacheByName.get(key);
		}
		else {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			pc = getProtoDs().getProtoComponent(db, title, type);
			// Null results are not cached, so a missing proto is looked up in the database again
			// on every call.
			if(pc != null)
				mProtoCacheByName.put(key, pc);
		}
		return pc;
	}
	
	/**
	 * Clear the proto objects cache
	 */
	public synchronized void clearCache() {
		mProtoCacheByName.clear();
	}
	
	
	/**
	 * Created lazily on first use; synchronized so that only one instance is made.
	 */
	private synchronized ProtoDatasource getProtoDs() {
		if(mProtoDs == null) {
			mProtoDs = new ProtoDatasource(mAppConfiguration);
		}
		return mProtoDs;
	}
	
	private ProtoDatasource mProtoDs = null;
	private AppConfigurationBase mAppConfiguration;
	private DbHelper mDbHelper;
	
	/**
	 * Entries stay until clearCache is called; saving or deleting protos does not clear them.
	 */
	private Hashtable<String, ProtoComponent> mProtoCacheByName = null;
}
