/*
 * Loads code-text pairs with one SQL query over a configured table, code column, value column and
 * optional WHERE condition, keeping rows whose code and value are both non-blank.
 */
package com.privetro.common.cache.store.impl;

import com.google.common.collect.Maps;
import com.privetro.common.cache.store.IStore;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class JDBCStore implements IStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(JDBCStore.class);

    private JdbcTemplate jdbcTemplate;

    private String code;

    private String value;

    private String tableName;

    /**
     * Optional: when it is null or blank, no WHERE clause is added, as with the four-argument
     * constructor.
     */
    private String condition;

    public JDBCStore(JdbcTemplate jdbcTemplate, String tableName, String code, String value) {
        this.jdbcTemplate = jdbcTemplate;
        this.code = code;
        this.value = value;
        this.tableName = tableName;
    }

    public JDBCStore(JdbcTemplate jdbcTemplate, String tableName, String code, String value, String condition) {
        this.jdbcTemplate = jdbcTemplate;
        this.code = code;
        this.value = value;
        this.tableName = tableName;
        this.condition = condition;
    }

    @Override
    public Map<String, String> load() {
        Map<String, String> configMap = Maps.newHashMapWithExpectedSize(100);
        try {
            // For example, table t, code id, value name and condition state=1 give SELECT id AS
            // code, name AS value FROM t WHERE state=1.
            String sql = "SELECT " + code + " AS code, " + value + " AS value FROM " + tableName;
            if (StringUtils.isNotBlank(condition)) {
                sql = sql + " WHERE " + condition;
            }
            List<Map<String, Object>> queryList = jdbcTemplate.queryForList(sql);
            for (Map<String, Object> map : queryList) {
                // The aliases code and value let these reads work for any configured column names.
                String code = MapUtils.getString(map, "code");
                String value = MapUtils.getString(map, "value");
                if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(value)) {
                    configMap.put(code, value);
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the map collected so far, usually empty, is returned
            // instead of an exception.
            LOGGER.error("JDBC方式加载缓存错误", e);
        }
        return configMap;
    }
}
