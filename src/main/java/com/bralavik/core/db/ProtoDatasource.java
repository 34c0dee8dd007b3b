package com.bralavik.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bralavik.core.type.ProtoComponent;
import com.bralavik.core.type.ProtoItem;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;

import java.util.ArrayList;
import java.util.Date;

public class ProtoDatasource extends ABBase {

    private static final boolean DEBUG_LOGGING_ENABLED = true;
    private AppConfigurationBase mAppConfiguration;
    private static final String PROTO_COMPONENT_TABLE_NAME = ProtoComponent.getDbTableInfo().name;
    private static final String PROTO_ITEM_TABLE_NAME = ProtoItem.getDbTableInfo().name;


    public ProtoDatasource(AppConfigurationBase appConfiguration) {
        mAppConfiguration = appConfiguration;
    }


    /**
     * Gets the highest sequence number of the proto components for the app
     *
     * @return The highest proto component sequence number for the app
     */
    public int getProtoComponentCount(SQLiteDatabase db) {
        return (int)DatabaseUtils.longForQuery(db, "SELECT max(seq) from " + PROTO_COMPONENT_TABLE_NAME + " where appId=?", new String[]{mAppConfiguration.getAppId() + ""});
    }


    /**
     * The type is lowercased before matching, so only rows whose stored type is lowercase can
     * match. Returns null when nothing matches. If several rows match, the last one read is
     * returned with its items.
     */
    public ProtoComponent getProtoComponent(SQLiteDatabase db, String title, String type) {

        ProtoComponent retComp = null;

        // Normalize type
        if (type != null) {
            type = type.toLowerCase();
        } else {
            // type is NOT NULL in the table, so no row matches a null type
            return retComp;
        }

        // Get the proto component matching the specified title and type for the app
        Cursor c = db.query(PROTO_COMPONENT_TABLE_NAME, ProtoComponent.getDbTableInfo().getColumnsAsArray(), "appId=? AND title=? and type=?", new String[]{mAppConfiguration.getAppId() + "", title, type}, null, null, null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            retComp = new ProtoComponent(c);

            // Get the proto items corresponding to this proto component
            Cursor cursProtoItems = db.query(PROTO_ITEM_TABLE_NAME, ProtoItem.getDbTableInfo().getColumnsAsArray(), "appId=? AND protoComponentId=?", new String[]{mAppConfiguration.getAppId() + "", retComp.tblId + ""}, null, null, null);
            cursProtoItems.moveToFirst();
            while (!cursProtoItems.isAfterLast()) {

                ProtoItem childProtoItem = new ProtoItem(cursProtoItems);
                retComp.addProtoItem(childProtoItem);

                cursProtoItems.moveToNext();
            }
            cursProtoItems.close();

            c.moveToNext();
        }
        c.close();


        return retComp;
    }


    /**
     * Replaces all protos of the app inside one transaction. Any SQLiteException rolls back both
     * the delete and the inserts and returns false. The passed objects are modified: seq and both
     * dates are overwritten.
     */
    public boolean saveProtos(SQLiteDatabase db, ArrayList<ProtoComponent> protoComponents) {
        boolean success = false;

        try {
            db.beginTransaction();
            // Delete all the protos for the app
            deleteAllProtosForApp(db);

            for (int i = 0; i < protoComponents.size(); i++) {
                ProtoComponent protoComp = protoComponents.get(i);
                protoComp.date_inserted = new Date();
                protoComp.date_updated = protoComp.date_inserted;

                // Save proto component and get the id
                protoComp.seq = i;
                ContentValues cv = protoComp.getAsContentValues(mAppConfiguration.getAppId());
                // Throws on failure so the catch block can roll back the whole transaction.
                long protoComponentTableId = db.insertOrThrow(PROTO_COMPONENT_TABLE_NAME, null, cv);

                // Save any proto items
                for (int itemIndex = 0; itemIndex < protoComp.protoItems.size(); itemIndex++) {
                    ProtoItem protoItem = protoComp.protoItems.get(itemIndex);
                    protoItem.date_inserted = new Date();
                    protoItem.date_updated = protoItem.date_inserted;

                    // The item index is passed so items keep their order within the component.
                    cv = protoItem.getAsContentValues(mAppConfiguration.getAppId(), (int) protoComponentTableId, itemIndex);
                    db.insertOrThrow(PROTO_ITEM_TABLE_NAME, null, cv);
                }
            }

            success = true;
            db.setTransactionSuccessful();
        } catch (SQLiteException se) {
            logError("saveProtos. there was an error executing insert sql, error:" + se.getMessage());
        } finally {
            // Without a successful mark, endTransaction rolls back everything done since
            // beginTransaction.
            db.endTransaction();
        }

        return success;
    }


    /**
     * Not transactional by itself. Outside saveProtos, a failure between the two deletes leaves
     * components without their items.
     */
    public void deleteAllProtosForApp(SQLiteDatabase db) {

        // delete proto items first as they may contain foreign keys on proto component
        db.delete(PROTO_ITEM_TABLE_NAME, "appId=?", new String[]{mAppConfiguration.getAppId() + ""});
        // now delete proto components
        db.delete(PROTO_COMPONENT_TABLE_NAME, "appId=?", new String[]{mAppConfiguration.getAppId() + ""});
    }


    @Override
    protected String getLogTag() {
        return "ProtoDatasource";
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }


}
