/*
 * Manages the per-table configuration rows (SysData) that belong to a project and to one of its
 * data sources (SysGene), and starts and tracks a run of DataExecutor over them. Table and column
 * metadata come straight from the source database through JDBC. configList and addConfig turn that
 * metadata into column configs, validate them and store them as JSON in cConfig. taskTableInfo and
 * startTask read the stored tables back in the order given by relaySort, and startTask also writes
 * each table's schedule into eConfig before building TableInfo objects that carry connection
 * details. editState, currState and monitorData share static state held in ContextUtils rather
 * than in this bean.
 */
package com.privetro.common.service.impl;

import com.alibaba.fastjson.JSON;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.common.cache.RenderUtils;
import com.privetro.common.config.CacheConfig;
import com.privetro.common.mybatis.mapper.SysDataMapper;
import com.privetro.common.mybatis.mapper.SysDictMapper;
import com.privetro.common.mybatis.mapper.SysGeneMapper;
import com.privetro.common.mybatis.pojo.SysData;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.common.mybatis.pojo.SysGene;
import com.privetro.common.service.SysDataService;
import com.privetro.common.utils.ValidatorUtils;
import com.privetro.core.common.DataExecutor;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FlowData;
import com.privetro.core.domain.TableInfo;
import com.privetro.core.utils.ContextUtils;
import com.privetro.utils.JdbcUtils;
import com.privetro.utils.MyDateUtils;
import com.privetro.utils.R;
import com.privetro.utils.SQLUtils;
import com.privetro.utils.ToolUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

import tk.mybatis.mapper.entity.Example;

@Service
public class SysDataServiceImpl implements SysDataService {

    @Autowired
    private SysDataMapper sysDataMapper;

    @Autowired
    private SysGeneMapper sysGeneMapper;

    @Autowired
    private SysDictMapper sysDictMapper;

    /**
     * These names serve both as request parameter keys and as entity property names in Example
     * criteria, so renaming one affects both uses.
     */
    private static final String DS_ID = "dsId";

    private static final String PROJ_ID = "projId";

    private static final String PROJ_NAME = "projName";

    private static final String TABLE_ID = "tableId";

    /**
     * 数据类型字典代码
     */
    private static final String DATA_TYPE_CACHE_NAME = "数据类型";


    /**
     * Compared case-insensitively against the PRIMARY_KEY and NULLABLE values in formatColumnInfo;
     * any other value, including null, counts as no.
     */
    private static final String Y = "Y";

    private static final String N = "N";

    /**
     * 缓存数据
     */
    private static final String CACHE_TYPE = "cacheData";


    private static final Logger LOGGER = LoggerFactory.getLogger(SysDataService.class);

    @Override
    public SysData get(Integer id) {
        return sysDataMapper.selectByPrimaryKey(id);
    }

    @Override
    public R list(Map<String, Object> paramMap) {
        // projId may hold several ids separated by commas, e.g. "3,5" becomes IN (3, 5); parts are
        // not trimmed, so "3, 5" makes Integer.parseInt throw a NumberFormatException.
        Example example = new Example(SysData.class);
        String projIds = MapUtils.getString(paramMap, PROJ_ID);
        if (StringUtils.isNotBlank(projIds)) {
            List<Integer> projIdList = Lists.transform(Splitter.on(",").splitToList(projIds), projIdStr -> {
                return Integer.parseInt(projIdStr);
            });
            example.createCriteria().andIn(PROJ_ID, projIdList);
        }

        example.setOrderByClause(" OPER_TIME DESC ");

        // An absent limit or offset reads as 0, because getIntValue falls back to 0 rather than
        // null.
        int limit = MapUtils.getIntValue(paramMap, "limit");
        int offset = MapUtils.getIntValue(paramMap, "offset");

        // PageHelper applies to the next mapper query on the current thread, so this call must
        // come directly before selectByExample; the cast to Page depends on it.
        PageHelper.offsetPage(offset, limit);
        Page<SysData> queryData = (Page<SysData>) sysDataMapper.selectByExample(example);

        return R.successRes(queryData.getResult(), queryData.getTotal());
    }

