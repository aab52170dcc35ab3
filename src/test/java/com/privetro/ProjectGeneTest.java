/*
 * Covers project registration, data-source management and the code generator. Projects are
 * dictionary rows whose code is the first free number. Data sources are saved or updated only
 * after a connection check against the given URL. The generator reads a table from the target
 * schema and returns a zip with a Java class.
 */
package com.privetro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/**
 * Projects, data sources and the code generator.
 */
class ProjectGeneTest extends BaseTest {

    private JSONObject addProj(String projName) throws Exception {
        return postJson("/common/sysGene/proj/add", "{\"projName\":\"" + projName + "\"}");
    }

    private List<String> projCodes() {
        // Ordering by ID gives insertion order, so each position shows the code a new project
        // received.
        return jdbc.queryForList("SELECT CODE FROM sys_dict WHERE TYPE = '项目名称' ORDER BY ID", String.class);
    }

    @Test
    void projectsAreListedAndAddedWithTheFirstFreeCode() throws Exception {
        mvc.perform(get("/common/sysGene/proj/html")).andExpect(view().name("common/sysGene/addProj"));
        assertTrue(addProj("甲").getBoolean("success"));
        JSONObject duplicate = addProj("甲");
        assertFalse(duplicate.getBoolean("success"));
        // A second project with the same name is refused, and only one row exists.
        assertEquals("项目名称已存在！", duplicate.getString("errMsg"));
        JSONArray list = json(post("/common/sysGene/proj/list")).getJSONArray("data");
        assertEquals("甲", list.getJSONObject(0).getString("text"));
        assertEquals("1", list.getJSONObject(0).getString("code"));
    }

    @Test
    void addProjFillsTheFirstGapAlsoPastNineProjects() throws Exception {
        // Codes 1, 2 and 4 leave a gap at 3.
        for (String code : Arrays.asList("1", "2", "4")) {
            jdbc.update("INSERT INTO sys_dict (TYPE, CODE, TEXT) VALUES ('项目名称', ?, ?)", code, "p" + code);
        }
        addProj("三");
        // The fourth row inserted takes the gap, 3.
        assertEquals("3", projCodes().get(3));
        for (int i = 5; i <= 11; i++) {
            addProj("p" + i);
        }
        // Codes 10 and 11 follow 9, so free codes are compared as numbers and not as strings.
        assertEquals(Arrays.asList("1", "2", "4", "3", "5", "6", "7", "8", "9", "10", "11"), projCodes());
        jdbc.update("DELETE FROM sys_dict WHERE CODE = '10'");
        // After 10 is deleted, the next project fills it again and is appended as the eleventh
        // row.
        addProj("十");
        assertEquals("10", projCodes().get(10));
    }

    @Test
    void dataSourcesAreListedPagedFilteredAndNamedFromTheCache() throws Exception {
        mvc.perform(get("/common/sysGene")).andExpect(view().name("common/sysGene/list"));
        addDataSource(1, "甲");
        addDataSource(2, "乙");
        // Flushing loads the project names that the list resolves from the cache.
        json(get("/rs/cache/flush"));
        // Page 1 with one row per page returns one row while total counts both.
        JSONObject page = json(get("/common/sysGene/list").param("offset", "1").param("limit", "1"));
        assertEquals(2, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("rows").size());
        JSONObject filtered = json(get("/common/sysGene/list").param("offset", "1").param("limit", "10").param("projName", "乙"));
        assertEquals(1, filtered.getIntValue("total"));
        assertEquals(2, filtered.getJSONArray("rows").getJSONObject(0).getIntValue("projId"));
        assertEquals("乙", filtered.getJSONArray("rows").getJSONObject(0).getString("projName"));
    }

