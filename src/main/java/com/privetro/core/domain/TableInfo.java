/*
 * One table of a generation run: DataExecutor derives the row total from countPerDay and the start
 * and end days, numbers rows from currIdx and inserts through jdbcTemplate.
 */
package com.privetro.core.domain;

import java.util.List;

import lombok.Data;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 一次生成任务中的一张表
 */
@Data
public class TableInfo {
    private Integer tableId;
    private String tableName;
    private Integer projId;
    private String projName;

    /**
     * 每天的数据量及时间区间(yyyy-MM-dd HH:mm:ss)
     */
    private Integer countPerDay;
    private String startTime;
    private String endTime;

    private Long currIdx;
    private List<ColumnConfig> configList;

    private String url;
    private String user;
    private String password;
    private JdbcTemplate jdbcTemplate;
}