    @Override
    public R save(SysData tableInfo) {
        Date currDate = new Date();
        tableInfo.setOperTime(currDate);

        tableInfo.setState(0);

        String tableName = tableInfo.getTableName();
        // Keeps the part before the first colon, so a value in the "NAME:comments" form built by
        // tableInfo, such as "ORDERS:order table", is stored as "ORDERS".
        tableName = tableName.split(":")[0].trim();
        // 获取表名
        tableInfo.setTableName(tableName);

        Example example = new Example(SysData.class);
        example.createCriteria().andEqualTo(PROJ_ID, tableInfo.getProjId())
                .andEqualTo(DS_ID, tableInfo.getDsId())
                .andEqualTo("tableName", tableInfo.getTableName());
        // A row counts as a duplicate only when projId, dsId and tableName all match, so the same
        // table name can exist under another project or data source.
        int count = sysDataMapper.selectCountByExample(example);

        if (0 == count) {
            tableInfo.setCurrIdx(0L);
            sysDataMapper.insert(tableInfo);
            return R.success();
        } else
            return R.error("数据已存在！");
    }

    @Override
    public int update(SysData tableInfo) {
        // updateByPrimaryKey writes every column, null fields included, unlike the
        // updateByPrimaryKeySelective calls further down, which skip null fields.
        return sysDataMapper.updateByPrimaryKey(tableInfo);
    }

    @Override
    public int remove(Integer id) {
        return sysDataMapper.deleteByPrimaryKey(id);
    }

    @Override
    public int batchRemove(List<Integer> ids) {
        Example example = new Example(SysData.class);
        example.createCriteria().andIn(TABLE_ID, ids);
        return sysDataMapper.deleteByExample(example);
    }

    @Override
    public R dataTypes(Map<String, Object> paramMap) {
        Example example = new Example(SysDict.class);
        example.createCriteria().andEqualTo("code", DATA_TYPE_CACHE_NAME);
        example.setOrderByClause(" ORDER_IDX ");

        List<SysDict> queryList = sysDictMapper.selectByExample(example);
        Map<String, List<SysDict>> dataMap = Maps.newLinkedHashMapWithExpectedSize(queryList.size());
        for (SysDict sysDict : queryList) {
            String type = sysDict.getType();
            List<SysDict> tempList;
            if (dataMap.containsKey(type)) {
                tempList = dataMap.get(type);
            } else {
                tempList = Lists.newArrayListWithExpectedSize(1);
            }
            tempList.add(sysDict);
            dataMap.put(type, tempList);
        }

        List<Map<String, Object>> dataList = Lists.newArrayListWithCapacity(dataMap.size());
        for (String key : dataMap.keySet()) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
            tempMap.put("type", key);
            tempMap.put("data", dataMap.get(key));
            dataList.add(tempMap);
        }

