/*
 * Covers startup state, the home pages, the cache layer and the dictionary pages. CacheUtils keeps
 * static maps, TASK_MAP and CACHE_DATA_MAP, that live as long as the test context. Tests that read
 * cached values therefore flush, or remove an entry, before reading, rather than relying on
 * earlier tests. Dictionary rows are inserted straight through JdbcTemplate and read back through
 * the controllers, RenderUtils or CacheUtils.
 */
package com.privetro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privetro.common.cache.CacheUtils;
import com.privetro.common.cache.RenderUtils;
import com.privetro.common.config.CacheConfig;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.privetro.common.mybatis.mapper.SysDictMapper;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.common.mybatis.pojo.Tree;
import com.privetro.common.utils.BuildTree;
import com.privetro.common.utils.CommonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/**
 * Start, home, cache and dictionary.
 */
class HomeCacheDictTest extends BaseTest {

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private SysDictMapper sysDictMapper;

    /**
     * Returns the new row's id by taking MAX(ID) after the insert.
     */
    private int addDict(String type, String code, String text, int orderIdx) {
        jdbc.update("INSERT INTO sys_dict (TYPE, CODE, TEXT, ORDER_IDX) VALUES (?, ?, ?, ?)", type, code, text, orderIdx);
        return jdbc.queryForObject("SELECT MAX(ID) FROM sys_dict", Integer.class);
    }

    @Test
    void startLoadsSchemaAndCaches() {
        // The data-type seed rows that reset keeps are present after startup.
        assertEquals(17, jdbc.queryForObject("SELECT COUNT(*) FROM sys_dict WHERE CODE = '数据类型'", Integer.class));
        // Startup registered loaders for project and table info.
        assertTrue(CacheUtils.TASK_MAP.containsKey(CacheConfig.PROJ_INFO));
        assertTrue(CacheUtils.TASK_MAP.containsKey(CacheConfig.TABLE_INFO));
    }

    @Test
    void mapperWritesJoinTheTransaction() {
        // The mapper inserts inside a managed transaction that is then marked rollback-only. A
        // count of 0 afterwards proves the mapper used the transaction's connection.
        new TransactionTemplate(transactionManager).execute(status -> {
            SysDict sysDict = new SysDict("1", "回滚");
            sysDict.setType("事务");
            sysDictMapper.insert(sysDict);
            status.setRollbackOnly();
            return null;
        });
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sys_dict WHERE TYPE = '事务'", Integer.class));
    }

    @Test
    void homeShowsMenuTreeAndWelcome() throws Exception {
        mvc.perform(get("/")).andExpect(redirectedUrl("/index"));
        String html = mvc.perform(get("/index")).andExpect(view().name("index_v1")).andReturn().getResponse().getContentAsString();
        // The (?s) flag lets .* cross newlines. The pattern checks that the menu heading's first
        // nested link opens the dictionary page.
        assertTrue(html.matches("(?s).*<span>系统管理</span>\\s*<ul>\\s*<li>\\s*<a href=\"/common/sysDict\".*"));
        assertTrue(html.contains("/img/head.jpg"));
        mvc.perform(get("/main")).andExpect(view().name("main"));
        mvc.perform(get("/img/head.jpg")).andExpect(content().contentType("image/jpeg"));
    }

    @Test
    void projectNamesShowAfterFlushAndRenderByType() throws Exception {
        addDict("项目名称", "7", "七号", 0);
        // The new project row only reaches the PROJ_INFO cache after a flush.
        assertTrue(json(get("/rs/cache/flush")).getBoolean("success"));
        JSONObject data = json(get("/rs/cache/data").param("type", "PROJ_INFO"));
        // Cache data rows use an upper-case VALUE key, while the config endpoint returns code and
        // text.
        assertEquals("七号", data.getJSONArray("data").getJSONObject(0).getString("VALUE"));
        assertEquals(1, data.getIntValue("count"));
        JSONArray config = postJson("/common/store/config", "{\"type\":\"PROJ_INFO\"}").getJSONArray("data");
        assertEquals("7", config.getJSONObject(0).getString("code"));
        assertEquals("七号", config.getJSONObject(0).getString("text"));
    }

    @Test
    void registeredStoresOfEachKindLoad() throws Exception {
        addDict("测试", "k", "值", 0);
        json(get("/rs/cache/flush"));
        // T_JDBC and T_CONFIG both read the dictionary row added above. T_ENUM and T_REFLECT give
        // values from their own definitions.
        assertEquals("值", RenderUtils.render("T_JDBC", "k"));
        assertEquals("值", RenderUtils.render("T_CONFIG", "k"));
        assertEquals("绿", RenderUtils.render("T_ENUM", "g"));
        assertEquals("方", RenderUtils.render("T_REFLECT", "s"));
    }

    @Test
    void cacheLoadsAMissingKeyOnDemandAndFlushReplacesEntries() throws Exception {
        addDict("测试", "k", "旧", 0);
        // Removing the entry forces getCache to load T_CONFIG on demand.
        CacheUtils.CACHE_DATA_MAP.remove("T_CONFIG");
        assertEquals("旧", CacheUtils.getCache("T_CONFIG").get("k"));
        jdbc.update("UPDATE sys_dict SET TEXT = '新' WHERE TYPE = '测试'");
        // An update in the database is not seen until the cache is flushed.
        assertEquals("旧", CacheUtils.getCache("T_CONFIG").get("k"));
        CacheUtils.flush();
        assertEquals("新", CacheUtils.getCache("T_CONFIG").get("k"));
    }

