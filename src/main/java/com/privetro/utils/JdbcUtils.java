/*
 * Creates database access objects for user-supplied connection settings: Hikari pooled
 * DataSources, a pooled JdbcTemplate cached per url and user, an unpooled JdbcTemplate, and a
 * one-off connection check that reports through R. jdbcTemplate builds its pool with
 * initDataSource and keeps it in a concurrent map for reuse.
 */
package com.privetro.utils;

import com.google.common.collect.Maps;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 数据源与jdbc模版
 */
public class JdbcUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcUtils.class);

    /**
     * 连接池模版，按url和用户缓存
     */
    private static final Map<String, JdbcTemplate> TEMPLATE_MAP = Maps.newConcurrentMap();

    /**
     * The arguments go straight into HikariConfig, and its time settings are in milliseconds.
     */
    public static DataSource initDataSource(String url, String user, String password, String connectionTestQuery,
                                            Integer maximumPoolSize, Integer maxLifetime, Integer minimumIdle,
                                            Integer connectionTimeout, Integer idleTimeout) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        config.setUsername(user);
        config.setPassword(password);
        config.setConnectionTestQuery(connectionTestQuery);
        config.setMaximumPoolSize(maximumPoolSize);
        config.setMaxLifetime(maxLifetime);
        config.setMinimumIdle(minimumIdle);
        config.setConnectionTimeout(connectionTimeout);
        config.setIdleTimeout(idleTimeout);
        return new HikariDataSource(config);
    }

    /**
     * 连接测试，失败时errMsg为驱动的错误信息
     */
    public static R connCheck(String user, String password, String url) {
        // Opens a single connection through DriverManager, without any pool, and closes it at once
        // through try-with-resources.
        try (Connection ignored = DriverManager.getConnection(url, user, password)) {
            return R.success();
        } catch (Exception e) {
            LOGGER.warn("数据库连接失败：" + url, e);
            return R.error("数据库连接失败：" + e.getMessage());
        }
    }

    /**
     * 连接池模版，无法连接时为null
     */
    public static JdbcTemplate jdbcTemplate(String url, String user, String password) {
        // The password is not part of the key, so a cached template is returned for the same url
        // and user whatever password is passed.
        String key = url + "|" + user;
        JdbcTemplate jdbcTemplate = TEMPLATE_MAP.get(key);
        if (null == jdbcTemplate) {
            try {
                // The pool holds at most 5 connections and keeps at least 1 idle. Connections live
                // 30 minutes, a caller waits up to 30 seconds for one, and idle connections time
                // out after 10 minutes.
                jdbcTemplate = new JdbcTemplate(initDataSource(url, user, password, "SELECT 1 FROM DUAL",
                        5, 1800000, 1, 30000, 600000));
                TEMPLATE_MAP.put(key, jdbcTemplate);
            } catch (Exception e) {
                // A failure is logged and nothing is cached, so the next call tries again.
                LOGGER.error("数据源初始化错误：" + url, e);
            }
        }
        return jdbcTemplate;
    }

    /**
     * 不使用连接池的模版，每次查询新建连接
     */
    public static JdbcTemplate singleJdbcTemplate(String url, String user, String password) {
        // Every query opens and closes its own connection.
        return new JdbcTemplate(new DriverManagerDataSource(url, user, password));
    }
}
