/*
 * Drives the table-config and column-config endpoints end to end through MockMvc, then checks both
 * the JSON replies and the sys_data rows read back over JDBC. Each test first creates data sources
 * and tables with the base helpers and then sends requests. col turns one column into key=value
 * strings, addConfig posts a batch of them as indexed cids[i] fields, and errMsgs reads the
 * per-column error messages back in posted order. Table IDs returned by addTable feed later
 * requests, so the adds must run before any request that names them.
 */
package com.privetro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privetro.core.domain.ColumnConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/**
 * Table configs and column configs.
 */
class TableConfigTest extends BaseTest {

    /**
     * A stored column config whose column ID is kept for later tables.
     */
    private static final String CACHE_CONFIG = "[{\"colName\":\"ID\",\"colLen\":10,\"dataType\":\"sum\",\"minVal\":1,\"maxVal\":9,\"cache\":1}]";

    /**
     * Builds one column's settings as key=value strings: fixed name, varchar type, length, isPk
     * and isNull entries, then any extra settings appended in order; for example col("A", 8, 1,
     * "length=9") gives colName=A, colType=varchar(8), colLen=8, isPk=0, isNull=1, comments= and
     * length=9.
     */
    private static String[] col(String colName, int colLen, int isNull, String... settings) {
        return ArrayUtils.addAll(new String[]{"colName=" + colName, "colType=varchar(" + colLen + ")", "colLen=" + colLen,
                "isPk=0", "isNull=" + isNull, "comments="}, settings);
    }

    /**
     * Posts every column as request parameters named cids[i].key, where i is the column's position
     * in the argument list, so error messages in the reply line up with that same order.
     */
    private JSONObject addConfig(int tableId, int projId, String[]... columns) throws Exception {
        MockHttpServletRequestBuilder request = post("/common/sysData/config/add")
                .param("tableId", String.valueOf(tableId)).param("projId", String.valueOf(projId));
        for (int i = 0; i < columns.length; i++) {
            for (String setting : columns[i]) {
                // The limit of 2 keeps the empty value of "comments=" as a second element; a plain
                // split would drop it and kv[1] would throw.
                String[] kv = setting.split("=", 2);
                request.param("cids[" + i + "]." + kv[0], kv[1]);
            }
        }
        return json(request);
    }

    /**
     * Maps errMsgData back to one message per posted column, keeping their order; in the tests
     * below, a column that passed appears as an empty string.
     */
    private static List<String> errMsgs(JSONObject r) {
        return r.getJSONArray("errMsgData").toJavaList(ColumnConfig.class).stream().map(ColumnConfig::getErrMsg)
                .collect(Collectors.toList());
    }

    /**
     * Three tables are added with a different first argument each, and the projId filter "1,2" is
     * expected to count only two of them.
     */
    @Test
    void tableConfigsAreListedPagedAndFilteredByProject() throws Exception {
        mvc.perform(get("/common/sysData")).andExpect(view().name("common/sysData/sysData"));
        int ds = addDataSource(1, "甲");
        addTable(1, ds, "t_user", null);
        addTable(2, ds, "t_order", null);
        addTable(3, ds, "t_other", null);
        // offset 1 with limit 1 returns a single row, while total still reports every match.
        JSONObject page = json(get("/common/sysData/list").param("offset", "1").param("limit", "1").param("projId", "1,2"));
        assertEquals(2, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("rows").size());
        assertEquals(3, json(get("/common/sysData/list").param("offset", "0").param("limit", "10")).getIntValue("total"));
        // Leaving out offset is expected to give the same total as offset 0.
        assertEquals(3, json(get("/common/sysData/list").param("limit", "10")).getIntValue("total"));
    }