    @Test
    void renderNamesUnknownKeysAndCodes() {
        // An unknown key or an unknown code renders the given value in parentheses.
        assertEquals("未知类型(1)", RenderUtils.render("NO_SUCH_KEY", 1));
        assertEquals("未知类型(x)", RenderUtils.render("T_ENUM", "x"));
        // The count is a Long, so it is compared with 0L.
        assertEquals(0L, CacheUtils.configList("NO_SUCH_KEY").get("count"));
    }

    @Test
    void buildTreeNestsChildrenUnderParents() {
        Tree<Object> root = node("1", "0");
        Tree<Object> child = node("2", "1");
        Tree<Object> grandChild = node("3", "2");
        // Children are listed before their parents, which shows the build does not depend on input
        // order. "0" is the top-level parent id.
        List<Tree<Object>> top = BuildTree.buildList(Arrays.asList(grandChild, child, root), "0");
        assertEquals(Arrays.asList(root), top);
        assertEquals(Arrays.asList(child), root.getChildren());
        assertEquals(Arrays.asList(grandChild), child.getChildren());
    }

    @Test
    void loopMatchSkipsMainEntriesWithoutTheMatchValue() {
        Map<String, Object> matched = Maps.newHashMap(ImmutableMap.of("id", 1));
        Map<String, Object> unmatched = Maps.newHashMap();
        // The "name" from the sub-list entry with a matching "id" is copied into the main map. A
        // map without "id" is left untouched.
        CommonUtils.loopMatch(Arrays.asList(matched, unmatched), Arrays.asList(ImmutableMap.of("id", 1, "name", "甲")), "id", "name");
        assertEquals("甲", matched.get("name"));
        assertTrue(unmatched.isEmpty());
        SysDict bean = new SysDict("1", "旧");
        SysDict noCode = new SysDict();
        // Works the same way on beans, matching on the code property and copying text.
        CommonUtils.loopMatch(Arrays.asList(bean, noCode), Arrays.asList(new SysDict("1", "新")), "code", "text");
        assertEquals("新", bean.getText());
        assertNull(noCode.getText());
    }

    private Tree<Object> node(String id, String parentId) {
        Tree<Object> tree = new Tree<>();
        tree.setId(id);
        tree.setParentId(parentId);
        return tree;
    }

    @Test
    void dictionaryListIsPagedByPageNumberInTypeOrder() throws Exception {
        mvc.perform(get("/common/sysDict")).andExpect(view().name("common/sysDict/sysDict"));
        addDict("ZZ", "1", "最后", 0);
        // The expected page contents come from the database in TYPE descending order, so they
        // match the list's collation.
        List<String> types = jdbc.queryForList("SELECT TYPE FROM sys_dict ORDER BY TYPE DESC", String.class);
        // offset is a page number starting at 1, not a row offset. The total of 18 is the seed
        // rows plus the one added.
        JSONObject first = json(get("/common/sysDict/list").param("offset", "1").param("limit", "5"));
        assertEquals(18, first.getIntValue("total"));
        assertEquals(types.subList(0, 5), typesOf(first));
        JSONObject second = json(get("/common/sysDict/list").param("offset", "2").param("limit", "5"));
        assertEquals(types.subList(5, 10), typesOf(second));
        JSONObject fourth = json(get("/common/sysDict/list").param("offset", "4").param("limit", "5"));
        // Page 4 at 5 rows per page holds only the last three rows.
        assertEquals(types.subList(15, 18), typesOf(fourth));
    }

    private List<String> typesOf(JSONObject page) {
        return page.getJSONArray("rows").stream().map(row -> ((JSONObject) row).getString("type")).collect(Collectors.toList());
    }

    @Test
    void dictionaryAdd() throws Exception {
        mvc.perform(get("/common/sysDict/view/add")).andExpect(view().name("common/sysDict/add"));
        assertTrue(json(post("/common/sysDict/add").param("type", "性别").param("code", "1").param("text", "男")).getBoolean("success"));
        assertEquals("男", jdbc.queryForObject("SELECT TEXT FROM sys_dict WHERE TYPE = '性别' AND CODE = '1'", String.class));
    }

    @Test
    void dictionaryEdit() throws Exception {
        int id = addDict("性别", "1", "男", 0);
        String html = mvc.perform(get("/common/sysDict/view/edit").param("id", String.valueOf(id)))
                .andExpect(view().name("common/sysDict/edit")).andReturn().getResponse().getContentAsString();
        assertTrue(html.contains("value=\"男\""));
        // Only text is posted, and CODE stays "1", so fields not sent are left unchanged.
        json(post("/common/sysDict/edit").param("id", String.valueOf(id)).param("text", "女"));
        assertEquals("女", jdbc.queryForObject("SELECT TEXT FROM sys_dict WHERE ID = ?", String.class, id));
        assertEquals("1", jdbc.queryForObject("SELECT CODE FROM sys_dict WHERE ID = ?", String.class, id));
    }

    @Test
    void dictionaryDelete() throws Exception {
        int id = addDict("性别", "1", "男", 0);
        int other = addDict("性别", "2", "女", 0);
        postJson("/common/sysDict/del", "{\"rmvIds\":[" + id + "]}");
        assertEquals(Arrays.asList(other), jdbc.queryForList("SELECT ID FROM sys_dict WHERE TYPE = '性别'", Integer.class));
        // An empty id list still reports success.
        assertTrue(postJson("/common/sysDict/del", "{\"rmvIds\":[]}").getBoolean("success"));
    }

    @Test
    void dictionaryRender() throws Exception {
        addDict("性别", "1", "男", 0);
        assertEquals("男", postJson("/common/sysDict/render", "{\"type\":\"性别\",\"code\":\"1\"}").getString("data"));
        // An unknown code gives null data rather than an error.
        assertNull(postJson("/common/sysDict/render", "{\"type\":\"性别\",\"code\":\"9\"}").get("data"));
    }
}
