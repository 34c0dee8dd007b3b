package com.bralavik.core.db;

import android.content.ContentValues;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 *
 * Utilities that are just for the DB layer.
 *
 */
public class ABDBUtils extends ABBase {

    /**
     * Separates group uuids inside a screen path. It is also used as a regex by split, which works
     * only while it holds no regex metacharacters.
     */
    private static final String SCREEN_PATH_DELIMITER = "--";
    private static final boolean DEBUG_LOGGING_ENABLED = true;
    /**
     * Built lazily by getSqlDateFormatter and shared by every parse and format call; it is not
     * thread-safe, so both calls hold the class lock while they use it.
     */
    private static SimpleDateFormat sSqlDateFormatter = null;


    /**
     * Parses the SQL Date value assuming that its in UTC timezone
     *
     * @param value The value to parse
     * @return The SQL date in UTC timezone
     */
    public synchronized static Date parseSqlDate(String value) {

        Date dateVal = null;

        if (value != null) {
            try {
                // A partly matching string can still parse, because parse(String) reads from the
                // start and ignores trailing text.
                dateVal = getSqlDateFormatter().parse(value);
            } catch (ParseException e) {
                // Do nothing as we will just return null in this case
            }
        }

        return dateVal;
    }

    /**
     * Formats the specified date as an SQL DATETIME based on UTC timezone
     *
     * @param value The value to format
     * @return The value representing the date and time in SQL format based on UTC timezone
     */
    public synchronized static String getSqlDate(Date value) {

        String sqlDate = null;

        if (value != null) {
            sqlDate = getSqlDateFormatter().format(value);
        }

        return sqlDate;
    }

    /**
     * Get the path of the children for the specified group uid by adding the specified uuid to the specified screen path
     * delimited
     *
     * @param parentPath The parent path
     * @param uuid       The group uuid to use for children
     * @return The new parent path to be used for children
     */
    public static String getChildrenScreenPath(String parentPath, String uuid) {
        String newPath = null;
        if (!Utils.isEmpty(parentPath)) {
            newPath = parentPath + SCREEN_PATH_DELIMITER;
        }

        if (!Utils.isEmpty(uuid)) {
            if (newPath == null) {
                newPath = "";
            }
            newPath = newPath + uuid;
        }
        return newPath;
    }

    /**
     * Gets the last uuid of the groups used in a screen path
     *
     * @param screenPath The screen path to check
     * @return The uuid of the group the specified screen path maps to. Can return null in case the screen path is empty
     */
    public static String getGroupUidFromScreenPath(String screenPath) {
        String uid = null;
        if (!Utils.isEmpty(screenPath)) {
            String[] groupPaths = screenPath.split(SCREEN_PATH_DELIMITER);
            // A path made only of delimiters, such as "--", splits to an empty array, so uid stays
            // null here.
            if (groupPaths.length > 0) {
                uid = groupPaths[groupPaths.length - 1];
            }
        }
        return uid;
    }

    /**
     * Gets the passed in value when its not empty otherwise it returns null
     *
     * @param value The value to evaluate
     * @return The value if it is not empty otherwise null
     */
    public static String getNullWhenEmpty(String value) {
        String ret = null;
        if (!Utils.isEmpty(value)) {
            ret = value;
        }
        return ret;
    }


    /**
     * Keeps only the named columns of the values; a null list keeps them all
     *
     * @param values  The values to filter
     * @param columns The column names to keep, or null
     * @return The same values object
     */
    public static ContentValues keepColumns(ContentValues values, ArrayList<String> columns) {
        if (columns != null) {
            for (String key : new ArrayList<String>(values.keySet())) {
                if (!columns.contains(key)) {
                    values.remove(key);
                }
            }
        }
        return values;
    }


    /**
     * Gets the internal SQL date formatter
     *
     * @return The internal SQL date formatter
     */
    private synchronized static SimpleDateFormat getSqlDateFormatter() {
        if (sSqlDateFormatter == null) {
            sSqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sSqlDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return sSqlDateFormatter;
    }


    @Override
    protected String getLogTag() {
        return "ABDBUtils";
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }
}