    /**
     * The lookups chain: the project ID picks the data source list, and the data source's code is
     * then sent as dsId to list its tables.
     */
    @Test
    void addPageLookupsFollowProjectDataSourceAndTable() throws Exception {
        int ds = addDataSource(1, "甲");
        JSONArray projNames = postJson("/common/sysData/projNames", "{}").getJSONArray("data");
        assertEquals("甲", projNames.getJSONObject(0).getString("projName"));
        JSONObject projInfo = postJson("/common/sysData/projInfo", "{\"projId\":1}").getJSONArray("data").getJSONObject(0);
        assertEquals("1", projInfo.getString("code"));
        assertEquals("privetro_tgt", projInfo.getString("text"));
        JSONObject dsInfo = postJson("/common/sysData/dsInfo", "{\"projId\":1}").getJSONArray("data").getJSONObject(0);
        assertEquals(String.valueOf(ds), dsInfo.getString("code"));
        JSONArray tables = postJson("/common/sysData/tableInfo", "{\"dsId\":" + ds + "}").getJSONArray("data");
        // Table entries use a "name:comment" code, the same form the save request below sends as
        // tableName.
        assertEquals("t_user:用户", tables.getJSONObject(1).getString("code"));
    }

    @Test
    void saveKeepsTheTableNameAndRefusesADuplicate() throws Exception {
        mvc.perform(get("/common/sysData/add")).andExpect(view().name("common/sysData/add"));
        int ds = addDataSource(1, "甲");
        // Flat name/value pairs, read two at a time by the loop below.
        String[] params = {"projId", "1", "dsId", String.valueOf(ds), "tableName", "t_user:用户"};
        MockHttpServletRequestBuilder save = post("/common/sysData/save");
        for (int i = 0; i < params.length; i += 2) {
            save.param(params[i], params[i + 1]);
        }
        assertTrue(json(save).getBoolean("success"));
        Map<String, Object> row = jdbc.queryForMap("SELECT TABLE_NAME, STATE, CURR_IDX FROM sys_data");
        // The stored name keeps only the part before the colon of "t_user:用户".
        assertEquals("t_user", row.get("TABLE_NAME"));
        assertEquals(0, row.get("STATE"));
        assertEquals(0L, row.get("CURR_IDX"));
        // Sending the very same request again must be refused with the duplicate message instead
        // of adding a second row.
        JSONObject duplicate = json(save);
        assertFalse(duplicate.getBoolean("success"));
        assertEquals("数据已存在！", duplicate.getString("errMsg"));
    }

    @Test
    void editKeepsEveryColumn() throws Exception {
        int id = addTable(1, 2, "t_user", CACHE_CONFIG);
        mvc.perform(get("/common/sysData/edit/" + id)).andExpect(view().name("common/sysData/tableInfo/edit"))
                .andExpect(model().attributeExists("tableInfo"));
        // OPER_TIME is pinned to the value the update posts as operTime, so the whole-row
        // comparison does not fail on a time column.
        jdbc.update("UPDATE sys_data SET OPER_TIME = '2026-01-02 03:04:05'");
        Map<String, Object> before = jdbc.queryForMap("SELECT * FROM sys_data");
        json(post("/common/sysData/update").param("tableId", String.valueOf(id)).param("projId", "1").param("dsId", "2")
                .param("tableName", "t_user").param("state", "1").param("currIdx", "0").param("eConfig", "{}")
                .param("cConfig", CACHE_CONFIG).param("operTime", "2026-01-02 03:04:05"));
        // E_CONFIG is the only column the update is expected to change; every other column must
        // come back as it was read.
        before.put("E_CONFIG", "{}");
        assertEquals(before, jdbc.queryForMap("SELECT * FROM sys_data"));
    }

    @Test
    void oneOrManyTableConfigsAreRemoved() throws Exception {
        int first = addTable(1, 2, "a", null);
        int second = addTable(1, 2, "b", null);
        int third = addTable(1, 2, "c", null);
        assertTrue(json(post("/common/sysData/remove").param("id", String.valueOf(first))).getBoolean("success"));
        // Removing an ID that is already gone reports failure instead of success.
        assertFalse(json(post("/common/sysData/remove").param("id", String.valueOf(first))).getBoolean("success"));
        // Both IDs go under the single name ids[], which is how the batch endpoint receives them.
        json(post("/common/sysData/batchRemove").param("ids[]", String.valueOf(second), String.valueOf(third)));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sys_data", Integer.class));
    }

