/*
 * Manages saved database connection settings (SysGene rows) and generates code from a table in the
 * database they point to. Adding or editing settings first opens a test connection with the URL,
 * user and password, and writes only when that check succeeds. Code generation reloads the
 * settings by id, confirms the table exists, reads its column details, passes them with the
 * requested class and package names to GenUtils, and streams the resulting zip to the HTTP
 * response. Project names are dictionary rows under one fixed type, and addProj gives a new name
 * the lowest free numeric code.
 */
package com.privetro.common.service.impl;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;
import com.privetro.common.cache.RenderUtils;
import com.privetro.common.config.CacheConfig;
import com.privetro.common.domain.ColumnDO;
import com.privetro.common.domain.TableDO;
import com.privetro.common.mybatis.mapper.SysDictMapper;
import com.privetro.common.mybatis.mapper.SysGeneMapper;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.common.mybatis.pojo.SysGene;
import com.privetro.common.service.SysGeneService;
import com.privetro.common.utils.GenUtils;
import com.privetro.utils.Constants;
import com.privetro.utils.JdbcUtils;
import com.privetro.utils.MyDateUtils;
import com.privetro.utils.R;
import com.privetro.utils.SQLUtils;
import com.privetro.utils.ToolUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

/**
 * 系统代码生成器实现类
 */
@Service
public class SysGeneServiceImpl implements SysGeneService {

    private final static Logger LOGGER = LoggerFactory.getLogger(SysGeneServiceImpl.class);

    /**
     * Dictionary type under which project names are stored; projList and addProj both filter on
     * it.
     */
    private final static String PROJ_NAME = "项目名称";

    @Autowired
    private SysDictMapper sysDictMapper;

    @Autowired
    private SysGeneMapper sysGeneMapper;

    @Override
    public R list(Map<String, Object> paramMap) {
        int offset = MapUtils.getIntValue(paramMap, "offset");
        int limit = MapUtils.getIntValue(paramMap, "limit");
        // PageHelper pages only the next select on this thread, so no other query may run between
        // this call and selectByExample.
        PageHelper.startPage(offset, limit);

        Example example = new Example(SysGene.class);
        String projName = MapUtils.getString(paramMap, "projName");
        // A blank projName applies no filter, so all settings are listed, newest operation time
        // first.
        if (StringUtils.isNotBlank(projName)) {
            example.createCriteria().andEqualTo("projName", projName);
        }
        example.setOrderByClause(" OPER_TIME DESC ");
        Page<SysGene> queryData = (Page<SysGene>) sysGeneMapper.selectByExample(example);
        // 总数
        long total = queryData.getTotal();
        List<SysGene> dataList = queryData.getResult();
        // The stored projName is overwritten by a lookup of projId in the PROJ_INFO render cache,
        // so the shown name follows the cache, not the row.
        dataList.forEach(sysGene -> sysGene.setProjName(RenderUtils.render(CacheConfig.PROJ_INFO, sysGene.getProjId())));
        return R.successRes(dataList, total);
    }

    @Override
    public SysGene findById(Integer id) {
        return sysGeneMapper.selectByPrimaryKey(id);
    }

    @Override
    public R edit(SysGene sysGene) {
        String url = sysGene.getUrl();
        String user = sysGene.getUser();
        String password = sysGene.getPassword();
        // The connection check result is returned as it is, so the caller sees the connection
        // error when the update is skipped; operTime is stamped only on success.
        R connCheck = JdbcUtils.connCheck(user, password, url);
        if (connCheck.isSuccess()) {
            Date currDate = new Date();
            sysGene.setOperTime(currDate);
            sysGeneMapper.updateByPrimaryKeySelective(sysGene);
        }
        return connCheck;
    }

    @Override
    public R add(SysGene sysGene) {
        String url = sysGene.getUrl();
        String user = sysGene.getUser();
        String password = sysGene.getPassword();
        // Same check as edit: nothing is inserted when the connection fails, and the new row's
        // operTime is the current time.
        R connCheck = JdbcUtils.connCheck(user, password, url);
        if (connCheck.isSuccess()) {
            Date currDate = new Date();
            sysGene.setOperTime(currDate);
            sysGeneMapper.insertSelective(sysGene);
        }
        return connCheck;
    }

