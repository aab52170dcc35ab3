/*
 * Base for integration tests that boot the whole application with MockMvc against a MySQL test
 * database, which the URL parameter creates on first connect. Before every test it clears the
 * program's own tables down to their seed rows and rebuilds the target schema, so tests do not see
 * each other's data. Subclasses send requests through json and postJson, which parse the response
 * body as JSON. They seed projects, data sources and table configs directly with JdbcTemplate
 * rather than through the controllers.
 */
package com.privetro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The whole program on its own database privetro_test; target tables live in privetro_tgt.
 */
@SpringBootTest(properties = "system.jdbc.url=jdbc:mysql://localhost:3306/privetro_test?createDatabaseIfNotExist=true"
        + "&useUnicode=true&characterEncoding=UTF-8&useSSL=false&allowPublicKeyRetrieval=true")
@AutoConfigureMockMvc
public abstract class BaseTest {

    /**
     * Stored as the URL of every data source that addDataSource creates, so generated data and
     * table listings come from privetro_tgt.
     */
    protected static final String TARGET_URL = "jdbc:mysql://localhost:3306/privetro_tgt";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * Leaves the seed rows only, and a target database with t_user and t_order.
     */
    @BeforeEach
    void reset() {
        jdbc.update("DELETE FROM sys_gene");
        jdbc.update("DELETE FROM sys_data");
        // Keeps only the seed rows with the data-type code. The explicit IS NULL is needed because
        // `<>` is never true for NULL, so rows with a NULL CODE would otherwise survive.
        jdbc.update("DELETE FROM sys_dict WHERE CODE <> '数据类型' OR CODE IS NULL");
        jdbc.execute("CREATE DATABASE IF NOT EXISTS privetro_tgt");
        // The target database survives between runs, so its tables are dropped and recreated
        // empty. t_misc is only dropped here, and the tests that need it create it.
        jdbc.execute("DROP TABLE IF EXISTS privetro_tgt.t_user, privetro_tgt.t_order, privetro_tgt.t_misc");
        jdbc.execute("CREATE TABLE privetro_tgt.t_user (ID INT PRIMARY KEY COMMENT '主键', USER_NAME VARCHAR(32) NOT NULL "
                + "COMMENT '姓名', AGE INT, CREATE_TIME DATETIME) COMMENT '用户'");
        jdbc.execute("CREATE TABLE privetro_tgt.t_order (ORDER_ID VARCHAR(36), USER_ID INT, USER_NAME VARCHAR(32), "
                + "STATUS VARCHAR(8), PAY_TIME DATETIME, BIRTHDAY DATE, CODE VARCHAR(10)) COMMENT '订单'");
    }

    protected JSONObject json(MockHttpServletRequestBuilder request) throws Exception {
        // Decodes the body as UTF-8 explicitly, so the Chinese text compares equal whatever
        // charset the response declares.
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    protected JSONObject postJson(String url, String body) throws Exception {
        return json(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * A project and a data source to privetro_tgt; returns the data source's id.
     */
    protected int addDataSource(int projId, String projName) {
        // The project is registered as a dictionary row whose code is the project id as a string.
        // Project lookups read this row.
        jdbc.update("INSERT INTO sys_dict (TYPE, CODE, TEXT) VALUES ('项目名称', ?, ?)", String.valueOf(projId), projName);
        jdbc.update("INSERT INTO sys_gene (PROJ_ID, PROJ_NAME, URL, USER, PASSWORD, OPER_TIME) VALUES (?, ?, ?, 'root', '', NOW())",
                projId, projName, TARGET_URL);
        // Takes MAX(ID) as the id of the row just inserted. This assumes the new row has the
        // highest id.
        return jdbc.queryForObject("SELECT MAX(ID) FROM sys_gene", Integer.class);
    }

    /**
     * A sys_data row for table of the data source with the given column configs; returns its TABLE_ID.
     */
    protected int addTable(int projId, int dsId, String tableName, String cConfig) {
        // Starts the table in state 1 with CURR_IDX 0, the generation progress. cConfig is the
        // JSON array of column configs.
        jdbc.update("INSERT INTO sys_data (PROJ_ID, DS_ID, TABLE_NAME, STATE, C_CONFIG, CURR_IDX, OPER_TIME) VALUES (?, ?, ?, 1, ?, 0, NOW())",
                projId, dsId, tableName, cConfig);
        return jdbc.queryForObject("SELECT MAX(TABLE_ID) FROM sys_data", Integer.class);
    }
}
