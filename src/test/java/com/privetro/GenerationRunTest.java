/*
 * Drives a data-generation run end to end. It configures one data source with three target tables
 * whose column configs say how each value is made, then posts a start request with a per-table
 * count per day and a time range. It then waits for the background worker and checks the target
 * rows, the CURR_IDX progress in sys_data and the monitor endpoint. Run state lives in static
 * ContextUtils fields shared by the controller and the worker. Each test therefore waits for the
 * worker before asserting, and a second start is refused while a run is active.
 */
package com.privetro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.privetro.core.domain.FlowData;
import com.privetro.core.utils.ContextUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/**
 * The generation run, its state and its monitor.
 */
class GenerationRunTest extends BaseTest {

    private static String cfg(String colName, String dataType, String settings) {
        // Builds one column config. settings is a raw JSON fragment added after a comma, and an
        // empty one is left out, so cfg("P", "prov", "") gives {"colName":"P","dataType":"prov"}.
        return "{\"colName\":\"" + colName + "\",\"dataType\":\"" + dataType + "\"" + (settings.isEmpty() ? "" : "," + settings) + "}";
    }

    /**
     * Data source and table ids set by configure and used when posting starts.
     */
    private int ds;
    private int user;
    private int order;
    private int misc;

    private void configure() {
        // Created here because reset only drops t_misc.
        jdbc.execute("CREATE TABLE privetro_tgt.t_misc (S1 VARCHAR(10), S2 VARCHAR(10), P VARCHAR(10), C VARCHAR(10), A VARCHAR(10))");
        ds = addDataSource(1, "甲");
        // ID counts up from minVal, since 100 rows land on 100 to 199. ID and USER_NAME are
        // cached, so t_order's cacheData columns can take existing user pairs.
        user = addTable(1, ds, "t_user", "[" + cfg("ID", "sum", "\"minVal\":100,\"maxVal\":100000,\"cache\":1")
                + "," + cfg("USER_NAME", "name", "\"cache\":1") + "," + cfg("AGE", "allNum", "\"minVal\":18,\"maxVal\":60")
                + "," + cfg("CREATE_TIME", "regTime", "\"minTime\":\"2026-01-01\",\"maxTime\":\"2026-01-31 23:59:59\"") + "]");
        // USER_ID and USER_NAME read t_user's cache in the same group, which keeps each pair from
        // one user row. STATUS is weighted A:3 to B:1, CODE copies STATUS, and PAY_TIME falls
        // between BIRTHDAY and maxTime.
        order = addTable(1, ds, "t_order", "[" + cfg("ORDER_ID", "uuid", "")
                + "," + cfg("USER_ID", "cacheData", "\"cacheTableId\":" + user + ",\"cacheField\":\"ID\",\"cacheGroup\":0")
                + "," + cfg("USER_NAME", "cacheData", "\"cacheTableId\":" + user + ",\"cacheField\":\"USER_NAME\",\"cacheGroup\":0")
                + "," + cfg("STATUS", "enum", "\"enumValues\":\"{A:3,B:1}\"") + "," + cfg("CODE", "paste", "\"pasteField\":\"STATUS\"")
                + "," + cfg("PAY_TIME", "laterTime", "\"createTime\":\"BIRTHDAY\",\"maxTime\":\"2001-01-01\"")
                + "," + cfg("BIRTHDAY", "birthday", "\"minTime\":\"1990-01-01\",\"maxTime\":\"2000-12-31\"") + "]");
        misc = addTable(1, ds, "t_misc", "[" + cfg("S1", "allStr", "\"length\":6") + "," + cfg("S2", "mixed", "\"length\":8")
                + "," + cfg("P", "prov", "") + "," + cfg("C", "city", "") + "," + cfg("A", "area", "") + "]");
    }

    /**
     * Posts tableInfoList[i] as tableId, countPerDay, startTime, endTime; null leaves a field out.
     */
    private JSONObject start(Object[]... tables) throws Exception {
        // The indexed parameter names bind to a list of table entries. A null value skips that
        // field, so the server sees it as missing.
        MockHttpServletRequestBuilder request = post("/common/sysData/task/start");
        String[] fields = {"tableId", "countPerDay", "startTime", "endTime"};
        for (int i = 0; i < tables.length; i++) {
            for (int j = 0; j < fields.length; j++) {
                if (null != tables[i][j]) {
                    request.param("tableInfoList[" + i + "]." + fields[j], String.valueOf(tables[i][j]));
                }
            }
        }
        return json(request);
    }

