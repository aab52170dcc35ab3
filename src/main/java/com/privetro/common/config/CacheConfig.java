/*
 * Supplies the named cache stores for the IStoreConfig contract: cacheTask builds two JDBCStore
 * instances over the injected JdbcTemplate and returns them in a map keyed by PROJ_INFO and
 * TABLE_INFO.
 */
package com.privetro.common.config;

import com.google.common.collect.Maps;
import com.privetro.common.cache.store.IStore;
import com.privetro.common.cache.store.IStoreConfig;
import com.privetro.common.cache.store.impl.JDBCStore;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class CacheConfig implements IStoreConfig {
    /**
     * 项目信息缓存key
     */
    public static final String PROJ_INFO = "PROJ_INFO";
    /**
     * 数据表信息缓存key
     */
    public static final String TABLE_INFO = "TABLE_INFO";

    /**
     * jdbc模版
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public Map<String, IStore> cacheTask() {
        Map<String, IStore> r = Maps.newHashMapWithExpectedSize(3);

        // The extra string is a SQL condition on TYPE; the sys_data store below is built without
        // one.
        IStore sysDict = new JDBCStore(jdbcTemplate, "sys_dict", "CODE", "TEXT", "TYPE = '项目名称'");
        r.put(PROJ_INFO, sysDict);
        IStore tableInfo = new JDBCStore(jdbcTemplate, "sys_data", "TABLE_ID", "TABLE_NAME");
        r.put(TABLE_INFO, tableInfo);

        return r;
    }

}