    @Test
    void tableDetailsListTheColumnsOfAConfiguredTable() throws Exception {
        // The table is added under a data source from addDataSource, so its columns can be listed.
        addTable(1, addDataSource(1, "甲"), "t_user", null);
        // The projName parameter carries the table name here, and the reply is read as UTF-8 so
        // the Chinese column comment compares correctly.
        JSONArray columns = JSON.parseArray(mvc.perform(get("/common/sysData/tableDetails").param("projName", "t_user"))
                .andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(4, columns.size());
        assertEquals("USER_NAME", columns.getJSONObject(1).getString("code"));
        assertEquals("姓名", columns.getJSONObject(1).getString("text"));
    }

    @Test
    void configPageReadsTheColumnsAndItsLookups() throws Exception {
        mvc.perform(get("/common/sysData/config")).andExpect(view().name("common/sysData/config"));
        int ds = addDataSource(1, "甲");
        json(get("/rs/cache/flush"));
        // t_user carries CACHE_CONFIG, so it is the only table another table can draw cache data
        // from.
        int user = addTable(1, ds, "t_user", CACHE_CONFIG);
        int order = addTable(1, ds, "t_order", null);
        JSONObject r = postJson("/common/sysData/config/list", "{\"tableId\":" + order + "}");
        assertEquals("甲", r.getString("projName"));
        List<ColumnConfig> columns = r.getJSONArray("data").toJavaList(ColumnConfig.class);
        assertEquals(7, columns.size());
        ColumnConfig orderId = columns.get(0);
        // The first column of t_order is expected as varchar(36), length 36, not a key, with
        // isNull 1.
        assertEquals(Arrays.asList("varchar(36)", 36, 0, 1), Arrays.asList(orderId.getColType(), orderId.getColLen(), orderId.getIsPk(), orderId.getIsNull()));
        ColumnConfig payTime = columns.get(4);
        // A datetime column reports a length of 0.
        assertEquals(Arrays.asList("datetime", 0), Arrays.asList(payTime.getColType(), payTime.getColLen()));
        assertEquals(Integer.valueOf(10), columns.get(1).getColLen());
        assertTrue(columns.stream().allMatch(column -> "mysql".equals(column.getDbType())));

        JSONObject numbers = postJson("/common/sysData/dataTypes", "{}").getJSONArray("data").getJSONObject(0);
        assertEquals("数字", numbers.getString("type"));
        assertEquals(2, numbers.getJSONArray("data").size());
        // Asked from t_order, the cache table list holds just t_user, coded by its table ID.
        JSONArray cacheTables = postJson("/common/sysData/config/cache/tables", "{\"tableId\":" + order + "}").getJSONArray("data");
        assertEquals(String.valueOf(user), cacheTables.getJSONObject(0).getString("code"));
        assertEquals(1, cacheTables.size());
        // Cache fields of t_user come from its stored config, where ID is marked cache 1.
        JSONArray cacheFields = postJson("/common/sysData/config/cache/fields", "{\"tableId\":" + user + "}").getJSONArray("data");
        assertEquals("ID", cacheFields.getJSONObject(0).getString("code"));

        // "A:2, B" is split into name/rate pairs: the space is trimmed, B without a rate gets "1",
        // and nodeName is built from index as cids[2].enumValues.
        mvc.perform(get("/common/sysData/enumEdit").param("index", "2").param("value", "A:2, B"))
                .andExpect(view().name("common/sysData/enumEdit")).andExpect(model().attribute("nodeName", "cids[2].enumValues"))
                .andExpect(model().attribute("enumValues", Arrays.asList(map("A", "2"), map("B", "1"))));
        // A colon with nothing after it keeps the rate as an empty string instead of defaulting
        // it.
        mvc.perform(get("/common/sysData/enumEdit").param("index", "0").param("value", "A:"))
                .andExpect(model().attribute("enumValues", Arrays.asList(map("A", ""))));
    }

    /**
     * Builds the name/rate pair that the enumEdit model list is compared against by equality.
     */
    private static Map<String, Object> map(String name, String rate) {
        return com.google.common.collect.ImmutableMap.of("name", name, "rate", rate);
    }

    /**
     * Five columns covering uuid, cacheData, enum, time range and paste all pass, so the table's
     * STATE becomes 1.
     */
    @Test
    void aValidConfigIsStoredWithStateOne() throws Exception {
        int ds = addDataSource(1, "甲");
        int user = addTable(1, ds, "t_user", CACHE_CONFIG);
        int order = addTable(1, ds, "t_order", null);
        JSONObject r = addConfig(order, 1, col("ORDER_ID", 36, 0, "dataType=uuid", "dbType=mysql"),
                col("USER_ID", 10, 1, "dataType=cacheData", "cacheTableId=" + user, "cacheField=ID"),
                col("STATUS", 8, 1, "dataType=enum", "enumValues={A:2,B:1}"),
                col("PAY_TIME", 19, 1, "dataType=rngTime", "minTime=2026-01-01", "maxTime=2026-01-02 12:00:00"),
                col("CODE", 10, 1, "dataType=paste", "pasteField=STATUS"));
        assertTrue(r.getBoolean("success"), r.toJSONString());
        Map<String, Object> row = jdbc.queryForMap("SELECT STATE, C_CONFIG FROM sys_data WHERE TABLE_ID = ?", order);
        assertEquals(1, row.get("STATE"));
        List<ColumnConfig> stored = JSON.parseArray((String) row.get("C_CONFIG"), ColumnConfig.class);
        // Saving assigns cache group 0 to the only cacheData column and copies the request's
        // projId into each stored column.
        assertEquals(Integer.valueOf(0), stored.get(1).getCacheGroup());
        assertEquals(Integer.valueOf(1), stored.get(1).getProjId());
        assertEquals("mysql", stored.get(0).getDbType());
    }

    @Test
    void cacheCheckNamesMissingAndCrossReferencedCacheTables() throws Exception {
        int ds = addDataSource(1, "甲");
        // cacheTableId starts as 0 because t_order's ID is not known yet; the SQL below swaps in
        // the real ID afterwards.
        int user = addTable(1, ds, "t_user", "[{\"colName\":\"ID\",\"dataType\":\"cacheData\",\"cacheTableId\":0,\"cache\":1}]");
        int order = addTable(1, ds, "t_order", CACHE_CONFIG);
        jdbc.update("UPDATE sys_data SET C_CONFIG = REPLACE(C_CONFIG, '\"cacheTableId\":0', ?) WHERE TABLE_ID = ?",
                "\"cacheTableId\":" + order, user);
        // The cache is flushed after the direct SQL edit so the next request reads the changed
        // config.
        json(get("/rs/cache/flush"));

        // t_user already depends on t_order, so pointing t_order back at t_user closes a cycle in
        // which no table is free of cache data.
        JSONObject cross = addConfig(order, 1, col("ID", 10, 1, "dataType=cacheData", "cacheTableId=" + user, "cacheField=ID", "cache=1"));
        assertEquals("必须至少有一个不依赖任何缓存数据的表配置;缓存配置存在交叉引用", cross.getString("errMsg"));
        // Each relay entry is printed as code>text and sorted, so the check does not depend on
        // reply order.
        List<String> relay = cross.getJSONArray("relayData").stream().map(d -> ((JSONObject) d).getString("code") + ">"
                + ((JSONObject) d).getString("text")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("t_order>t_user", "t_user>t_order"), relay);

        int free = addTable(1, ds, "t_free", CACHE_CONFIG);
        // An unknown table ID gives the missing-table message, and the cycle message still follows
        // it, since t_user still points at t_order.
        JSONObject missing = addConfig(order, 1, col("ID", 10, 1, "dataType=cacheData", "cacheTableId=999", "cacheField=ID"));
        assertEquals("配置对应缓存表不存在;缓存配置存在交叉引用", missing.getString("errMsg"));
        // t_free depends on nothing, so pointing t_order at it is accepted.
        assertTrue(addConfig(order, 1, col("ID", 10, 1, "dataType=cacheData", "cacheTableId=" + free, "cacheField=ID")).getBoolean("success"));
    }

    @Test
    void blankCheckNamesTheMissingSettingOfEachType() throws Exception {
        int ds = addDataSource(1, "甲");
        int cache = addTable(1, ds, "t_user", CACHE_CONFIG);
        int table = addTable(1, ds, "t_order", null);
        JSONObject r = addConfig(table, 1, col("A", 10, 0), col("B", 10, 1, "dataType=allNum"), col("C", 10, 1, "dataType=mixed"),
                col("D", 19, 1, "dataType=birthday"), col("E", 19, 1, "dataType=laterTime", "maxTime=2026-01-01"),
                col("F", 10, 1, "dataType=cacheData"), col("G", 10, 1, "dataType=cacheData", "cacheTableId=" + cache, "cacheField=NO"),
                col("H", 10, 1, "dataType=paste"), col("I", 10, 1, "dataType=enum"), col("J", 10, 1),
                col("K", 10, 1, "dataType=paste", "pasteField=NO"), col("L", 10, 1, "dataType=allStr", "length=5", "cacheTableId=999"));
        assertFalse(r.getBoolean("success"));
        assertEquals(Arrays.asList("非空字段配置不能为空;", "数字区间最小值配置不能为空;数字区间最大值配置不能为空；", "长度配置不能为空；",
                "时间区间最小值配置不能为空；时间区间最大值配置不能为空；", "时间字段配置不能为空；", "缓存表配置不能为空；缓存字段配置不能为空；",
                "缓存依赖表对应字段配置不能为空；", "复制字段配置不能为空；", "枚举值配置不能为空；", "", "被复制字段的数据类型不能为空；", ""), errMsgs(r));
    }

    @Test
    void lengthAndLogicChecksRefuseTooLongAndInvertedSettings() throws Exception {
        int table = addTable(1, addDataSource(1, "甲"), "t_order", null);
        // Each column exceeds or inverts one limit: length 9 in an 8-wide column, a uuid in 30,
        // maxVal 1000 needing 4 digits in 3 while minVal 5 fits, enum value ABCD longer than 3
        // while AB fits, and a minimum time after the maximum. F's length 8 equals colLen 8 and
        // passes.
        JSONObject r = addConfig(table, 1, col("A", 8, 1, "dataType=allStr", "length=9"), col("B", 30, 1, "dataType=uuid"),
                col("C", 3, 1, "dataType=allNum", "minVal=5", "maxVal=1000"), col("D", 3, 1, "dataType=enum", "enumValues={ABCD:1,AB:2}"),
                col("E", 19, 1, "dataType=regTime", "minTime=2026-02-01", "maxTime=2026-01-01"), col("F", 8, 1, "dataType=mixed", "length=8"));
        assertEquals(Arrays.asList("字段配置长度不能超过字段长度；", "字段长度小于UUID长度（UUID长度：36）；",
                "数字区间最大值长度不能超过字段长度；", "ABCD枚举值长度过长；", "时间区间最小值必须小于最大值；", ""), errMsgs(r));
    }

    @Test
    void cacheColumnsSharingANamePrefixShareAGroup() throws Exception {
        int ds = addDataSource(1, "甲");
        int user = addTable(1, ds, "t_user", "[{\"colName\":\"ID\",\"colLen\":10,\"dataType\":\"sum\",\"minVal\":1,\"maxVal\":9,\"cache\":1},"
                + "{\"colName\":\"USER_NAME\",\"colLen\":10,\"dataType\":\"name\",\"cache\":1}]");
        int order = addTable(1, ds, "t_order", null);
        String[] cacheId = {"dataType=cacheData", "cacheTableId=" + user, "cacheField=ID"};
        String[] cacheName = {"dataType=cacheData", "cacheTableId=" + user, "cacheField=USER_NAME"};
        // SELLER_NAME is posted before BUYER_NAME, so a shared group must come from the BUYER and
        // SELLER name prefixes and not from column position.
        assertTrue(addConfig(order, 1, col("BUYER_ID", 10, 1, cacheId), col("SELLER_ID", 10, 1, cacheId),
                col("SELLER_NAME", 10, 1, cacheName), col("BUYER_NAME", 10, 1, cacheName)).getBoolean("success"));
        List<ColumnConfig> stored = JSON.parseArray(jdbc.queryForObject("SELECT C_CONFIG FROM sys_data WHERE TABLE_ID = ?",
                String.class, order), ColumnConfig.class);
        assertEquals(stored.get(0).getCacheGroup(), stored.get(3).getCacheGroup());
        assertEquals(stored.get(1).getCacheGroup(), stored.get(2).getCacheGroup());
        assertNotEquals(stored.get(0).getCacheGroup(), stored.get(1).getCacheGroup());
    }

    /**
     * Both guide pages only need to render their views; no data is set up.
     */
    @Test
    void guidePagesLeadOn() throws Exception {
        mvc.perform(get("/common/sysData/startCont")).andExpect(view().name("common/sysData/tableInfo/start"));
        mvc.perform(get("/common/sysData/skip")).andExpect(view().name("common/sysData/tableInfo/skip"));
    }
}