    @Override
    public R del(Map<String, Object> paramMap) {
        // rmvIds must be present and hold Integer ids; an empty list deletes nothing and still
        // returns success.
        List<Integer> rmvIds = (List<Integer>) paramMap.get("rmvIds");
        if (rmvIds.size() > 0) {
            Example example = new Example(SysGene.class);
            example.createCriteria().andIn("id", rmvIds);
            sysGeneMapper.deleteByExample(example);
        }
        return R.success();
    }

    @Override
    public void generatorCode(HttpServletResponse response, Integer id, String tempDir,
                              String tableName, String className, String packageName) {
        SysGene sysGene = sysGeneMapper.selectByPrimaryKey(id);
        // The connection here uses getFormatUrl, and the same formatted URL decides the schema
        // name, the database type and the SQL dialect below.
        String url = sysGene.getFormatUrl();
        String user = sysGene.getUser();
        String password = sysGene.getPassword();
        JdbcTemplate jdbcTemplate = JdbcUtils.jdbcTemplate(url, user, password);
        String schemaName = ToolUtils.schemaName(url, user);
        // 数据库类型
        String dbType = ToolUtils.dbType(url);
        // Checking against the database's table list first makes an unknown name fail with
        // IllegalArgumentException before the column query runs.
        if (!tableExists(jdbcTemplate, url, tableName)) {
            throw new IllegalArgumentException("表不存在：" + tableName);
        }
        String colDtlSql = SQLUtils.colDetail(schemaName, tableName, dbType);
        // 目录名称防重复
        String dirPath = tableName + "_" + MyDateUtils.formatNumberTime(new Date());
        // 查询列
        List<Map<String, Object>> dataList = jdbcTemplate.queryForList(colDtlSql);
        // Lists.transform gives a lazy view, so every read of an element builds a new ColumnDO
        // from its row map; the keys are the upper-case column aliases the colDetail SQL is
        // expected to return.
        List<ColumnDO> columnInfoList = Lists.transform(dataList, map -> {
            ColumnDO columnDO = new ColumnDO();
            String columnName = MapUtils.getString(map, "COLUMN_NAME");
            String dataType = MapUtils.getString(map, "DATA_TYPE");
            String comments = MapUtils.getString(map, "COMMENTS");
            String primaryKey = MapUtils.getString(map, "PRIMARY_KEY");
            columnDO.setColumnName(columnName);
            columnDO.setColumnKey(primaryKey);
            columnDO.setComments(comments);
            columnDO.setDataType(dataType);
            return columnDO;
        });
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(outputStream);
        TableDO tablePO = new TableDO();
        tablePO.setTableName(tableName);
        tablePO.setClassName(className);
        tablePO.setPackageName(packageName);
        // 生成代码
        GenUtils.generatorCode(tablePO, columnInfoList, zip, url, tempDir);
        // The zip stream must be closed before toByteArray so its last entry and central directory
        // are written into the buffer; reading earlier would give an incomplete archive.
        ToolUtils.closeQuietly(zip);
        byte[] data = outputStream.toByteArray();
        // reset clears any headers or body already buffered, so the client gets only the zip
        // headers set below; a table "orders" gives a file named "orders_" plus the formatted time
        // and ".zip".
        response.reset();
        //设置下载文件名
        response.setHeader("Content-Disposition", "attachment; filename=" + dirPath + ".zip");
        response.addHeader("Content-Length", "" + data.length);
        response.setContentType("application/octet-stream; charset=UTF-8");
        // A write failure is only logged; the method returns normally and the client may receive a
        // partial file.
        try {
            IOUtils.write(data, response.getOutputStream());
        } catch (IOException e) {
            LOGGER.error("代码生成错误！", e);
        }
    }

