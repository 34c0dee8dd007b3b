package com.bralavik.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bralavik.core.type.AppDetails;
import com.bralavik.core.type.ProtoComponent;
import com.bralavik.core.type.ProtoItem;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.type.ScreenMeta;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {

    // IMPORTANT: change the database version each time there is a change
    public static final int DATABASE_VERSION = 80;

    private static final String DATABASE_NAME = "bralavik.db";
    private static final boolean DEBUG_LOGGING_ENABLED = true;
    private static final boolean FORCE_DB_RECREATE = true;
    private static DbHelper sDbHelper;


    /**
     * Gets the instance of the DB Helper to use for database operations
     *
     * @param context The context to use when creating the DB Helper if required
     * @return The DB Helper to use for database operations
     */
    public synchronized static DbHelper getDbHelper(Context context) {
        if (sDbHelper == null) {
            sDbHelper = new DbHelper(context);
        }

        return sDbHelper;
    }


    public DbHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ArrayList<TableDefinition> tables = DbHelper.getDbTables();

        for (int i = 0; i < tables.size(); i++) {
            ArrayList<String> createTableSql = tables.get(i).getCreateSqls();
            for (int j = 0; j < createTableSql.size(); j++) {
                logMsg("onCreate.Going to execute " + createTableSql.get(j));
                db.execSQL(createTableSql.get(j));
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logMsg("onUpgrade: going to upgrade from " + oldVersion + " to " + newVersion);

        ArrayList<TableDefinition> tables = DbHelper.getDbTables();

        // loop through tables going in reverse order. This is so that it is easy to drop tables in order of parent to the child
        for (int i = tables.size() - 1; i >= 0; i--) {
            if (tables.get(i).isValidForDbVersion(oldVersion)) {
                // No IF EXISTS, so any table valid for oldVersion must really exist or execSQL
                // throws and the upgrade fails.
                db.execSQL("drop table " + tables.get(i).name + ";");
            }
        }

        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // enforce Foreign key constraints if the connection is not readonly
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    private static ArrayList<TableDefinition> getDbTables() {

        ArrayList<TableDefinition> tables = new ArrayList<TableDefinition>();

        // Add all datatables here in proper order with the parent table first followed by the tables whose objects are owned by the parent tables
        // If we need to drop all tables and create them again (this will happen whenever there is an upgrade), this drop needs to take place in reverse order of this
        tables.add(AppDetails.getDbTableInfo());
        tables.add(ScreenDetails.getDbTableInfo());
        tables.add(ProtoComponent.getDbTableInfo());
        tables.add(ProtoItem.getDbTableInfo());
        tables.add(ScreenMeta.getDbTableInfo());

        return tables;
    }

    private String getLogTag() {
        return "DbHelper";
    }

    private void logMsg(String msg) {
        if (isLoggingEnabled()) {
            Utils.logMsg(getLogTag() + ": " + msg);
        }
    }

    private void logWarning(String msg) {
        Utils.logWarning(getLogTag() + ": " + msg);
    }

    private void logError(String msg) {
        Utils.logError(getLogTag() + ": " + msg);
    }

    private boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }
}