    @Test
    void dataSourceIsSavedOnlyAfterAConnectionCheck() throws Exception {
        mvc.perform(get("/common/sysGene/add")).andExpect(view().name("common/sysGene/add"));
        // A wrong password is refused with MySQL's own error text, and no row is saved.
        JSONObject refused = json(post("/common/sysGene/save").param("projId", "1").param("url", TARGET_URL)
                .param("user", "root").param("password", "wrong"));
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getString("errMsg").contains("Access denied"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sys_gene", Integer.class));
        assertTrue(json(post("/common/sysGene/save").param("projId", "1").param("url", TARGET_URL)
                .param("user", "root").param("password", "")).getBoolean("success"));
        // Save also stamps OPER_TIME.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM sys_gene WHERE OPER_TIME IS NOT NULL", Integer.class));
    }

    @Test
    void dataSourceIsUpdatedOnlyAfterAConnectionCheck() throws Exception {
        int id = addDataSource(1, "甲");
        mvc.perform(get("/common/sysGene/edit").param("id", String.valueOf(id)))
                .andExpect(view().name("common/sysGene/edit")).andExpect(model().attributeExists("sysGene"));
        String badUrl = "jdbc:mysql://localhost:3306/privetro_no_such_db";
        // A URL to a database that does not exist fails the check, so the row keeps its old
        // values.
        assertFalse(json(post("/common/sysGene/update").param("id", String.valueOf(id)).param("url", badUrl)
                .param("user", "root").param("password", "")).getBoolean("success"));
        assertTrue(json(post("/common/sysGene/update").param("id", String.valueOf(id)).param("projId", "3")
                .param("url", TARGET_URL + "?useSSL=false").param("user", "root").param("password", "")).getBoolean("success"));
        assertEquals(TARGET_URL + "?useSSL=false", jdbc.queryForObject("SELECT URL FROM sys_gene WHERE ID = ?", String.class, id));
        assertEquals(3, jdbc.queryForObject("SELECT PROJ_ID FROM sys_gene WHERE ID = ?", Integer.class, id));
    }

    @Test
    void deleteRemovesOnlyTheTickedDataSources() throws Exception {
        int first = addDataSource(1, "甲");
        int second = addDataSource(2, "乙");
        // The second row's PROJ_ID is set to the first row's id. Because it survives, the delete
        // matches row ids and not project ids.
        jdbc.update("UPDATE sys_gene SET PROJ_ID = ? WHERE ID = ?", first, second);
        postJson("/common/sysGene/del", "{\"rmvIds\":[" + first + "]}");
        assertEquals(Arrays.asList(second), jdbc.queryForList("SELECT ID FROM sys_gene", Integer.class));
    }

    @Test
    void tablesOfADataSourceAreListedWithComments() throws Exception {
        int id = addDataSource(1, "甲");
        // The tableId parameter carries the data source id. Each code is "name:comment", in name
        // order.
        JSONArray tables = postJson("/common/sysGene/tables", "{\"tableId\":" + id + "}").getJSONArray("data");
        assertEquals("t_order:订单", tables.getJSONObject(0).getString("code"));
        assertEquals("t_user:用户", tables.getJSONObject(1).getString("code"));
        // An unknown data source id reports failure.
        assertFalse(postJson("/common/sysGene/tables", "{\"tableId\":-1}").getBoolean("success"));
    }

    @Test
    void templateFoldersAreListed() throws Exception {
        JSONArray dirs = json(post("/common/sysGene/tempDir")).getJSONArray("data");
        assertEquals("default", dirs.getJSONObject(0).getString("code"));
    }

    @Test
    void codeIsZippedForOneTable() throws Exception {
        int id = addDataSource(1, "甲");
        mvc.perform(get("/common/sysGene/view/code").param("id", String.valueOf(id)))
                .andExpect(view().name("common/sysGene/code")).andExpect(model().attribute("id", id));
        MockHttpServletResponse response = mvc.perform(get("/common/sysGene/code").param("id", String.valueOf(id))
                .param("tempDir", "default").param("tableName", "t_user").param("className", "User")
                .param("packageName", "com.example")).andReturn().getResponse();
        // The attachment name begins with the table name and an underscore.
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename=t_user_"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
        ZipEntry entry = zip.getNextEntry();
        // The entry path is the package name with dots turned into slashes, followed by the class
        // name.
        assertEquals("com/example/User.java", entry.getName());
        String code = IOUtils.toString(zip, StandardCharsets.UTF_8);
        assertTrue(code.contains("package com.example;"));
        assertTrue(code.contains("public class User implements Serializable"));
        assertTrue(code.contains("private Integer id;"));
        assertTrue(code.contains("private String userName;"));
        assertTrue(code.contains("private Integer age;"));
        assertTrue(code.contains("private Date createTime;"));
        // serialVersionUID and one field per column
        assertEquals(5, code.split("\n    private ").length - 1);
    }

    @Test
    void codeIsRefusedForATableThatDoesNotExist() {
        int id = addDataSource(1, "甲");
        // MockMvc wraps the handler's exception, so the check looks at its cause.
        Exception e = assertThrows(Exception.class, () -> mvc.perform(get("/common/sysGene/code").param("id", String.valueOf(id))
                .param("tempDir", "default").param("tableName", "t_none").param("className", "N").param("packageName", "p")));
        assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
}
