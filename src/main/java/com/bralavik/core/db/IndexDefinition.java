/*
 * Describes a table index over an ordered list of columns and builds the SQL that creates it, or,
 * between two database versions, the statement that drops or adds it according to the version
 * window inherited from DBObject.
 */
package com.bralavik.core.db;

public class IndexDefinition extends DBObject {
    public String[] columns;

    public IndexDefinition(String[] columns) {
        this.columns = columns;
    }

    public String getSqlUpgrade(String tableName, int oldDbVersion, int newDbVersion) {
        String sqlUpgrade = null;
        // An index that is valid in both versions, or in neither, gives null, so no statement is
        // produced for it.
        if (isValidForDbVersion(oldDbVersion) && !isValidForDbVersion(newDbVersion)) {
            // this index is no longer available so drop it in any case
            sqlUpgrade = "DROP INDEX IF EXISTS " + getIndexName(tableName);
        } else if (!isValidForDbVersion(oldDbVersion) && isValidForDbVersion(newDbVersion)) {
            // this is a new index so create it now
            sqlUpgrade = getSqlDefinition(tableName);
        }

        return sqlUpgrade;
    }

    /**
     * Joins the table and column names with underscores, so table T with columns a and b gives
     * IND_T_a_b; the drop and create statements both use this name, so they refer to the same
     * index.
     */
    private String getIndexName(String tableName) {
        String indexName = "IND_" + tableName + "_";
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                indexName += "_";
            }

            indexName += columns[i];
        }

        return indexName;
    }

    public String getSqlDefinition(String tableName) {
        String sqlIndex = "CREATE INDEX " + getIndexName(tableName) + " ON " + tableName + "(";

        for (int i = 0; i < columns.length; i++) {
            if (i > 0)
                sqlIndex += ",";

            sqlIndex += columns[i];
        }

        sqlIndex += ");";
        return sqlIndex;
    }
}
