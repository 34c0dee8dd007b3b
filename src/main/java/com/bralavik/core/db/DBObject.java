/*
 * Holds a version window from availableFrom to availableTo, both inclusive, that decides whether a
 * schema object exists in a given database version; AVAILABLE_ALWAYS on either end leaves that end
 * open.
 */
package com.bralavik.core.db;

public class DBObject {

    public static final int AVAILABLE_ALWAYS = -1;

    public int availableFrom = AVAILABLE_ALWAYS;
    public int availableTo = AVAILABLE_ALWAYS;

    public boolean isValidForDbVersion() {
        return isValidForDbVersion(DbHelper.DATABASE_VERSION);
    }

    public DBObject setAvailableFrom(int value) {
        availableFrom = value;
        return this;
    }

    public DBObject setAvailableTo(int value) {
        availableTo = value;
        return this;
    }

    /**
     * Example: availableFrom 5 and availableTo 9 give false for 4, true for 5 through 9, and false
     * for 10; the upper bound is checked only after the lower one passes.
     */
    public boolean isValidForDbVersion(int dbVersion) {

        boolean isValid = true;

        // only set status as invalid if you are sure that the object will not be available
        if (availableFrom != AVAILABLE_ALWAYS) {
            if (dbVersion >= availableFrom) {
                isValid = true;
            } else {
                isValid = false;
            }
        }

        if (isValid && availableTo != AVAILABLE_ALWAYS) {
            if (dbVersion <= availableTo) {
                isValid = true;
            } else {
                isValid = false;
            }
        }

        return isValid;
    }
}
