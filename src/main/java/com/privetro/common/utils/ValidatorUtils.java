/*
 * Validates column generation configs for a table and the cache dependencies between tables.
 * saveCheck runs three passes over the same ColumnConfig list in a fixed order: blank, length,
 * then logic. Each pass appends its messages to every column's errMsg, so later passes extend text
 * written by earlier ones. Cross-table checks load other tables' stored configs through the
 * sysDataMapper bean. cacheCheck and circularReferCheck turn a project's stored configs into a map
 * from each table id to the cache tables it reads, then use sortByCacheRelay to find missing
 * tables and cycles.
 */
package com.privetro.common.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.privetro.common.cache.RenderUtils;
import com.privetro.common.config.CacheConfig;
import com.privetro.common.mybatis.mapper.SysDataMapper;
import com.privetro.common.mybatis.pojo.SysData;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.utils.BeanFactory;
import com.privetro.utils.MyDateUtils;
import com.privetro.utils.R;
import com.privetro.utils.ToolUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.mybatis.mapper.entity.Example;

/**
 * 配置和逻辑合理性验证
 *
 */
public class ValidatorUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidatorUtils.class);

    private static final String VARCHAR2 = "VARCHAR2";
    /**
     * Compared ignoring case when tableRelative collects dependencies.
     */
    private static final String CACHE_TYPE = "cacheData";
    /**
     * Property names used in the tk.mybatis Example criteria built by cacheCheck.
     */
    private static final String PROJ_ID = "projId";
    private static final String TABLE_ID = "tableId";

    // UUID 字段长度
    private static final int UUID_LENGTH = 36;

    /**
     * Data types whose configured length compLength triples when both columns are oracle; the
     * string is split on commas at each call.
     */
    protected static final String CHINESE_TYPES = "name,prov,city,area,enum";

    /**
     * 新增表配置，保存表配置全量校验
     *
     * @param configList
     */
    public static void saveCheck (List<ColumnConfig> configList) {
        //1. 空值检查
        blankCheck(configList);

        //2. 长度合理性 ( 字段配置的长度是否小于缓存表配置字段长度，时间字段则按照时间格式固定长度判断)
        lengthCheck(configList);

        //3. 最大值最小值、时间起终值是否符合逻辑
        logicCheck(configList);
    }

    /**
     * Checks a table's unsaved config against the rest of its project. The new list is serialized
     * to JSON in the stored form, and every other row in the project is loaded. The query excludes
     * the stored row for tableId itself, so the new config takes its place. The combined list then
     * goes to circularReferCheck.
     */
    public static R cacheCheck (Integer projId, Integer tableId, List<ColumnConfig> configList, SysDataMapper sysDataMapper) {
        //1、合成新增内容
        String data = JSON.toJSONString(configList);
        SysData sysData = new SysData();
        sysData.setProjId(projId);
        sysData.setTableId(tableId);
        sysData.setCConfig(data);

        //2、查询，并合并
        Example example = new Example(SysData.class);
        example.createCriteria().andEqualTo(PROJ_ID, projId).andNotEqualTo(TABLE_ID, tableId);
        List<SysData> queryList = sysDataMapper.selectByExample(example);
        queryList.add(sysData);

        //3、循环依赖验证
        return circularReferCheck(queryList);
    }

    /**
     * 缓存循环依赖检测
     *
     * @param dataList
     * @return
     */
    public static R circularReferCheck (List<SysData> dataList) {
        R r = R.success();
        List<String> errMsgList = Lists.newArrayListWithExpectedSize(3);

        //1. 确认有无无依赖表
        //包含依赖关系概要
        Map<Integer, Set<Integer>> tableRelayMap = tableRelative(dataList);
        boolean hasEmptyRelay = false;
        for (Integer tableId : tableRelayMap.keySet()) {
            if (tableRelayMap.get(tableId).isEmpty()) {
                hasEmptyRelay = true;
                break;
            }
        }
        // An empty map also fails here, since no table without dependencies is found.
        if (!hasEmptyRelay) {
            errMsgList.add("必须至少有一个不依赖任何缓存数据的表配置");
        }

        //2. 依赖表确认
        boolean tableExist = true;
        List<Integer> tableIdList = Lists.newArrayList(tableRelayMap.keySet());
        for (Integer tableId : tableRelayMap.keySet()) {
            Set<Integer> relayTableIdSet = tableRelayMap.get(tableId);
            for (Integer cacheTableId : relayTableIdSet) {
                // Stops at the first reference to an id that is not a key, so at most one such
                // message is added.
                if (tableIdList.indexOf(cacheTableId) < 0) {
                    tableExist = false;
                    break;
                }
            }
            if (!tableExist) {
                errMsgList.add("配置对应缓存表不存在");
                break;
            }
        }

        //3. 循环依赖检测，按依赖关系排序后装入新Map，如果新KV与老KV数量不同则存在循环依赖
        LinkedHashMap<Integer, Set<Integer>> tableRelaySortedMap = sortByCacheRelay(tableRelayMap);
        // A table that is never placed leaves the sorted map short, whether through a cycle, a
        // self reference or a dependency on a missing table. For example, A->{}, B->{C}, C->{B}
        // sorts to just A, giving size 1 against 3.
        if (tableRelaySortedMap.size() != tableRelayMap.size()) {
            errMsgList.add("缓存配置存在交叉引用");
        }

        // Messages keep the order no-independent-table, missing table, cycle, joined with ';'.
        // relayData lists the dependency pairs by name.
        if (errMsgList.size() > 0) {
            r.setErrMsg(Joiner.on(";").join(errMsgList));
            List<SysDict> tableNameList = tableNameList(tableRelayMap);
            r.put("relayData", tableNameList);
        }

        return r;
    }

    /**
     * Builds one SysDict per dependency edge, naming both tables through the TABLE_INFO cache
     * keyed by the id as a string. Tables without dependencies add no row.
     */
    private static List<SysDict> tableNameList (Map<Integer, Set<Integer>> rawMap) {
        List<SysDict> r = Lists.newArrayListWithExpectedSize(50);
        Map<String, String> tableInfo = RenderUtils.getCache(CacheConfig.TABLE_INFO);
        for (Integer tableId : rawMap.keySet()) {
            String tableName = tableInfo.get(String.valueOf(tableId));

            Set<Integer> tableIdSet = rawMap.get(tableId);
            for (Integer relayTableId : tableIdSet) {
                String relayTableName = tableInfo.get(String.valueOf(relayTableId));
                r.add(new SysDict(tableName,relayTableName));
                // After a table's first edge its name is blanked, so only the first row of each
                // group shows it. For example, table 7 reading tables 2 and 3 gives (name7,
                // name2), then ("", name3).
                if (StringUtils.isNotBlank(tableName)) {
                    tableName = "";
                }
            }
        }
        return r;
    }

    /**
     * Orders tables so that each comes after every table it reads. Each outer pass places at most
     * one table: the first one, in HashMap order, whose dependencies are all already placed.
     * Tables with empty sets qualify at once. There are as many passes as input entries, so
     * acyclic input is fully placed. A pass that finds no candidate adds nothing, and the result
     * ends up smaller.
     */
    public static LinkedHashMap<Integer, Set<Integer>> sortByCacheRelay (Map<Integer, Set<Integer>> tableRelayMap) {
        LinkedHashMap<Integer, Set<Integer>> r = Maps.newLinkedHashMapWithExpectedSize(tableRelayMap.size());

        // Works on a copy, so removing placed tables leaves the caller's map unchanged.
        Map<Integer, Set<Integer>> relayMap = Maps.newHashMap(tableRelayMap);

        // For example, A->{}, B->{A}, C->{B}: pass 1 places A, pass 2 places B and pass 3 places
        // C.
        for (int size = relayMap.size(); size > 0; size--) {
            // Holds the tables placed before this pass. A table is not yet in the result while it
            // is being tested, so a self reference blocks it for good.
            List<Integer> currTableIdList = Lists.newArrayList(r.keySet());

            for (Integer tableId : relayMap.keySet()) {
                boolean allContains = true;
                Set<Integer> cacheTableIdSet = relayMap.get(tableId);
                for (Integer cacheTableId : cacheTableIdSet) {
                    if (currTableIdList.indexOf(cacheTableId) < 0) {
                        allContains = false;
                        break;
                    }
                }
                if (allContains) {
                    r.put(tableId, cacheTableIdSet);
                    relayMap.remove(tableId);
                    // Leaving the loop right after the removal stops iteration over a keySet that
                    // was just modified, which HashMap's iterator would reject.
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Builds the dependency map from stored rows first, then sorts it.
     */
    public static LinkedHashMap<Integer, Set<Integer>> sortByCacheRelay (List<SysData> dataList) {
        Map<Integer, Set<Integer>> tableRelayMap = tableRelative(dataList);
        return sortByCacheRelay(tableRelayMap);
    }

    /**
     * Only cacheData columns with a cache table id contribute. A table whose config has no such
     * column maps to an empty set, which marks it as independent. A later row with the same
     * tableId replaces an earlier one.
     */
    private static Map<Integer, Set<Integer>> tableRelative (List<SysData> dataList) {
        Map<Integer, Set<Integer>> r = Maps.newHashMapWithExpectedSize(dataList.size());
        for (SysData sysData : dataList) {
            String configCont = sysData.getCConfig();
            if (StringUtils.isNotBlank(configCont)) {
                Integer tableId = sysData.getTableId();
                List<ColumnConfig> tempList = JSON.parseArray(configCont, ColumnConfig.class);
                Set<Integer> tempSet = Sets.newHashSetWithExpectedSize(20);
                for (ColumnConfig columnConfig : tempList) {
                    String dataType = columnConfig.getDataType();
                    Integer cacheTableId = columnConfig.getCacheTableId();
                    if (CACHE_TYPE.equalsIgnoreCase(dataType) && null != cacheTableId) {
                        tempSet.add(cacheTableId);
                    }
                }
                r.put(tableId, tempSet);
            }
        }
        return r;
    }


    /**
     * 空值检测
     *
     * @param configList 表字段配置
     */
    private static void blankCheck (List<ColumnConfig> configList) {
        // Loads the stored configs of every referenced cache table, so a cacheData column can be
        // checked against the columns that table really has.
        Map<Integer, Map<String, ColumnConfig>> cacheDataMap = cacheDataMap(configList);
        // Indexes the sibling columns by name, for resolving paste targets.
        Map<String, ColumnConfig> configMap = ToolUtils.list2Map(configList, "colName");
        for (ColumnConfig columnConfig : configList) {
            String errMsg = columnConfig.getErrMsg();
            String dataType = columnConfig.getDataType();
            // A non-nullable column must have a data type. A nullable column with no type gets no
            // checks at all.
            if (columnConfig.getIsNull() == 0 && StringUtils.isBlank(dataType)) {
                //a. 非空字段，字段数据类型不能为空
                errMsg += "非空字段配置不能为空;";
            } else if (StringUtils.isNotBlank(dataType)) {
                //c. 数字区间、字符串数据类型（uuid无需校验），最小值、最大值、长度、枚举数据不能为空
                if ("allNum,sum".indexOf(dataType) > -1) {
                    Long maxVal = columnConfig.getMaxVal();
                    Long minVal = columnConfig.getMinVal();
                    if (null == minVal) {
                        errMsg += "数字区间最小值配置不能为空;";
                    }
                    if (null == maxVal) {
                        errMsg += "数字区间最大值配置不能为空；";
                    }
                } else if ("allStr,mixed".indexOf(dataType) > -1) {
                    Integer length = columnConfig.getLength();
                    if (null == length) {
                        errMsg += "长度配置不能为空；";
                    }
                } else if ("regTime,rngTime,expTime,birthday".indexOf(dataType) > -1) {
                    String minTime = columnConfig.getMinTime();
                    String maxTime = columnConfig.getMaxTime();
                    if (StringUtils.isBlank(minTime)) {
                        errMsg += "时间区间最小值配置不能为空；";
                    }
                    if (StringUtils.isBlank(maxTime)) {
                        errMsg += "时间区间最大值配置不能为空；";
                    }
                } else if ("laterTime".indexOf(dataType) > -1) {
                    String timeField = columnConfig.getCreateTime();
                    if (StringUtils.isBlank(timeField)) {
                        errMsg += "时间字段配置不能为空；";
                    }

                } else if ("cacheData".indexOf(dataType) > -1) {
                    Integer cacheTableId = columnConfig.getCacheTableId();
                    String cacheField = columnConfig.getCacheField();
                    if (null == cacheTableId) {
                        errMsg += "缓存表配置不能为空；";
                    }
                    if (StringUtils.isBlank(cacheField)) {
                        errMsg += "缓存字段配置不能为空；";
                    }
                    // The referenced table must have stored config, and that config must contain a
                    // column named cacheField.
                    if (null != cacheTableId && StringUtils.isNotBlank(cacheField)) {
                        if (!cacheDataMap.containsKey(cacheTableId)) {
                            errMsg += "缓存依赖表配置不能为空；";
                        } else {
                            Map<String, ColumnConfig> tempMap = cacheDataMap.get(cacheTableId);
                            if (!tempMap.containsKey(cacheField)) {
                                errMsg += "缓存依赖表对应字段配置不能为空；";
                            }
                        }
                    }
                } else if ("paste".indexOf(dataType) > -1) {
                    String pasteField = columnConfig.getPasteField();
                    if (StringUtils.isBlank(pasteField)) {
                        errMsg += "复制字段配置不能为空；";

                    } else if (null == configMap.get(pasteField) || StringUtils.isBlank(configMap.get(pasteField).getDataType())) {
                        errMsg += "被复制字段的数据类型不能为空；";
                    }

                } else if ("enum".indexOf(dataType) > -1) {
                    String enumValues = columnConfig.getEnumValues();
                    if (StringUtils.isBlank(enumValues)) {
                        errMsg += "枚举值配置不能为空；";
                    }
                }
            }
            columnConfig.setErrMsg(errMsg);
        }
    }

    /**
     * 长度合理性检测
     *
     * @param configList
     */
    private static void lengthCheck (List<ColumnConfig> configList) {
        Map<Integer, Map<String, ColumnConfig>> cacheDataMap = cacheDataMap(configList);
        Map<String, ColumnConfig> configMap = ToolUtils.list2Map(configList, "colName");
        String dbType = "";
        for (ColumnConfig columnConfig : configList) {
            String errMsg = columnConfig.getErrMsg();
            Integer colLen;
            // dbType comes from the first column that has one and is then applied to every later
            // column as well.
            if (StringUtils.isBlank(dbType)) {
                dbType = columnConfig.getDbType();

            }
            // For oracle the column length is divided by 3 with integer division, so 100 becomes
            // 33. String lengths and enum keys are compared against this reduced value.
            if ("oracle".equals(dbType)) {
                colLen = columnConfig.getColLen() / 3;
            } else {
                colLen = columnConfig.getColLen();
            }
            String dataType = columnConfig.getDataType();
            if (StringUtils.isNotBlank(dataType)) {
                //a. 数字和字符字段长度不能超过字段长度
                if ("allNum,sum".indexOf(dataType) > -1) {
                    // Numeric bounds are compared by their decimal text against the raw column
                    // length, sign included. With colLen 3, the value -999 has 4 characters and
                    // fails.
                    colLen = columnConfig.getColLen();
                    Long minVal = columnConfig.getMinVal();
                    Long maxVal = columnConfig.getMaxVal();
                    if (String.valueOf(minVal).length() > colLen) {
                        errMsg += "数字区间最小值长度不能超过字段长度；";
                    }
                    if (String.valueOf(maxVal).length() > colLen) {
                        errMsg += "数字区间最大值长度不能超过字段长度；";
                    }
                } else if ("uuid".indexOf(dataType) > -1) {
                    // uuid also uses the raw length, which must be at least UUID_LENGTH.
                    colLen = columnConfig.getColLen();
                    if (UUID_LENGTH > colLen) {
                        errMsg += "字段长度小于UUID长度（UUID长度：" + UUID_LENGTH + "）；";
                    }
                } else if ("allStr,mixed".indexOf(dataType) > -1) {
                    Integer length = columnConfig.getLength();
                    // For example, oracle colLen 60 gives 20, so a configured length of 25 fails.
                    // A missing length is left to blankCheck.
                    if (null != length && length > colLen) {
                        errMsg += "字段配置长度不能超过字段长度；";
                    }
                } else if ("cacheData".indexOf(dataType) > -1) {
                    Integer cacheTableId = columnConfig.getCacheTableId();
                    String cacheField = columnConfig.getCacheField();
                    // Checked only when the referenced table and field resolve; otherwise
                    // blankCheck has already recorded the gap.
                    if (cacheDataMap.containsKey(cacheTableId)) {
                        Map<String, ColumnConfig> tempMap = cacheDataMap.get(cacheTableId);
                        if (tempMap.containsKey(cacheField)) {
                            ColumnConfig cacheColConfig = tempMap.get(cacheField);
                            boolean checkFlag = compLength(columnConfig, cacheColConfig);
                            if (!checkFlag) {
                                errMsg += "缓存字段配置长度大于当前字段长度；";
                            }
                        }
                    }
                } else if ("paste".indexOf(dataType) > -1) {
                    String pasteField = columnConfig.getPasteField();
                    ColumnConfig pasteColConfig = configMap.get(pasteField);
                    // A blank or unknown pasteField is reported by blankCheck.
                    if (null != pasteColConfig && !compLength(columnConfig, pasteColConfig)) {
                        errMsg += "复制字段配置长度大于当前字段长度；";
                    }
                } else if ("enum".indexOf(dataType) > -1 && StringUtils.isNotBlank(columnConfig.getEnumValues())) {
                    String enumValues = columnConfig.getEnumValues();
                    // Every enum key longer than the column length is collected and reported in
                    // one message, joined with '、'.
                    Map<String, Integer> enumDataMap = parseEnumData(enumValues);
                    List<String> overLengthList = Lists.newArrayListWithExpectedSize(enumDataMap.size());
                    for (String key : enumDataMap.keySet()) {
                        if (key.length() > colLen) {
                            overLengthList.add(key);
                        }
                    }
                    if (overLengthList.size() > 0) {
                        errMsg += Joiner.on("、").join(overLengthList) + "枚举值长度过长；";
                    }
                }
            }
            columnConfig.setErrMsg(errMsg);
        }

    }

    /**
     * 逻辑确认
     *
     * @param configList 表字段配置
     */
    private static void logicCheck (List<ColumnConfig> configList) {
        for (ColumnConfig columnConfig : configList) {
            String errMsg = columnConfig.getErrMsg();
            String dataType = columnConfig.getDataType();
            if (StringUtils.isNotBlank(dataType)) {
                if ("allNum,sum".indexOf(dataType) > -1) {
                    Long minVal = columnConfig.getMinVal();
                    Long maxVal = columnConfig.getMaxVal();
                    // The minimum must be strictly smaller: min 5, max 5 is rejected. A missing
                    // value is reported by blankCheck.
                    if (null != minVal && null != maxVal && minVal >= maxVal) {
                        errMsg += "数字区间最小值必须小于最大值；";
                    }
                } else if ("regTime,rngTime,expTime,birthday,laterTime".indexOf(dataType) > -1) {
                    String minTime = columnConfig.getMinTime();
                    String maxTime = columnConfig.getMaxTime();
                    // Only a later minimum fails, so equal start and end times pass. A missing time
                    // is reported by blankCheck.
                    if (StringUtils.isNotBlank(minTime) && StringUtils.isNotBlank(maxTime)
                            && MyDateUtils.parseDate(minTime).after(MyDateUtils.parseDate(maxTime))) {
                        errMsg += "时间区间最小值必须小于最大值；";
                    }
                }
            }
            columnConfig.setErrMsg(errMsg);
        }
    }

    /**
     * For each distinct cacheTableId on any column, whatever its data type, collects that table's
     * stored columns by name. Each id costs one database read per call, and saveCheck calls this
     * from both blankCheck and lengthCheck.
     */
    private static Map<Integer, Map<String, ColumnConfig>> cacheDataMap (List<ColumnConfig> configList) {
        Map<Integer, Map<String, ColumnConfig>> r = Maps.newHashMapWithExpectedSize(20);
        for (ColumnConfig config : configList) {
            Integer cacheTableId = config.getCacheTableId();
            if (null != cacheTableId && !r.containsKey(cacheTableId)) {
                List<ColumnConfig> configDataList = columnConfig(cacheTableId);
                // A table with no stored config stays out, so blankCheck reports it as missing.
                if (null != configDataList) {
                    Map<String, ColumnConfig> tempMap = ToolUtils.list2Map(configDataList, "colName");
                    r.put(cacheTableId, tempMap);
                }
            }
        }
        return r;
    }

    /**
     * 复制和缓存的字段数据长度是否符合逻辑
     *
     * @param srcConfig 当前配置
     * @param trgConfig 目标配置
     * @return 目标长度小于等于当前长度：true；否则：false
     */
    private static boolean compLength (ColumnConfig srcConfig, ColumnConfig trgConfig) {
        // The target's effective length is its configured length when present, else its column
        // length. A configured length on a CHINESE_TYPES column is tripled when both columns are
        // oracle. For example, a name column with length 10 becomes 30, which fails against a
        // source colLen of 20. The source side always uses its raw colLen.
        boolean r = true;
        List<String> chineseCharTypeList = Splitter.on(",").trimResults().splitToList(CHINESE_TYPES);
        Integer srcColLen = srcConfig.getColLen();
        String srcDbType = srcConfig.getDbType();

        Integer trgLength = trgConfig.getLength();
        Integer trgColLen = trgConfig.getColLen();
        String trgDataType = trgConfig.getDataType();
        String trgDbType = trgConfig.getDbType();
        if (null != trgLength) {
            if (chineseCharTypeList.indexOf(trgDataType) > -1 && "oracle".equals(trgDbType) && "oracle".equals(srcDbType)) {
                trgColLen = trgLength * 3;
            } else {
                trgColLen = trgLength;
            }
        }
        if (trgColLen > srcColLen) {
            r = false;
        }
        return r;
    }

    /**
     * 解析枚举值
     *
     * @param rawEnumData 原始枚举值串
     * @return 枚举列表
     */
    public static Map<String, Integer> parseEnumData (String rawEnumData) {
        // Drops the first and last characters as delimiters, splits the rest on commas, then
        // splits each item on ':' and trims key and value. For example, '{a:1, b:2}' gives a=1 and
        // b=2. The input needs at least two characters. An item without ':' or with a non-integer
        // value throws, and a repeated key keeps its last value.
        Map<String, Integer> r = Maps.newHashMapWithExpectedSize(20);
        String enumValues = rawEnumData.substring(1, rawEnumData.length() - 1);
        enumValues.replace(" ", "");
        List<String> kvList = Splitter.on(",").trimResults().splitToList(enumValues);
        for (String kvStr : kvList) {
            String[] strArr = kvStr.split(":");
            r.put(strArr[0].trim(), Integer.parseInt(strArr[1].trim()));
        }

        return r;
    }

    /**
     * The table id is used as the primary key of the stored config row. No row, or no config in
     * it, gives null.
     */
    private static List<ColumnConfig> columnConfig (Integer tableId) {
        // Looked up by bean name at each call, since these static helpers hold no mapper of their
        // own.
        SysDataMapper sysDataMapper = (SysDataMapper) BeanFactory.getBean("sysDataMapper");
        SysData sysdata = sysDataMapper.selectByPrimaryKey(tableId);
        String configJsonStr = null == sysdata ? null : sysdata.getCConfig();
        return JSON.parseArray(configJsonStr, ColumnConfig.class);
    }

}