    /**
     * Waits for the run's thread, which may still finish its batch after the state went to 0.
     */
    private void awaitEnd() throws InterruptedException {
        // The worker is found by its thread name and joined for up to a minute. If no such thread
        // exists, the loop does nothing and only the state is checked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("data-executor".equals(thread.getName())) {
                thread.join(60000);
            }
        }
        // currState is a boxed Integer, so it is compared against Integer.valueOf(0).
        assertEquals(Integer.valueOf(0), ContextUtils.currState);
    }

    private int count(String sql) {
        return jdbc.queryForObject(sql, Integer.class);
    }

    @Test
    void taskPageGroupsTheProjectsTablesBySchemaInCacheOrder() throws Exception {
        // The task page renders before any configuration exists.
        mvc.perform(get("/common/sysData/task")).andExpect(view().name("common/sysData/task"));
        configure();
        JSONArray groups = postJson("/common/sysData/task/tableInfo", "{\"projId\":1}").getJSONArray("data");
        assertEquals(1, groups.size());
        assertEquals("privetro_tgt", groups.getJSONObject(0).getString("schemaName"));
        JSONArray tables = groups.getJSONObject(0).getJSONArray("tableData");
        assertEquals(3, tables.size());
        // Joins the table names in the returned order and checks that t_user, the cache source,
        // comes before t_order, which reads its cache.
        assertTrue(tables.toJavaList(JSONObject.class).stream().map(t -> t.getString("tableName")).reduce("", String::concat)
                .matches(".*t_user.*t_order.*"));
    }

    @Test
    void aRunFillsTheTablesWithConfiguredValuesAndTheNextRunContinues() throws Exception {
        configure();
        // Each table covers two calendar days at 50 per day, giving 100 rows. t_order is posted
        // before t_user but still finds the user cache, so the run orders tables itself.
        assertTrue(start(new Object[]{order, 50, "2026-12-01 00:00:00", "2026-12-02 00:00:00"},
                new Object[]{misc, 50, "2026-12-01", "2026-12-02"}, new Object[]{user, 50, "2026-12-01", "2026-12-02"}).getBoolean("success"));
        awaitEnd();
        // Exactly 100 distinct ids inside 100 to 199 shows the ids are consecutive from minVal.
        assertEquals(100, count("SELECT COUNT(DISTINCT ID) FROM privetro_tgt.t_user WHERE ID BETWEEN 100 AND 199 AND AGE BETWEEN 18 AND 60 "
                + "AND CREATE_TIME BETWEEN '2026-01-01' AND '2026-01-31 23:59:59' AND CHAR_LENGTH(USER_NAME) BETWEEN 2 AND 3"));
        // The join on both ID and USER_NAME proves each order's pair came from a single cached
        // user row.
        assertEquals(100, count("SELECT COUNT(DISTINCT o.ORDER_ID) FROM privetro_tgt.t_order o JOIN privetro_tgt.t_user u "
                + "ON u.ID = o.USER_ID AND u.USER_NAME = o.USER_NAME WHERE o.CODE = o.STATUS AND CHAR_LENGTH(o.ORDER_ID) = 36 "
                + "AND o.BIRTHDAY BETWEEN '1990-01-01' AND '2000-12-31' AND o.PAY_TIME BETWEEN o.BIRTHDAY AND '2001-01-01'"));
        // With weights 3:1, A must outnumber B.
        assertTrue(count("SELECT SUM(STATUS = 'A') - SUM(STATUS = 'B') FROM privetro_tgt.t_order") > 0);
        assertEquals(100, count("SELECT COUNT(*) FROM privetro_tgt.t_misc WHERE S1 REGEXP '^[A-Za-z]{6}$' "
                + "AND S2 REGEXP '^[A-Za-z0-9]{8}$' AND P <> '' AND C <> '' AND A <> ''"));
        // CURR_IDX records every row written for each table.
        assertEquals(Arrays.asList(100L, 100L, 100L), jdbc.queryForList("SELECT CURR_IDX FROM sys_data", Long.class));

        JSONObject monitor = postJson("/common/sysData/monitor/data", "{}").getJSONObject("data");
        // The overall percent uses two decimals, the same format as formatDecimal with scale 2.
        assertEquals("100.00", monitor.getString("percent"));
        List<String> tableNames = monitor.getJSONArray("tableNames").toJavaList(String.class);
        assertEquals(3, tableNames.size());
        assertTrue(tableNames.indexOf("t_user") < tableNames.indexOf("t_order"));

        // The second run continues the numbering from CURR_IDX. After 100 + 10 rows, the highest
        // id is 100 + 110 - 1 = 209.
        start(new Object[]{user, 10, "2026-12-05", "2026-12-05"});
        awaitEnd();
        assertEquals(209, count("SELECT MAX(ID) FROM privetro_tgt.t_user"));
        assertEquals(110, count("SELECT CURR_IDX FROM sys_data WHERE TABLE_ID = " + user));
    }

    @Test
    void tablesWithoutACountOrWithoutTheirCacheTableAreLeftOut() throws Exception {
        configure();
        // t_order is left out because its cache table t_user is not in this run. t_misc still
        // writes its 5 rows.
        start(new Object[]{order, 5, "2026-12-01", "2026-12-01"}, new Object[]{misc, 5, "2026-12-01", "2026-12-01"});
        awaitEnd();
        assertEquals(0, count("SELECT COUNT(*) FROM privetro_tgt.t_order"));
        assertEquals(5, count("SELECT COUNT(*) FROM privetro_tgt.t_misc"));
        jdbc.update("DELETE FROM privetro_tgt.t_misc");

        // t_user runs over three calendar dates at 7 each, giving 21 rows even though the range
        // spans only 26 hours. t_misc has no count, so it writes nothing.
        start(new Object[]{user, 7, "2026-12-01 23:00:00", "2026-12-03 01:00:00"}, new Object[]{misc, null, "2026-12-01", null});
        awaitEnd();
        assertEquals(21, count("SELECT COUNT(*) FROM privetro_tgt.t_user"));
        assertEquals(0, count("SELECT COUNT(*) FROM privetro_tgt.t_misc"));
        // E_CONFIG stores only the posted fields as JSON, so a skipped field does not appear.
        assertEquals("{\"startTime\":\"2026-12-01\"}", jdbc.queryForObject("SELECT E_CONFIG FROM sys_data WHERE TABLE_ID = " + misc, String.class));
        JSONArray tables = postJson("/common/sysData/task/tableInfo", "{\"projId\":1}").getJSONArray("data").getJSONObject(0)
                .getJSONArray("tableData");
        // The countPerDay shown on the task page is read back from the saved config.
        assertTrue(tables.toJavaList(JSONObject.class).stream().anyMatch(t -> "t_user".equals(t.getString("tableName"))
                && 7 == t.getIntValue("countPerDay")));
    }

    @Test
    void aRunStopsWhenTheStateIsSetToZeroAndNoStartRunsBesideIt() throws Exception {
        configure();
        // A count this large keeps the worker busy long enough to check state, refuse a second
        // start and then stop it.
        start(new Object[]{user, 200000, "2026-12-01", "2026-12-01"});
        assertEquals(1, json(post("/common/sysData/task/state")).getIntValue("data"));
        JSONObject refused = start(new Object[]{user, 5, "2026-12-02", "2026-12-02"});
        assertFalse(refused.getBoolean("success"));
        assertEquals("任务正在运行！", refused.getString("errMsg"));
        // E_CONFIG still holds the first start's count, so the refused start saved nothing.
        assertTrue(jdbc.queryForObject("SELECT E_CONFIG FROM sys_data WHERE TABLE_ID = " + user, String.class).contains("200000"));
        // Setting state 0 asks the worker to stop. It may still finish its batch, so the test
        // waits for the thread.
        mvc.perform(post("/common/sysData/task/state/edit").contentType("application/json").content("{\"state\":0}"));
        awaitEnd();
        assertEquals(0, json(post("/common/sysData/task/state")).getIntValue("data"));
        int written = count("SELECT COUNT(*) FROM privetro_tgt.t_user");
        assertTrue(written < 200000);
        // The progress saved after a stop equals the rows actually written, so a later run can
        // continue from it.
        assertEquals(written, count("SELECT CURR_IDX FROM sys_data WHERE TABLE_ID = " + user));

        assertTrue(start(new Object[]{user, 5, "2026-12-02", "2026-12-02"}).getBoolean("success"));
        awaitEnd();
        // The new ids continue from written, so ids 100 to written + 104 cover written + 5
        // distinct values.
        assertEquals(written + 5, count("SELECT COUNT(DISTINCT ID) FROM privetro_tgt.t_user WHERE ID BETWEEN 100 AND " + (written + 104)));
        assertEquals(written + 5, count("SELECT CURR_IDX FROM sys_data WHERE TABLE_ID = " + user));
    }

    @Test
    void monitorGivesTheOverallAndEachTablesPercent() throws Exception {
        mvc.perform(get("/common/sysData/monitor")).andExpect(view().name("common/sysData/monitor"));
        // The monitor reads ContextUtils' context map, so setting it directly gives known progress
        // without a run.
        LinkedHashMap<Integer, FlowData> contextMap = Maps.newLinkedHashMap();
        contextMap.put(1, flow("a", 200, 50));
        contextMap.put(2, flow("b", 100, 100));
        ContextUtils.setContextMap(contextMap);
        JSONObject data = postJson("/common/sysData/monitor/data", "{}").getJSONObject("data");
        // Table a has done 150 of 200 and b none of 100, so 150 of 300 overall gives "50.00".
        // tablePercent 75 and left 50 match the first entry, a.
        assertEquals("50.00", data.getString("percent"));
        assertEquals("75.00", data.getString("tablePercent"));
        assertEquals(150, data.getIntValue("curr"));
        assertEquals(50, data.getIntValue("left"));
        assertEquals(Arrays.asList(75.0, 0.0), data.getJSONArray("tableCounts").toJavaList(Double.class));
    }

    /**
     * Only total and leftCnt are set. The done count in the monitor is total minus leftCnt.
     */
    private static FlowData flow(String tableName, int total, int leftCnt) {
        FlowData flowData = new FlowData();
        flowData.setTableName(tableName);
        flowData.setTotal(total);
        flowData.setLeftCnt(leftCnt);
        return flowData;
    }
}