        return R.success(dataList);
    }

    @Override
    public void enumValue(Model model, Integer index, String value) {
        // For index 2 the attribute is "cids[2].enumValues", the indexed property name under which
        // that column's values bind back into the cids list of the SysData form.
        String name = "cids[" + index + "].enumValues";

        List<Map<String, Object>> enumData = Lists.newArrayListWithCapacity(1);
        if (StringUtils.isNotBlank(value)) {
            // "A:2, B" becomes [{name A, rate 2}, {name B, rate 1}]. Only the first two colon
            // parts are used, and "A:" gives an empty rate.
            List<String> enumList = Splitter.on(",").trimResults().splitToList(value);
            for (String enumStr : enumList) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
                if (enumStr.contains(":")) {
                    String[] strArr = enumStr.split(":", -1);
                    tempMap.put("name", strArr[0]);
                    tempMap.put("rate", strArr[1]);
                } else {
                    tempMap.put("name", enumStr);
                    tempMap.put("rate", "1");
                }

                enumData.add(tempMap);
            }
        } else {
            // A blank value still yields one entry with an empty name and rate "1", so enumValues
            // is never an empty list.
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            tempMap.put("name", "");
            tempMap.put("rate", "1");
            enumData.add(tempMap);
        }

        model.addAttribute("nodeName", name);
        model.addAttribute("enumValues", enumData);
    }

    @Override
    public void editState(Map<String, Object> paramMap) {
        // currState is static, so the value is shared by every request and thread; a missing or
        // non-numeric state parameter stores null.
        ContextUtils.currState = MapUtils.getInteger(paramMap, "state");
    }

    @Override
    public R currState() {
        // Returns whatever editState last stored, or the initial value of ContextUtils.currState
        // if it has never been called.
        return R.success(ContextUtils.currState);
    }

    @Override
    public R taskTableInfo(Map<String, Object> paramMap) {
        Integer projId = MapUtils.getInteger(paramMap, PROJ_ID);
        List<Map<String, Object>> dataList = Lists.newArrayListWithCapacity(10);

        if (null != projId) {
            Example example = new Example(SysData.class);
            example.createCriteria().andEqualTo(PROJ_ID, projId);
            List<SysData> tableQueryList = sysDataMapper.selectByExample(example);

            example = new Example(SysGene.class);
            example.createCriteria().andEqualTo(PROJ_ID, projId);
            List<SysGene> projQueryList = sysGeneMapper.selectByExample(example);
            // Keyed by the SysGene id, because a table's dsId refers to that id. A table whose
            // dsId is not among this project's sources falls under a null schema name.
            Map<Integer, String> schemaMap = Maps.newHashMapWithExpectedSize(projQueryList.size());

            projQueryList.forEach(sysGene -> {
                String url = sysGene.getUrl();
                String user = sysGene.getUser();
                String schemaName = ToolUtils.schemaName(url, user);
                schemaMap.put(sysGene.getId(), schemaName);
            });

            Map<Integer, SysData> tableDataMap = ToolUtils.list2Map(tableQueryList, TABLE_ID);
            // Tables are visited in relay order, so each schema's list keeps that order. The
            // schema groups themselves come out in HashMap order.
            List<SysData> sortedList = relaySort(tableQueryList);

            Map<String, List<Map<String, Object>>> schemaTableMap = Maps.newHashMapWithExpectedSize(10);
            for (SysData sysdata : sortedList) {
                Integer tableId = sysdata.getTableId();
                Integer dsId = sysdata.getDsId();
                String schemaName = schemaMap.get(dsId);
                List<Map<String, Object>> tempList;
                if (schemaTableMap.containsKey(schemaName)) {
                    tempList = schemaTableMap.get(schemaName);
                } else {
                    tempList = Lists.newArrayListWithExpectedSize(1);
                }

                SysData sd = tableDataMap.get(tableId);
                String eConfig = sd.getEConfig();
                Map<String, Object> tempMap = JSON.parseObject(eConfig, Map.class);
                // When eConfig yields no entries, the map is built from the entity alone.
                // Otherwise the entity's fields are laid over the saved schedule settings, so a
                // key present in both takes the entity's value.
                if (MapUtils.isEmpty(tempMap)) {
                    tempMap = JSON.parseObject(JSON.toJSONString(sd), Map.class);
                } else {
                    tempMap.putAll(JSON.parseObject(JSON.toJSONString(sd), Map.class));
                }
                tempList.add(tempMap);

                schemaTableMap.put(schemaName, tempList);
            }

            for (String key : schemaTableMap.keySet()) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                tempMap.put("schemaName", key);
                tempMap.put("tableData", schemaTableMap.get(key));
                dataList.add(tempMap);
            }
        }

        return R.success(dataList);
    }


    /**
     * Reorders the tables by the key order of the LinkedHashMap returned by
     * ValidatorUtils.sortByCacheRelay, looking each key up in a tableId map built from the same
     * input list. Only tables present as keys appear in the result.
     */
    private List<SysData> relaySort(List<SysData> dataList) {
        List<SysData> r = Lists.newArrayListWithExpectedSize(dataList.size());

        Map<Integer, SysData> dataMap = ToolUtils.list2Map(dataList, TABLE_ID);

        LinkedHashMap<Integer, Set<Integer>> sortedMap = ValidatorUtils.sortByCacheRelay(dataList);
        for (Integer tableId : sortedMap.keySet()) {
            r.add(dataMap.get(tableId));
        }

        return r;
    }


    @Override
    public R projNames(Map<String, Object> paramMap) {
        Example example = new Example(SysGene.class);
        String projName = MapUtils.getString(paramMap, PROJ_NAME);
        if (StringUtils.isNotBlank(projName)) {
            example.createCriteria().andLike(PROJ_NAME, "%" + projName + "%");
        }

        return R.success(sysGeneMapper.selectByExample(example));
    }

    @Override
    public R projInfo(Map<String, Object> paramMap) {
        Example example = new Example(SysGene.class);
        Integer projId = MapUtils.getInteger(paramMap, PROJ_ID);
        if (null != projId) {
            example.createCriteria().andEqualTo(PROJ_ID, projId);
        }

        String projName = MapUtils.getString(paramMap, PROJ_NAME);
        if (StringUtils.isNotBlank(projName)) {
            example.and().andEqualTo(PROJ_NAME, projName);
        }

        List<SysGene> queryList = sysGeneMapper.selectByExample(example);

        // Lists.transform returns a lazy view, so the SysDict objects are built again each time
        // the list is read, for example during serialization. A project with several data sources
        // produces one entry per source, all with the same projId.
        List<SysDict> dataList = Lists.transform(queryList, sysGene -> {
            String user = sysGene.getUser();
            String url = sysGene.getUrl();
            return new SysDict(String.valueOf(sysGene.getProjId()), ToolUtils.schemaName(url, user));
        });
        return R.success(dataList);
    }

    @Override
    public R dsInfo(Map<String, Object> paramMap) {
        Integer projId = MapUtils.getInteger(paramMap, PROJ_ID);
        Example example = new Example(SysGene.class);
        example.createCriteria().andEqualTo(PROJ_ID, projId);

        List<SysGene> queryList = sysGeneMapper.selectByExample(example);
        List<SysDict> dataList = Lists.transform(queryList, sysGene -> {
            String url = sysGene.getUrl();
            String user = sysGene.getUser();
            String schemaName = ToolUtils.schemaName(url, user);
            // Pairs each data source id with its schema name; tableInfo and the stored dsId use
            // this id.
            return new SysDict(sysGene.getId(), schemaName);
        });

        return R.success(dataList);
    }

    @Override
    public R tableInfo(Map<String, Object> paramMap) {
        List<SysDict> dataList = Lists.newArrayListWithCapacity(1);
        Integer dsId = MapUtils.getInteger(paramMap, DS_ID);
        if (null != dsId) {
            SysGene sysGene = sysGeneMapper.selectByPrimaryKey(dsId);
            // The connection uses the formatted URL, while schema names elsewhere are derived from
            // the plain URL.
            String url = sysGene.getFormatUrl();
            String user = sysGene.getUser();
            String password = sysGene.getPassword();

            String tableInfoSql = SQLUtils.tableInfoSql(url);
            JdbcTemplate jdbcTemplate = JdbcUtils.jdbcTemplate(url, user, password);

            List<Map<String, Object>> queryList = jdbcTemplate.queryForList(tableInfoSql);
            dataList = Lists.transform(queryList,
                    map -> new SysDict(MapUtils.getString(map, "tableName") + ":" + MapUtils.getString(map, "comments")));
        }

        return R.success(dataList);
    }

    @Override
    public List<SysDict> tableDetails(String tableName) {
        Example example = new Example(SysData.class);
        example.createCriteria().andEqualTo("tableName", tableName);
        List<SysData> queryList = sysDataMapper.selectByExample(example);
        if (queryList.isEmpty()) {
            return Lists.newArrayList();
        }
        SysGene sysGene = sysGeneMapper.selectByPrimaryKey(queryList.get(0).getDsId());
        List<ColumnConfig> columnList = columnDetails(sysGene.getFormatUrl(), sysGene.getUser(), sysGene.getPassword(), tableName);
        return Lists.transform(columnList, columnConfig -> new SysDict(columnConfig.getColName(), columnConfig.getComments()));
    }

    @Override
    public R cacheTables(Map<String, Object> paramMap) {
        int currTableId = MapUtils.getIntValue(paramMap, TABLE_ID);
        SysData currSysData = sysDataMapper.selectByPrimaryKey(currTableId);
        Integer projId = currSysData.getProjId();

        Example example = new Example(SysData.class);
        example.createCriteria().andEqualTo(PROJ_ID, projId);
        List<SysData> tableQueryList = sysDataMapper.selectByExample(example);

        List<SysDict> dataList = Lists.newArrayListWithCapacity(tableQueryList.size());

        for (SysData sysData : tableQueryList) {
            Integer tableId = sysData.getTableId();
            String tableName = sysData.getTableName();

            String config = sysData.getCConfig();
            // tableId is an Integer and currTableId an int; the int is boxed before equals, so the
            // comparison is by value.
            if (!tableId.equals(currTableId) && StringUtils.isNotBlank(config)) {
                List<ColumnConfig> configList = JSON.parseArray(config, ColumnConfig.class);
                for (ColumnConfig columnConfig : configList) {
                    if (columnConfig.getCache() == 1) {
                        dataList.add(new SysDict(tableId, tableName));
                        break;
                    }
                }
            }
        }

        return R.success(dataList);
    }

    @Override
    public R cacheFields(Map<String, Object> paramMap) {
        Integer tableId = MapUtils.getInteger(paramMap, TABLE_ID);
        List<SysDict> dataList = Lists.newArrayListWithExpectedSize(20);

        if (null != tableId) {
            SysData sysData = sysDataMapper.selectByPrimaryKey(tableId);
            String config = sysData.getCConfig();
            if (StringUtils.isNotBlank(config)) {
                List<ColumnConfig> colConfigList = JSON.parseArray(config, ColumnConfig.class);

                for (ColumnConfig columnConfig : colConfigList) {
                    if (columnConfig.getCache() == 1)
                        dataList.add(new SysDict(columnConfig.getColName()));
                }
            }
        }

        return R.success(dataList);
    }

    @Override
    public R configList(Map<String, Object> paramMap) {
        R r = new R();

        int tableId = MapUtils.getIntValue(paramMap, TABLE_ID);
        SysData sysData = sysDataMapper.selectByPrimaryKey(tableId);
        String tableName = sysData.getTableName();
        int dsId = sysData.getDsId();
        int projId = sysData.getProjId();
        Map<String, String> projInfoMap = RenderUtils.getCache(CacheConfig.PROJ_INFO);

        r.put(PROJ_ID, projId);
        r.put(PROJ_NAME, projInfoMap.get(String.valueOf(projId)));
        r.put("tableName", tableName);
        r.putAll(paramMap);

        List<ColumnConfig> dataList;
        String data = sysData.getCConfig();
        // A stored cConfig takes priority. Only a table that has never been configured is read
        // fresh from the source database's metadata.
        if (StringUtils.isNotBlank(data)) {
            dataList = JSON.parseArray(data, ColumnConfig.class);
        } else {
            SysGene sysGene = sysGeneMapper.selectByPrimaryKey(dsId);
            String url = sysGene.getFormatUrl();
            String user = sysGene.getUser();
            String password = sysGene.getPassword();

            dataList = columnDetails(url, user, password, tableName);
        }
        r.put("data", dataList);

        return r;
    }


    /**
     * Checks that the table is present in the source's table list before building the
     * column-detail query, and returns an empty list when it is not. The query is built from the
     * schema name and database type derived from the URL.
     */
    private List<ColumnConfig> columnDetails(String url, String user, String password, String tableName) {
        JdbcTemplate jdbcTemplate = JdbcUtils.singleJdbcTemplate(url, user, password);
        List<Map<String, Object>> tableList = jdbcTemplate.queryForList(SQLUtils.tableInfoSql(url));
        boolean tableExists = tableList.stream()
                .anyMatch(map -> tableName.equals(MapUtils.getString(map, "tableName")));
        if (!tableExists) {
            return Lists.newArrayList();
        }
        String schemaName = ToolUtils.schemaName(url, user);
        String dbType = ToolUtils.dbType(url);
        String colDtlSql = SQLUtils.colDetail(schemaName, tableName, dbType);

        List<Map<String, Object>> queryList = jdbcTemplate.queryForList(colDtlSql);
        List<ColumnConfig> dataList = formatColumnInfo(queryList, dbType);

        return dataList;
    }

    /**
     * Maps metadata rows read by the upper-case keys COLUMN_NAME, DATA_TYPE, COMMENTS, PRIMARY_KEY
     * and NULLABLE. The result is a lazy Guava view, so every read of the list creates new
     * ColumnConfig objects, and changes made to one element are lost on the next read.
     */
    private List<ColumnConfig> formatColumnInfo(List<Map<String, Object>> dataList, String dbType) {
        return Lists.transform(dataList, map -> {
            ColumnConfig columnConfig = new ColumnConfig();

            String columnName = MapUtils.getString(map, "COLUMN_NAME");
            String colType = MapUtils.getString(map, "DATA_TYPE");
            String comments = MapUtils.getString(map, "COMMENTS");
            String isPk = MapUtils.getString(map, "PRIMARY_KEY");
            String isNull = MapUtils.getString(map, "NULLABLE");

            columnConfig.setColName(columnName);
            columnConfig.setColType(colType);
            columnConfig.setComments(comments);
            columnConfig.setDbType(dbType);

            if (Y.equalsIgnoreCase(isPk)) {
                columnConfig.setIsPk(1);
            } else {
                columnConfig.setIsPk(0);
            }

            if (Y.equalsIgnoreCase(isNull)) {
                columnConfig.setIsNull(1);
            } else {
                columnConfig.setIsNull(0);
            }

            Integer colLen;
            // The length is the first number inside the brackets: "VARCHAR2(50)" gives 50,
            // "NUMBER(10,2)" gives "10,2" and then 10, and "DATE" gives 0.
            if (colType.indexOf("(") > -1 && colType.indexOf(")") > -1) {
                colType = colType.substring(colType.indexOf("(") + 1, colType.indexOf(")"));

                if (colType.indexOf(",") > -1) {
                    colType = colType.split(",")[0].trim();
                }

                colLen = Integer.parseInt(colType);
            } else {
                colLen = 0;
            }
            columnConfig.setColLen(colLen);

            return columnConfig;
        });
    }

    @Override
    public R addConfig(SysData sysData) {
        // Starts as success; the loop below turns it into an error as soon as any column carries
        // an error message.
        R r = R.success();

        int tableId = sysData.getTableId();
        int projId = sysData.getProjId();
        String projName = RenderUtils.render(CacheConfig.PROJ_INFO, projId);

        List<ColumnConfig> configList = sysData.getCids();
        configList.forEach(config -> {
            config.setProjId(projId);
            config.setTableId(tableId);
            config.setProjName(projName);
        });

        R cacheCheck = ValidatorUtils.cacheCheck(projId, tableId, configList, sysDataMapper);
        if (cacheCheck.isSuccess()) {
            ValidatorUtils.saveCheck(configList);

            for (ColumnConfig columnConfig : configList) {
                if (StringUtils.isNotBlank(columnConfig.getErrMsg())) {
                    r = R.error();
                }
            }

            if (r.isSuccess()) {
                // The group indexes are assigned before serialization, so they are stored in
                // cConfig together with the rest of each config.
                setCacheGroup(configList);

                String data = JSON.toJSONString(configList);
                sysData.setCConfig(data);
                // State 1 records that a column config is now stored; save creates rows with state
                // 0.
                sysData.setState(1);
                sysData.setOperTime(new Date());

                // This update is selective, so fields left null on the submitted SysData, such as
                // eConfig, keep their stored values.
                if (null != sysData.getTableId())
                    sysDataMapper.updateByPrimaryKeySelective(sysData);
                else
                    sysDataMapper.insert(sysData);
            } else {
                r.put("errMsgData", configList);
            }
        } else {
            r = cacheCheck;
        }

        return r;
    }

    /**
     * Gives cache-type columns a shared group index. Columns are bucketed by
     * "cacheTableId-cacheField", e.g. "7-ID". The first bucket visited, in HashMap order, gives
     * its columns 0, 1, 2 and so on. Every column in a later bucket takes the index of the
     * first-bucket column with the longest case-insensitive common prefix.
     */
    private void setCacheGroup(List<ColumnConfig> configList) {
        Map<String, List<String>> relateMap = Maps.newHashMapWithExpectedSize(20);

        for (ColumnConfig columnConfig : configList) {
            String dataType = columnConfig.getDataType();
            if (CACHE_TYPE.equals(dataType)) {
                Integer cacheTableId = columnConfig.getCacheTableId();
                String cacheField = columnConfig.getCacheField();
                String key = cacheTableId + "-" + cacheField;

                List<String> tempList;
                if (relateMap.containsKey(key)) {
                    tempList = relateMap.get(key);
                } else {
                    tempList = Lists.newArrayListWithExpectedSize(1);
                }
                tempList.add(columnConfig.getColName());
                relateMap.put(key, tempList);
            }
        }


        // 设置列分组
        int groupIdx = 0;
        List<String> groupList = Lists.newArrayListWithCapacity(1);
        Map<String, Integer> groupMap = Maps.newHashMapWithExpectedSize(20);

        for (String groupKey : relateMap.keySet()) {
            List<String> tempList = relateMap.get(groupKey);

            // groupList is set only for the first bucket, so later buckets are always matched
            // against that bucket's columns and never against each other.
            if (groupMap.isEmpty()) {
                groupList = tempList;
                for (String colName : tempList) {
                    groupMap.put(colName, groupIdx);
                    groupIdx++;
                }
            } else {
                for (String colName : tempList) {
                    int maxMatchNum = 0;
                    String maxMatchColName = "";
                    for (String currColName : groupList) {
                        int matchNum = match(colName.toUpperCase(), currColName.toUpperCase());
                        // The strict comparison keeps the earlier column on a tie. Example: first
                        // bucket [USER_ID, USER_NAME] gets 0 and 1; USER_NAME_CN shares 5
                        // characters with USER_ID and 9 with USER_NAME, so it gets 1.
                        if (maxMatchNum < matchNum) {
                            maxMatchNum = matchNum;
                            maxMatchColName = currColName;
                        }
                    }

                    // When no first-bucket column shares even one leading character, the key stays
                    // "" and the column is mapped to null, which the loop below then sets as its
                    // cacheGroup.
                    groupMap.put(colName, groupMap.get(maxMatchColName));
                }
            }
        }

        // Columns outside every bucket are not in groupMap and keep whatever cacheGroup they
        // already had.
        for (ColumnConfig columnConfig : configList) {
            String colName = columnConfig.getColName();
            if (groupMap.containsKey(colName)) {
                columnConfig.setCacheGroup(groupMap.get(colName));
            }
        }
    }

    /**
     * Counts the leading characters the two strings share: "ABC" and "ABD" give 2, and an empty
     * string gives 0.
     */
    private int match(String left, String right) {
        int r = 0;

        for (int i = 0; i < left.length() && i < right.length(); i++) {
            if (left.charAt(i) == right.charAt(i)) {
                r++;
            } else {
                break;
            }
        }

        return r;
    }

    /**
     * synchronized together with the isRunning check lets only one caller at a time on this bean
     * start a run, and refuses to start while one is running.
     */
    @Override
    public synchronized R startTask(SysData sysData) {
        if (DataExecutor.isRunning()) {
            return R.error("任务正在运行！");
        }

        List<TableInfo> tableInfoList = sysData.getTableInfoList();

        // Must run first: it saves each table's schedule and removes tables without countPerDay
        // from the list, so the map and the query below cover only the remaining tables.
        this.setBaseData(tableInfoList);

        Map<Integer, TableInfo> tableInfoMap = ToolUtils.list2Map(tableInfoList, TABLE_ID);

        List<TableInfo> dataList = Lists.newArrayListWithCapacity(tableInfoList.size());

        // Fills dataList in relay order with the request's own TableInfo objects, now completed
        // from the database; the executor receives that order.
        this.setConfigData(dataList, tableInfoMap);
        DataExecutor dataExecutor = new DataExecutor(dataList);
        dataExecutor.exec();

        return R.success();
    }


    private void setBaseData(List<TableInfo> tableInfoList) {
        // Tables with a count but no start or end time get the current formatted time as both
        // bounds.
        String currDateTime = MyDateUtils.formatDate(new Date());
        // 逆向遍历
        for (int i = tableInfoList.size() - 1; i >= 0; i--) {
            TableInfo tableInfo = tableInfoList.get(i);
            Integer countPerDay = tableInfo.getCountPerDay();
            String startTime = tableInfo.getStartTime();
            String endTime = tableInfo.getEndTime();

            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            tempMap.put("countPerDay", countPerDay);
            tempMap.put("startTime", startTime);
            tempMap.put("endTime", endTime);

            Integer tableId = tableInfo.getTableId();
            SysData sd = new SysData();
            sd.setTableId(tableId);
            sd.setEConfig(JSON.toJSONString(tempMap));
            // The schedule is stored in eConfig for every submitted table, including ones dropped
            // just below; taskTableInfo later merges it back into each table's map.
            sysDataMapper.updateByPrimaryKeySelective(sd);

            if (null != countPerDay) {
                if (StringUtils.isBlank(startTime) && StringUtils.isBlank(endTime)) {
                    tableInfo.setStartTime(currDateTime);
                    tableInfo.setEndTime(currDateTime);
                }
            } else {
                tableInfoList.remove(i);
            }
        }
    }


    /**
     * Loads the selected tables in relay order together with their data sources, and completes
     * each matching TableInfo from the request in place: position, name, parsed column configs,
     * project, connection details and a JdbcTemplate. Each completed TableInfo is appended to the
     * output list.
     */
    private void setConfigData(List<TableInfo> tableInfoList, Map<Integer, TableInfo> tableInfoMap) {
        Example example = new Example(SysData.class);
        example.createCriteria().andIn(TABLE_ID, tableInfoMap.keySet());
        List<SysData> tableQueryList = sysDataMapper.selectByExample(example);

        tableQueryList = relaySort(tableQueryList);

        List<Integer> dsIdList = Lists.transform(tableQueryList, sysData -> {
            return sysData.getDsId();
        });
        // Each data source is loaded once, however many selected tables use it.
        dsIdList = ToolUtils.removeDuplicates(dsIdList);

        example = new Example(SysGene.class);
        example.createCriteria().andIn("id", dsIdList);
        List<SysGene> projQueryList = sysGeneMapper.selectByExample(example);
        Map<Integer, SysGene> projInfoMap = ToolUtils.list2Map(projQueryList, "id");

        tableQueryList.forEach(sd -> {
            Integer tableId = sd.getTableId();
            TableInfo tableInfo = tableInfoMap.get(tableId);
            tableInfo.setCurrIdx(sd.getCurrIdx());
            tableInfo.setTableId(sd.getTableId());
            tableInfo.setTableName(sd.getTableName());

            String columnConfig = sd.getCConfig();
            List<ColumnConfig> configList = JSON.parseArray(columnConfig, ColumnConfig.class);
            tableInfo.setConfigList(configList);

            Integer dsId = sd.getDsId();
            SysGene sysGene = projInfoMap.get(dsId);
            // The project id and name are taken from the data source row, not from the table row.
            Integer projId = sysGene.getProjId();
            tableInfo.setProjId(projId);
            tableInfo.setProjName(RenderUtils.render(CacheConfig.PROJ_INFO, projId));

            String url = sysGene.getFormatUrl();
            String user = sysGene.getUser();
            String password = sysGene.getPassword();

            tableInfo.setUrl(url);
            tableInfo.setUser(user);
            tableInfo.setPassword(password);

            JdbcTemplate jdbcTemplate = JdbcUtils.jdbcTemplate(url, user, password);
            tableInfo.setJdbcTemplate(jdbcTemplate);

            tableInfoList.add(tableInfo);
        });
    }

    @Override
    public R monitorData(Map<String, Object> paramMap) {
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(3);

        LinkedHashMap<Integer, FlowData> contextDataMap = ContextUtils.getContextMap();

        List<FlowData> tableDataList = Lists.newArrayList(contextDataMap.values());
        List<String> tableNameList = Lists.newArrayListWithCapacity(tableDataList.size());
        List<Double> tableCountList = Lists.newArrayListWithCapacity(tableDataList.size());

        dataMap.put("percent", "0.00");
        dataMap.put("tableNames", tableNameList);
        dataMap.put("tableCounts", tableCountList);
        dataMap.put("curr", 0);
        dataMap.put("left", 1);
        dataMap.put("tablePercent", "0.00");


        Integer allTotal = 0;
        Integer allLeftCnt = 0;
        for (FlowData flowData : tableDataList) {
            Integer total = flowData.getTotal();
            Integer leftCnt = flowData.getLeftCnt();

            // Every table with rows still to do overwrites curr, left and tablePercent, so the
            // last such table in map order is the one reported.
            if (leftCnt < total) {
                dataMap.put("curr", (total - leftCnt));
                dataMap.put("left", leftCnt);
                dataMap.put("tablePercent", ToolUtils.formatDecimal(((total - leftCnt) * 100D / total), 2));
            }

            allTotal += total;
            allLeftCnt += leftCnt;

            tableNameList.add(flowData.getTableName());
            // tableCounts holds each table's raw percentage done as a double, unformatted, in the
            // same order as tableNames.
            tableCountList.add((total - leftCnt) * 100D / total);
        }

        if (allTotal > 0) {
            // Example: totals 100 and 50 with 20 and 50 left give (150 - 70) * 100 / 150, about
            // 53.33, before formatDecimal is called with 2.
            dataMap.put("percent", ToolUtils.formatDecimal(((allTotal - allLeftCnt) * 100D / allTotal), 2));
        }

        return R.success(dataMap);
    }
}
