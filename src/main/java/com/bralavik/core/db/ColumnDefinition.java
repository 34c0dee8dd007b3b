package com.bralavik.core.db;

/**
 * Describes one table column and builds its SQL. The version range inherited from DBObject decides
 * whether an upgrade adds the column.
 */
public class ColumnDefinition extends DBObject {
    public String name;
    public ColumnType type;
    public String defaultValue = null;
    /**
     * Package-private, so code outside this package sets it only through the constructor.
     */
    boolean required;

    public ColumnDefinition(String name, ColumnType type, boolean required) {
        this.name = name;
        this.type = type;
        this.required = required;
    }

    public enum ColumnType {
        INTEGER,
        REAL,
        TEXT,
        BLOB,
        DATE
    }

    /**
     * Returns null unless the column is absent in oldDbVersion and present in newDbVersion.
     */
    public String getSqlUpgrade(String tableName, int oldDbVersion, int newDbVersion) {
        String sqlUpgrade = null;
        // DROP COLUMN is not supported for SQL Lite so only newly added columns produce an upgrade statement
        if (!isValidForDbVersion(oldDbVersion) && isValidForDbVersion(newDbVersion)) {
            // this is a new column so alter table and add the column now
            String definition = getSqlDefinition();
            if (this.required && this.defaultValue == null) {
                // SQLite adds a NOT NULL column only with a default for the existing rows, so
                // without one the column is added as NULL
                definition = definition.replace(" NOT NULL", " NULL");
            }
            sqlUpgrade = "ALTER TABLE " + tableName + " ADD COLUMN " + definition + ";";
        }

        return sqlUpgrade;
    }

    /**
     * For example, name "title", TEXT, required, default "x" gives: title TEXT NOT NULL DEFAULT
     * 'x'.
     */
    public String getSqlDefinition() {
        String sqlCreate = this.name;

        sqlCreate += " " + this.getSqlColumnType();

        if (this.required) {
            sqlCreate += " NOT NULL";
        } else {
            sqlCreate += " NULL";
        }

        if (this.defaultValue != null) {
            sqlCreate += " DEFAULT ";
            if (this.type == ColumnType.TEXT) {
                // Embedded single quotes are doubled, so it's becomes 'it''s'. Non-TEXT defaults
                // are inserted unquoted.
                sqlCreate += "'" + defaultValue.replace("'", "''") + "'";
            } else {
                sqlCreate += defaultValue;
            }
        }

        return sqlCreate;
    }

    public ColumnDefinition setDefault(int value) {
        this.defaultValue = Integer.valueOf(value).toString();
        return this;
    }

    public ColumnDefinition setDefault(String value) {
        this.defaultValue = value;
        return this;
    }

    private String getSqlColumnType() {
        String columnType = "";
        switch (this.type) {
            case INTEGER:
                columnType = "INTEGER";
                break;
            case REAL:
                columnType = "REAL";
                break;
            case TEXT:
                columnType = "TEXT";
                break;
            case BLOB:
                columnType = "BLOB";
                break;
            case DATE:
                // SQLite doesn't have DATE type per se so we have to store it as TEXT
                columnType = "TEXT";
                break;
        }

        return columnType;
    }
}
