/*
 * Builds the metadata queries for MySQL and Oracle. tableInfoSql lists the tables of the connected
 * schema, and colDetail lists one table's columns; the dialect comes from the url or the given
 * dbType, and anything not Oracle gets the MySQL form.
 */
package com.privetro.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 元数据查询语句(mysql、oracle)
 */
public class SQLUtils {

    private static final String ORACLE = "oracle";

    /**
     * 当前库的表：tableName、comments
     */
    public static String tableInfoSql(String url) {
        if (ORACLE.equalsIgnoreCase(ToolUtils.dbType(url))) {
            // Aliases are double-quoted because Oracle upper-cases unquoted ones; quoting keeps
            // the tableName and comments keys.
            return "SELECT TABLE_NAME AS \"tableName\", COMMENTS AS \"comments\" FROM USER_TAB_COMMENTS "
                    + "WHERE TABLE_TYPE = 'TABLE' ORDER BY TABLE_NAME";
        }
        // DATABASE() limits the list to the schema of the connection, and views are left out.
        return "SELECT TABLE_NAME AS tableName, TABLE_COMMENT AS comments FROM information_schema.TABLES "
                + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME";
    }

    /**
     * 表的列：COLUMN_NAME、DATA_TYPE(带长度，如varchar(64))、COMMENTS、PRIMARY_KEY、NULLABLE(Y/N)。
     * The callers check the table name against tableInfoSql's list before it is quoted in here.
     */
    public static String colDetail(String schemaName, String tableName, String dbType) {
        String schema = quote(schemaName);
        String table = quote(tableName);
        if (ORACLE.equalsIgnoreCase(dbType)) {
            // Character types get their CHAR_LENGTH and others their precision, e.g. VARCHAR2(64)
            // or NUMBER(10), while DATE gets no suffix. A column is marked Y when it belongs to a
            // constraint of type P.
            return "SELECT C.COLUMN_NAME, C.DATA_TYPE || CASE WHEN C.DATA_TYPE LIKE '%CHAR%' THEN '(' || C.CHAR_LENGTH || ')' "
                    + "WHEN C.DATA_PRECISION IS NOT NULL THEN '(' || C.DATA_PRECISION || ')' ELSE '' END AS DATA_TYPE, "
                    + "M.COMMENTS, CASE WHEN P.COLUMN_NAME IS NULL THEN 'N' ELSE 'Y' END AS PRIMARY_KEY, C.NULLABLE "
                    + "FROM ALL_TAB_COLUMNS C LEFT JOIN ALL_COL_COMMENTS M ON M.OWNER = C.OWNER "
                    + "AND M.TABLE_NAME = C.TABLE_NAME AND M.COLUMN_NAME = C.COLUMN_NAME "
                    + "LEFT JOIN (SELECT U.OWNER, U.TABLE_NAME, U.COLUMN_NAME FROM ALL_CONS_COLUMNS U JOIN ALL_CONSTRAINTS K "
                    + "ON K.OWNER = U.OWNER AND K.CONSTRAINT_NAME = U.CONSTRAINT_NAME WHERE K.CONSTRAINT_TYPE = 'P') P "
                    + "ON P.OWNER = C.OWNER AND P.TABLE_NAME = C.TABLE_NAME AND P.COLUMN_NAME = C.COLUMN_NAME "
                    + "WHERE C.OWNER = " + schema + " AND C.TABLE_NAME = " + table + " ORDER BY C.COLUMN_ID";
        }
        // CONCAT gives NULL when both length and precision are NULL, and the outer IFNULL then
        // drops the parentheses, giving e.g. varchar(64) or int(10) but plain datetime.
        return "SELECT COLUMN_NAME, CONCAT(DATA_TYPE, IFNULL(CONCAT('(', IFNULL(CHARACTER_MAXIMUM_LENGTH, "
                + "NUMERIC_PRECISION), ')'), '')) AS DATA_TYPE, COLUMN_COMMENT AS COMMENTS, "
                + "IF(COLUMN_KEY = 'PRI', 'Y', 'N') AS PRIMARY_KEY, IF(IS_NULLABLE = 'YES', 'Y', 'N') AS NULLABLE "
                + "FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = " + schema + " AND TABLE_NAME = " + table
                + " ORDER BY ORDINAL_POSITION";
    }

    private static String quote(String value) {
        // Wraps the value in single quotes and doubles any inner ones, e.g. it's becomes 'it''s'.
        return "'" + StringUtils.replace(value, "'", "''") + "'";
    }
}