    /**
     * Lists every table of the connected database with the URL-specific SQL and compares names
     * with StringUtils.equals, so the match is case-sensitive and exact.
     */
    private boolean tableExists(JdbcTemplate jdbcTemplate, String url, String tableName) {
        List<Map<String, Object>> queryList = jdbcTemplate.queryForList(SQLUtils.tableInfoSql(url));
        List<TableDO> tableList = ToolUtils.formatQueryList(queryList, TableDO.class);
        for (TableDO tableDO : tableList) {
            if (StringUtils.equals(tableDO.getTableName(), tableName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public R projList(Map<String, Object> paramMap) {
        // Returns every project-name dictionary row, unpaged and in the order the database returns
        // them.
        Example example = new Example(SysDict.class);
        example.createCriteria().andEqualTo("type", PROJ_NAME);
        List<SysDict> queryList = sysDictMapper.selectByExample(example);
        return R.success(queryList);
    }

    @Override
    public R addProj(Map<String, Object> paramMap) {
        R r = R.success();
        String projName = MapUtils.getString(paramMap, "projName");
        Example example = new Example(SysDict.class);
        example.createCriteria().andEqualTo("type", PROJ_NAME);
        // Codes are ordered as numbers: the shorter code first, so "2" comes before "10".
        example.setOrderByClause(" LENGTH(CODE), CODE ");
        List<SysDict> queryList = sysDictMapper.selectByExample(example);
        // count starts one past the row count, the right code when codes 1..n are all taken; the
        // loop lowers it to the first position whose code is not i+1. Example: codes 1, 2, 4 give
        // size 3 and count 4; at i=2 the code 4 is not 3, so count becomes 3.
        int count = queryList.size() + 1;
        boolean exist = false;
        for (int i = 0; i < queryList.size(); i++) {
            SysDict sysDict = queryList.get(i);
            String code = sysDict.getCode();
            String text = sysDict.getText();
            // Integer.parseInt requires every code of this type to be numeric; the guard on count
            // keeps only the first gap found.
            if ((i + 1) != Integer.parseInt(code)) {
                if (count == queryList.size() + 1) {
                    count = i + 1;
                }
            }
            // The loop stops at a name match, since no insert will follow; each stored text must
            // be non-null for equals to be called on it.
            if (text.equals(projName)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            SysDict sysDict = new SysDict();
            sysDict.setCode(String.valueOf(count));
            sysDict.setText(projName);
            sysDict.setType(PROJ_NAME);
            sysDictMapper.insert(sysDict);
        } else {
            // The duplicate case reuses the result built by R.success() and only sets its error
            // message.
            r.setErrMsg("项目名称已存在！");
        }
        return r;
    }

    @Override
    public R tableList(Map<String, Object> paramMap) {
        R r = R.success();
        try {
            // Starting from an empty list means a null JdbcTemplate yields an empty data list
            // instead of an error.
            List<TableDO> tableList = Lists.newArrayListWithExpectedSize(1);
            // tableId is used as the primary key of a SysGene settings row, not of a table.
            Integer tableId = MapUtils.getInteger(paramMap, "tableId");
            SysGene sysGene = sysGeneMapper.selectByPrimaryKey(tableId);
            String url = sysGene.getFormatUrl();
            String user = sysGene.getUser();
            String password = sysGene.getPassword();
            JdbcTemplate jdbcTemplate = JdbcUtils.jdbcTemplate(url, user, password);
            if (null != jdbcTemplate) {
                String tableInfoSql = SQLUtils.tableInfoSql(url);
                List<Map<String, Object>> queryList = jdbcTemplate.queryForList(tableInfoSql);
                tableList = ToolUtils.formatQueryList(queryList, TableDO.class);
            }
            // Each table becomes a SysDict built from one string "name:comments", for example
            // "orders:Orders".
            List<SysDict> dataList = Lists.transform(tableList, tableDO ->
                    new SysDict(tableDO.getTableName() + ":" + tableDO.getComments()));
            r.setData(dataList);
        } catch (Exception e) {
            r.setErrMsg(e.getMessage());
        }
        return r;
    }

    @Override
    public R tempDir() {
        R r = R.success();
        // The template folder sits under Constants.SYS_BASE_PATH; its direct entries, files and
        // subfolders alike, are returned by name in the unsorted order listFiles gives.
        String templateDir = Constants.SYS_BASE_PATH + "template" + File.separator;
        File file = new File(templateDir);
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            List<SysDict> dataList = Lists.transform(Arrays.asList(childFiles), childFile ->
                    new SysDict(childFile.getName()));
            r.setData(dataList);
        } else {
            LOGGER.error("模板文件夹不存在！");
        }
        return r;
    }
}
