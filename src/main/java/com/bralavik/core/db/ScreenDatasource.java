/*
 * Reads and writes app screens and their metadata in two SQLite tables, whose names come from the
 * ScreenDetails and ScreenMeta table definitions; every call takes an open database from the
 * caller. Rows are scoped by appId and found by _id, by uid plus path, or by path prefix.
 * Subscreens point to their parent through groupuid, which insert derives from the screen path.
 * Inserts and updates log SQLite errors through the ABBase helpers and return false instead of
 * throwing. Cursor-returning queries hand the open cursor, already on its first row, to the caller
 * to close.
 */
package com.bralavik.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.type.ScreenMeta;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScreenDatasource  extends ABBase {
	private static final String SCREEN_TABLE_NAME = ScreenDetails.getDbTableInfo().name; 
	private static final String SCREEN_META_TABLE_NAME = ScreenMeta.getDbTableInfo().name; 
    
    /**
     * Two separate deletes remove every screen row and every meta row of the app; no transaction
     * is opened here.
     */
    public void deleteAllAppScreens(SQLiteDatabase db, int appId) {
    	db.delete(SCREEN_TABLE_NAME, "appId = ?", new String[] {((Integer)appId).toString()});
    	db.delete(SCREEN_META_TABLE_NAME, "appId = ?", new String[] {((Integer)appId).toString()});
    }
    
    public void deleteScreenChildren(SQLiteDatabase db, int appId, String path) {
    	// An empty path selects root-level rows stored with a null path, which matches how insert
    	// passes the path through getNullWhenEmpty.
    	if (Utils.isEmpty(path)==true) {
    		db.delete(SCREEN_TABLE_NAME, "appId = ? AND path is null", new String[] {((Integer)appId).toString()});
    	}
    	else {
    		// This is a prefix match. For path "main/list" it removes "main/list",
    		// "main/list/item" and also "main/listing", since LIKE only compares the string.
    		// Metadata rows are left untouched.
    		db.delete(SCREEN_TABLE_NAME, "appId = ? AND path like ?", new String[] {((Integer)appId).toString(), path + "%"});
    	}
    }
    
    // deletes data from subscreens & subscreens_meta that are no longer used because their 
    // "master/parent" screen doesn't exist. this would leave the data no longer used by the app
    public void deleteOrphanRecords(SQLiteDatabase db, int appId) {
    	Date expiredBefore = new Date();
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(expiredBefore);
    	// The cutoff is one month back from now. Calendar keeps the day of month where it can and
    	// clamps it to the last day of a shorter month.
    	cal.add(Calendar.MONTH, -1);
    	expiredBefore = cal.getTime();
    	
    	 // delete subscreens
    	String sql = "DELETE FROM " + SCREEN_TABLE_NAME + " WHERE appId= ? AND groupuid IS NOT NULL ";
    	// Only subscreen rows whose expiry is unset or older than the cutoff are candidates, so an
    	// orphaned row that is still within its expiry survives.
    	sql += " AND (expires_on is null OR expires_on < ?)";
    	// A row counts as an orphan when no row of the same app in the screen table has a uid
    	// equal to this row's groupuid.
    	sql += " AND not exists(select b._id from screen b where b.appId = screen.appId and b.[uid] = screen.[groupuid])";
		// The cutoff is formatted by ABDBUtils.getSqlDate, so it is compared with the expiry
		// column in that string form.
		db.execSQL(sql, new String[] { appId + "", ABDBUtils.getSqlDate(expiredBefore) });
		
		 // delete subscreens meta
    	sql = "DELETE FROM " + SCREEN_META_TABLE_NAME + " WHERE appId= ? AND uid IS NOT NULL  ";
    	// A meta row counts as an orphan when no screen of the app has the path named in its
    	// subscreens_path. It uses the same expiry filter as the subscreen delete.
    	sql += " AND (subscreens_expire_on is null OR subscreens_expire_on < ?)"; 
    	sql += " AND NOT exists(select b._id from screen b where b.appId = screen_meta.appId AND b.path = screen_meta.subscreens_path )"; // obtain the subscreen from the "master" screen
    	db.execSQL(sql, new String[] { appId + "", ABDBUtils.getSqlDate(expiredBefore) });
    }
    
    public boolean insertMeta(SQLiteDatabase db, int appId, ScreenMeta value) {
		boolean success = false;
		// Both timestamps are set to the same instant on the caller's object, which is modified in
		// place.
		value.date_inserted = new Date();
		value.date_updated = value.date_inserted;
		ContentValues values = value.getAsContentValues(appId);
		
		try {
			// insertOrThrow returns the new row id, and a failure here is thrown and caught, so
			// any failure yields false.
			success = db.insertOrThrow(SCREEN_META_TABLE_NAME, null, values) >= 0;
		}
		catch (SQLiteException ex) {
			logError("insertMeta. there was an error executing update sql, error:" + ex.getMessage());
		}
		return success;
    }
    
    
	
	public ScreenMeta getScreenMeta(SQLiteDatabase db, int appId, ScreenDetails screenDetails) {
		ScreenMeta ret = null;
		
		if (screenDetails==null) {
			ret = getScreenMetaInt(db, appId, null, null);
		}
		else {
			ret = getScreenMetaInt(db, appId, screenDetails.path, screenDetails.uid);
		}
		
		return ret;
	}
	
	private ScreenMeta getScreenMetaInt(SQLiteDatabase db, int appId, String screenPath, String screenUid) {
		ScreenMeta ret = null;
		Cursor cur = null;
		
		// There are three lookups. With no path and no uid, it picks the app's root meta row. With
		// no path but a uid, it picks that uid at root level. Otherwise both path and uid must
		// match.
		if (screenPath == null && screenUid == null) {
			cur = db.query(SCREEN_META_TABLE_NAME, ScreenMeta.getDbTableInfo().getColumnsAsArray(),
					"appid=? AND path is null AND uid is null",	new String[] { "" + appId }, null, null, null);
		}
		else if (screenPath == null) {
			cur = db.query(SCREEN_META_TABLE_NAME, ScreenMeta.getDbTableInfo().getColumnsAsArray(),
					"appid=? AND path is null AND uid=?",	new String[] { "" + appId, screenUid }, null, null, null);
			
		}
		else {
			cur = db.query(SCREEN_META_TABLE_NAME, ScreenMeta.getDbTableInfo().getColumnsAsArray(),
					"appid=? AND path = ? AND uid=?",	new String[] { "" + appId, screenPath, screenUid}, null, null, null);
		}

		cur.moveToFirst();
		// If several rows match, each one is parsed and the last one wins; no match leaves null.
		while (!cur.isAfterLast()) {
			ret = new ScreenMeta(cur);
			cur.moveToNext();
		}
		cur.close();
		
		return ret;
	}

	

	public boolean updateMeta(SQLiteDatabase db, int appId, ScreenMeta value) {
		// A null column list is passed through to getAsContentValues.
		return updateMeta(db, appId, value, null);
	}
	
	public boolean updateMeta(SQLiteDatabase db, int appId, ScreenMeta value, ArrayList<String> updateColumnNames) {
		boolean success = false;

		value.date_updated = new Date();
		ContentValues values = value.getAsContentValues(appId, updateColumnNames);
		
		try {
			int recsUpdated = 0;
			
			// The row is found by _id when that is known (above zero), otherwise by uid and path.
			// A null path uses "is null", because "= ?" never matches NULL in SQL. appId is not
			// part of any of these filters.
			if (value.tblId > 0) {
				recsUpdated = db.update(SCREEN_META_TABLE_NAME, values, "_id=?", new String[] { String.valueOf(value.tblId) });
			}
			else if (value.path != null) {
				recsUpdated = db.update(SCREEN_META_TABLE_NAME, values, "uid=? and path = ?", new String[] { value.uid, value.path });
			}
			else {
				recsUpdated = db.update(SCREEN_META_TABLE_NAME, values, "uid=? and path is null", new String[] { value.uid });
			}

			// Exactly one changed row counts as success. Zero matches and several matches both
			// return false, though in the second case the rows have already been changed.
			if (recsUpdated == 1) {
				success = true;
			}
		}
		catch (SQLiteException ex) {
			logError("updateMeta. there was an error executing update sql, error:" + ex.getMessage());
		}
		
		return success;
	}
	
	public boolean update(SQLiteDatabase db, int appId, ScreenDetails value, ArrayList<String> updateColumnNames) {
		boolean success = false;

		ContentValues values = value.getAsContentValues(appId, updateColumnNames);
		
		try {
			int recsUpdated = 0;
			
			// It finds the row in the same order as updateMeta: by _id, then by uid with path,
			// then by uid with a null path. Unlike updateMeta, it sets no timestamp.
			if (value.tblId > 0) {
				recsUpdated = db.update(SCREEN_TABLE_NAME, values, "_id=?", new String[] { String.valueOf(value.tblId) });
			}
			else if (value.path != null) {
				recsUpdated = db.update(SCREEN_TABLE_NAME, values, "uid=? and path = ?", new String[] { value.uid, value.path });
			}
			else {
				recsUpdated = db.update(SCREEN_TABLE_NAME, values, "uid=? and path is null", new String[] { value.uid });
			}

			if (recsUpdated == 1) {
				success = true;
			}
		}
		catch (SQLiteException ex) {
			logError("updateScreen. there was an error executing update sql, error:" + ex.getMessage());
		}
		
		return success;
	}
	
	
	public boolean insert(SQLiteDatabase db, int appId, String screenPath, ScreenDetails value) {
		boolean success = false;
		ScreenDetails valueClone;
		try {
			// It works on a clone, so the caller's object keeps its own path, groupuid and
			// date_inserted. A failed clone is logged, and the method returns false.
			valueClone = value.clone();
			valueClone.path = ABDBUtils.getNullWhenEmpty(screenPath);
			valueClone.groupuid = ABDBUtils.getNullWhenEmpty(ABDBUtils.getGroupUidFromScreenPath(screenPath)); // this binds the subscreen with its "master/parent record" 
			valueClone.date_inserted = new Date();
			ContentValues values = valueClone.getAsContentValues(appId);
			
			try {
				success = db.insertOrThrow(SCREEN_TABLE_NAME, null, values) >= 0;
			}
			catch (SQLiteException ex) {
				logError("insert. there was an error executing insert sql, error:" + ex.getMessage());
			}
		}
		catch (CloneNotSupportedException ex) {
			logError("Clone is not supported!:" + ex.getMessage());
		}
		return success;
	} 
	
	
	public Cursor getScreens(SQLiteDatabase db, int appId, String path) {
		Cursor cur = null;

		if (path != null) {
			// This returns the screens at one exact path; a null path selects root-level rows.
			cur = db.query(SCREEN_TABLE_NAME, ScreenDetails.getDbTableInfo().getColumnsAsArray(), "appid=? AND path = ?", new String[] { "" + appId, path }, null, null, null);
		}
		else {
			cur = db.query(SCREEN_TABLE_NAME, ScreenDetails.getDbTableInfo().getColumnsAsArray(), "appid=? AND path is null", new String[] { "" + appId }, null, null, null);
		}

		// The cursor is returned open and positioned on its first row, or after the last row when
		// there are no results; the caller must close it.
		cur.moveToFirst();
		return cur;
	}

	public Cursor getScreens(SQLiteDatabase db, int appId) {
		// Only top-level screens are returned, meaning those with no groupuid link to a parent.
		Cursor cur = db.query(SCREEN_TABLE_NAME, ScreenDetails.getDbTableInfo().getColumnsAsArray(), "appid=? AND groupuid is null", new String[] { "" + appId }, null, null, null);

		cur.moveToFirst();
		return cur;
	}

	public Cursor getScreens(SQLiteDatabase db, int appId, int groupuid) {
		// groupuid is bound as a decimal string, so 42 becomes "42".
		Cursor cur = db.query(SCREEN_TABLE_NAME, ScreenDetails.getDbTableInfo().getColumnsAsArray(), "appid=? AND groupuid=?", new String[] { "" + appId, "" + groupuid }, null, null, null);

		cur.moveToFirst();
		return cur;
	}

	
	public ScreenDetails getScreen(SQLiteDatabase db, long screenTblId) {
		Cursor cur = null;
		
		// The lookup is by _id alone and is not scoped to an app; the cursor is closed before
		// returning.
		cur = db.query(SCREEN_TABLE_NAME, ScreenDetails.getDbTableInfo().getColumnsAsArray(), "_id=?", new String[] { screenTblId + "" }, null, null, null);
		cur.moveToFirst();
		ScreenDetails ret = null;
		while (!cur.isAfterLast()) {
			ret = new ScreenDetails(cur);
			cur.moveToNext();
		}
		cur.close();

		return ret;
	}

	// returns null or one screen
	public ScreenDetails getScreen(SQLiteDatabase db, int appId, int screenId) {
		Cursor cur = null;
		cur = db.query(SCREEN_TABLE_NAME, ScreenDetails.getDbTableInfo().getColumnsAsArray(), "appId=? AND screenId=?", new String[] { "" + appId, "" + screenId }, null, null, null);
		cur.moveToFirst();
		ScreenDetails ret = null;
		// If the appId and screenId pair matches more than one row, the last matching row is
		// returned.
		while (!cur.isAfterLast()) {
			ret = new ScreenDetails(cur);
			cur.moveToNext();
		}
		cur.close();

		return ret;
	}
	
	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

	private static final boolean DEBUG_LOGGING_ENABLED = true;
	
	@Override
	protected String getLogTag() {
		return "ScreenDatasource";
	}

}
