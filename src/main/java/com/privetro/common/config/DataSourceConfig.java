/*
 * Wires the database layer from system.jdbc.* properties: a pooled primary DataSource, a log4jdbc
 * wrapper over it, and a MyBatis SqlSessionFactory, transaction manager and tk.mybatis
 * MapperHelper. The JDBC URL, read through ToolUtils.dbType, drives two choices: which mapper XML
 * folder is loaded and whether generated keys are selected before the insert. The MyBatis
 * Configuration and every MapperLocations bean are injected into sqlSessionFactory, so
 * mybatis.configuration properties and extra mapper folders take effect there. @MapperScan refers
 * to the mapperHelper bean by name.
 */
package com.privetro.common.config;

import com.github.pagehelper.PageHelper;
import com.privetro.common.utils.MapperLocations;
import com.privetro.utils.JdbcUtils;
import com.privetro.utils.ToolUtils;
import com.privetro.utils.tkmybatis.mapper.TkMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import net.sf.log4jdbc.sql.jdbcapi.DataSourceSpy;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import tk.mybatis.mapper.entity.Config;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.spring.annotation.MapperScan;

@Configuration
@MapperScan(value = {"com.privetro.common.mybatis.mapper"}, mapperHelperRef = "mapperHelper")
public class DataSourceConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceConfig.class);

    // The connection settings have no default, so startup fails if system.jdbc.url, user or
    // password is missing; the pool settings below fall back to the value after the colon.
    @Value("${system.jdbc.url}")
    private String url;

    @Value("${system.jdbc.user}")
    private String user;

    @Value("${system.jdbc.password}")
    private String password;

    @Value("${system.jdbc.connectionTestQuery:SELECT 1 FROM DUAL}")
    private String connectionTestQuery;

    @Value("${system.jdbc.maximumPoolSize:10}")
    private Integer maximumPoolSize;

    @Value("${system.jdbc.maxLifetime:2000000}")
    private Integer maxLifetime;

    @Value("${system.jdbc.minimumIdle:1}")
    private Integer minimumIdle;

    @Value("${system.jdbc.connectionTimeout:30000}")
    private Integer connectionTimeout;

    @Value("${system.jdbc.idleTimeout:30000}")
    private Integer idleTimeout;

    // This bean is @Primary, so every unqualified DataSource injection gets this unwrapped source
    // rather than the DataSourceSpy. That includes jdbcTemplate below.
    @Bean
    @Primary
    public DataSource initDataSource() {
        return JdbcUtils.initDataSource(url, user, password, connectionTestQuery,
                maximumPoolSize, maxLifetime, minimumIdle, connectionTimeout, idleTimeout);
    }


    // This log4jdbc wrapper around the primary source logs the SQL that runs through it.
    // sqlSessionFactory and transactionManager ask for it, by name, through @Qualifier("dataSource"),
    // so a transaction binds the same source that the mappers use.
    @Bean
    public DataSource dataSource(DataSource initDataSource) {
        return new DataSourceSpy(initDataSource);
    }

    @Bean
    public SqlSessionFactory sqlSessionFactory(@Qualifier("dataSource") DataSource dataSource,
                                               org.apache.ibatis.session.Configuration configuration,
                                               List<MapperLocations> mapperLocations) {
        SqlSessionFactory factory = null;
        SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        // PageHelper settings: reasonable clamps out-of-range page numbers to the first or last
        // page, supportMethodsArguments lets paging values come from mapper method arguments, and
        // params maps the count option to a parameter named countSql.
        PageHelper pageHelper = new PageHelper();
        Properties properties = new Properties();
        properties.setProperty("reasonable", "true");
        properties.setProperty("supportMethodsArguments", "true");
        properties.setProperty("returnPageInfo", "check");
        properties.setProperty("params", "count=countSql");
        pageHelper.setProperties(properties);
        // 设置插件
        bean.setPlugins(new Interceptor[]{pageHelper});
        bean.setDataSource(dataSource);
        // 设置mybatis的configuration
        bean.setConfiguration(configuration);
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try {
            // Starts empty and grows through ArrayUtils.addAll, because each location is a pattern
            // that can resolve to any number of files; a MapperLocations with a null or empty
            // array adds nothing.
            Resource[] resources = {};
            for (MapperLocations mapperLocation : mapperLocations) {
                String[] locations = mapperLocation.getLocations();
                if (ArrayUtils.isNotEmpty(locations)) {
                    for (String location : locations) {
                        resources = ArrayUtils.addAll(resources, resolver.getResources(location));
                    }
                }
            }

            bean.setMapperLocations(resources);
            // getObject builds the factory here, so a broken mapper XML or an unresolvable pattern
            // surfaces as an exception in this block.
            factory = bean.getObject();
        } catch (Exception e) {
            // Any failure is logged and the JVM stops with status -1, so the context never
            // receives a null factory.
            LOGGER.error("SqlSessionFactory初始化错误", e);
            System.exit(-1);
        }
        return factory;
    }

    @Bean
    @ConfigurationProperties(prefix = "mybatis.configuration")
    public org.apache.ibatis.session.Configuration mybatisConfiguration() {
        return new org.apache.ibatis.session.Configuration();
    }

    @Bean
    public MapperLocations mapperLocations() {
        String dbType = ToolUtils.dbType(url);

        return new MapperLocations("classpath*:/mybatis/" + dbType + "/*/*Mapper.xml");
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public DataSourceTransactionManager transactionManager(@Qualifier("dataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public MapperHelper mapperHelper() {
        Config config = new Config();
        List<Class> mappers = new ArrayList<>();
        // Registers TkMapper as the base interface whose generic methods tk.mybatis adds to the
        // scanned mappers.
        mappers.add(TkMapper.class);
        config.setMappers(mappers);

        String dbType = ToolUtils.dbType(url);
        // The comparison ignores case, so MySQL also gets false; every other database type gets
        // true, which makes generated key selection run before the insert.
        boolean orderFlag = !"mysql".equalsIgnoreCase(dbType);
        config.setBefore(orderFlag);

        MapperHelper mapperHelper = new MapperHelper();
        mapperHelper.setConfig(config);
        return mapperHelper;
    }
}
