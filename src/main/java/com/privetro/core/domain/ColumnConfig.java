/*
 * Per-column generation settings read by DataExecutor; dataType decides which of the remaining
 * fields apply.
 */
package com.privetro.core.domain;

import lombok.Data;

/**
 * 列的数据配置
 */
@Data
public class ColumnConfig {
    private Integer projId;
    private String projName;
    private Integer tableId;

    /**
     * 列信息
     */
    private String colName;
    private String colType;
    private Integer colLen;
    private String comments;
    private Integer isPk;
    private Integer isNull;
    private String dbType;

    /**
     * 数据类型及其配置
     */
    private String dataType;
    /**
     * minVal is the lower end of the range for allNum and the start value for sum.
     */
    private Long minVal;
    private Long maxVal;
    private Integer length;
    private String minTime;
    private String maxTime;
    /**
     * createTime holds the name of the column whose value a laterTime column starts from.
     */
    private String createTime;
    private Integer cacheTableId;
    private String cacheField;
    /**
     * Columns sharing cacheTableId and cacheGroup read their values from one cached row.
     */
    private Integer cacheGroup;
    private String pasteField;
    private String enumValues;

    /**
     * 1: the column's values are kept for later tables of a run
     */
    private Integer cache = 0;

    private String errMsg = "";
}
