/*
 * Generates rows for a list of tables in a background thread and inserts them in batches of 1000
 * into each table's own database. exec computes each table's total, publishes the progress map and
 * the running state through ContextUtils, then starts run, which walks the tables in list order
 * and calls generate for each. generate builds every row column by column through row and value.
 * It keeps the cache columns of each row so that cacheData columns of later tables can reuse them,
 * and after each batch it updates FlowData and stores the table's next sequence index. Setting
 * ContextUtils.currState to anything but 1 stops the run after the current batch.
 */
package com.privetro.core.common;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.common.mybatis.mapper.SysDataMapper;
import com.privetro.common.mybatis.pojo.SysData;
import com.privetro.common.utils.ValidatorUtils;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FlowData;
import com.privetro.core.domain.TableInfo;
import com.privetro.core.utils.ContextUtils;
import com.privetro.utils.BeanFactory;
import com.privetro.utils.MyDateUtils;
import com.privetro.utils.ToolUtils;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据生成任务：按顺序为每张表生成数据，批量写入目标表
 */
public class DataExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataExecutor.class);

    /**
     * This is the row count per batchUpdate call and per progress update, so a stop takes effect
     * only between batches.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * RUNNING is compared with equals against the shared currState, which is a boxed Integer.
     */
    private static final Integer RUNNING = 1;

    /**
     * Name parts and place names are drawn uniformly; the name type joins one surname with one
     * given name.
     */
    private static final String[] SURNAMES = {"王", "李", "张", "刘", "陈", "杨", "黄", "赵", "吴", "周", "徐", "孙"};
    private static final String[] GIVEN_NAMES = {"伟", "芳", "娜", "敏", "静", "丽", "强", "磊", "军", "洋", "秀英", "志明"};
    private static final String[] PROVINCES = {"北京市", "上海市", "广东省", "浙江省", "江苏省", "四川省", "湖北省", "山东省"};
    private static final String[] CITIES = {"北京市", "上海市", "广州市", "深圳市", "杭州市", "南京市", "成都市", "武汉市", "济南市"};
    private static final String[] AREAS = {"朝阳区", "海淀区", "浦东新区", "天河区", "南山区", "西湖区", "玄武区", "武侯区", "历下区"};

    /**
     * The thread of the last run; it may still be finishing its batch after the state went to 0.
     */
    private static volatile Thread lastThread;

    private final List<TableInfo> tableInfoList;

    /**
     * Values of the cache columns of the tables generated so far in this run, by tableId.
     */
    private final Map<Integer, List<Map<String, Object>>> cacheRows = Maps.newHashMap();

    /**
     * Parsed enumValues of the table being generated, by column name.
     */
    private Map<String, Map<String, Integer>> enumData;

    /**
     * The list is kept as given, and its order is both the generation order and the order of the
     * progress map.
     */
    public DataExecutor(List<TableInfo> tableInfoList) {
        this.tableInfoList = tableInfoList;
    }

    /**
     * Sets up each table's progress (countPerDay for every day from startTime's day to endTime's
     * day), marks the state running and generates in a background thread.
     */
    public void exec() {
        // Insertion order keeps the progress entries in the same order as the tables are
        // generated.
        LinkedHashMap<Integer, FlowData> contextMap = Maps.newLinkedHashMap();
        for (TableInfo tableInfo : tableInfoList) {
            // StringUtils.left keeps the yyyy-MM-dd part, so times of day are ignored. A start and
            // an end two days apart count as 3 days, and countPerDay 100 then gives a total of
            // 300.
            long days = ChronoUnit.DAYS.between(LocalDate.parse(StringUtils.left(tableInfo.getStartTime(), 10)),
                    LocalDate.parse(StringUtils.left(tableInfo.getEndTime(), 10))) + 1;
            // An end day before the start day makes days zero or negative, and max clamps the
            // total to 0, so that table inserts nothing.
            int total = (int) Math.max(0, tableInfo.getCountPerDay() * days);
            FlowData flowData = new FlowData();
            flowData.setTableName(tableInfo.getTableName());
            flowData.setTotal(total);
            flowData.setLeftCnt(total);
            contextMap.put(tableInfo.getTableId(), flowData);
        }
        // The map and the state are published before the thread starts, so generate finds each
        // table's FlowData and the first state check passes.
        ContextUtils.setContextMap(contextMap);
        ContextUtils.currState = RUNNING;
        // lastThread is static, so isRunning reports on the most recent run of any DataExecutor
        // instance.
        lastThread = new Thread(this::run, "data-executor");
        lastThread.start();
    }

    /**
     * Whether the last run's thread is still alive, running or stopped but finishing its batch.
     */
    public static boolean isRunning() {
        return null != lastThread && lastThread.isAlive();
    }

    private void run() {
        // The mapper is looked up by name from the Spring context on the generator thread.
        SysDataMapper sysDataMapper = (SysDataMapper) BeanFactory.getBean("sysDataMapper");
        try {
            for (TableInfo tableInfo : tableInfoList) {
                // The state is checked before each table, and generate checks it again before each
                // batch.
                if (!RUNNING.equals(ContextUtils.currState)) {
                    break;
                }
                generate(tableInfo, sysDataMapper);
            }
        } catch (Exception e) {
            // A failure in any table is logged and ends the whole run, so the later tables are
            // skipped.
            LOGGER.error("数据生成错误", e);
        } finally {
            // Resetting in finally returns the state to 0 after completion, a stop or an error.
            ContextUtils.currState = 0;
        }
    }

    /**
     * Inserts the table's rows in batches, only the columns with a data type; laterTime and paste
     * columns are filled after the columns they read.
     */
    private void generate(TableInfo tableInfo, SysDataMapper sysDataMapper) {
        Integer tableId = tableInfo.getTableId();
        FlowData flowData = ContextUtils.getContextMap().get(tableId);
        // The sort is stable: ordinary columns keep their configured order first, then laterTime,
        // then paste. Because row fills columns in this order, the createTime and pasteField
        // values they read are already present.
        List<ColumnConfig> columns = tableInfo.getConfigList().stream()
                .filter(config -> StringUtils.isNotBlank(config.getDataType()))
                .sorted(Comparator.comparingInt(config -> "laterTime".equals(config.getDataType()) ? 1
                        : "paste".equals(config.getDataType()) ? 2 : 0))
                .collect(Collectors.toList());
        // Only cache exactly 1 counts; the default 0 and null do not.
        List<ColumnConfig> cacheColumns = columns.stream()
                .filter(config -> Integer.valueOf(1).equals(config.getCache())).collect(Collectors.toList());
        // This map is rebuilt for each table and read by value for enum columns through the
        // instance field.
        enumData = columns.stream().filter(config -> "enum".equals(config.getDataType()))
                .collect(Collectors.toMap(ColumnConfig::getColName, config -> ValidatorUtils.parseEnumData(config.getEnumValues())));
        // The list is registered before the first batch, so it grows as rows are made and later
        // tables in the run see all of it.
        List<Map<String, Object>> cacheList = Lists.newArrayList();
        cacheRows.put(tableId, cacheList);

        // Oracle identifiers get double quotes and everything else gets backticks; e.g. columns id
        // and name of table user give INSERT INTO `user` (`id`, `name`) VALUES (?, ?).
        String quote = "oracle".equalsIgnoreCase(ToolUtils.dbType(tableInfo.getUrl())) ? "\"" : "`";
        List<String> colNames = Lists.transform(columns, config -> quote + config.getColName() + quote);
        String sql = "INSERT INTO " + quote + tableInfo.getTableName() + quote + " (" + Joiner.on(", ").join(colNames)
                + ") VALUES (" + StringUtils.repeat("?", ", ", columns.size()) + ")";

        // currIdx is the sequence start for the sum type; null starts at 0.
        long currIdx = null == tableInfo.getCurrIdx() ? 0L : tableInfo.getCurrIdx();
        int total = flowData.getTotal();
        int done = 0;
        // The state is checked per batch, so a stop still leaves the current batch fully inserted
        // with its progress recorded.
        while (done < total && RUNNING.equals(ContextUtils.currState)) {
            // For example, a total of 2500 gives batches of 1000, 1000 and 500, and with currIdx
            // 500 the rows get seq 500 to 2999.
            int size = Math.min(BATCH_SIZE, total - done);
            List<Object[]> batch = Lists.newArrayListWithCapacity(size);
            for (int i = 0; i < size; i++) {
                Map<String, Object> row = row(columns, currIdx + done + i);
                // Values go into the array in the same order as the column list of sql.
                batch.add(columns.stream().map(config -> row.get(config.getColName())).toArray());
                // Only the cache columns are copied, so cacheRows holds just what cacheData needs.
                if (!cacheColumns.isEmpty()) {
                    Map<String, Object> cacheRow = Maps.newHashMapWithExpectedSize(cacheColumns.size());
                    cacheColumns.forEach(config -> cacheRow.put(config.getColName(), row.get(config.getColName())));
                    cacheList.add(cacheRow);
                }
            }
            tableInfo.getJdbcTemplate().batchUpdate(sql, batch);
            done += size;
            // leftCnt is a volatile field of FlowData that other threads read for progress.
            flowData.setLeftCnt(total - done);

            SysData sysData = new SysData();
            sysData.setTableId(tableId);
            // This stores the index after the last inserted row; in the example above the stored
            // values are 1500, 2500 and 3000.
            sysData.setCurrIdx(currIdx + done);
            sysDataMapper.updateByPrimaryKeySelective(sysData);
        }
    }

    private Map<String, Object> row(List<ColumnConfig> columns, long seq) {
        Map<String, Object> row = Maps.newHashMapWithExpectedSize(columns.size());
        // the cached row picked for each cacheTableId and cacheGroup
        Map<String, Map<String, Object>> pickedRows = Maps.newHashMap();
        for (ColumnConfig config : columns) {
            // Each value is put into row before the next column runs, which lets laterTime and
            // paste read earlier columns.
            row.put(config.getColName(), value(config, row, seq, pickedRows));
        }
        return row;
    }

    /**
     * Returns the value for one column by its dataType; unknown types give null, which is inserted
     * as NULL.
     */
    private Object value(ColumnConfig config, Map<String, Object> row, long seq,
                         Map<String, Map<String, Object>> pickedRows) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        switch (config.getDataType()) {
            case "allNum":
                // The bound is maxVal + 1 because nextLong excludes its upper end, so both minVal
                // and maxVal are possible; minVal 1 and maxVal 3 give 1, 2 or 3.
                return random.nextLong(config.getMinVal(), config.getMaxVal() + 1);
            case "sum":
                // This value is deterministic: minVal 1000 with seq 0, 1, 2 gives 1000, 1001,
                // 1002, continuing from currIdx across batches.
                return config.getMinVal() + seq;
            case "allStr":
                // allStr gives length letters; mixed gives letters and digits.
                return RandomStringUtils.randomAlphabetic(config.getLength());
            case "mixed":
                return RandomStringUtils.randomAlphanumeric(config.getLength());
            case "uuid":
                return UUID.randomUUID().toString();
            case "regTime":
            case "rngTime":
            case "expTime":
                // These three types share the same uniform pick between minTime and maxTime,
                // parsed by MyDateUtils.parseDate, and yield a Timestamp; birthday yields a
                // java.sql.Date from the same range.
                return new Timestamp(randomTime(MyDateUtils.parseDate(config.getMinTime()),
                        MyDateUtils.parseDate(config.getMaxTime())));
            case "birthday":
                return new java.sql.Date(randomTime(MyDateUtils.parseDate(config.getMinTime()),
                        MyDateUtils.parseDate(config.getMaxTime())));
            case "laterTime":
                // between the row's createTime value and maxTime (now when maxTime is not set)
                Object createTime = row.get(config.getCreateTime());
                // Timestamp and java.sql.Date values from earlier time columns pass this check; a
                // missing or non-date column gives null.
                if (!(createTime instanceof Date)) {
                    return null;
                }
                Date maxTime = StringUtils.isBlank(config.getMaxTime()) ? new Date() : MyDateUtils.parseDate(config.getMaxTime());
                return new Timestamp(randomTime((Date) createTime, maxTime));
            case "enum":
                return weightedPick(enumData.get(config.getColName()));
            case "name":
                return pick(SURNAMES) + pick(GIVEN_NAMES);
            case "prov":
                return pick(PROVINCES);
            case "city":
                return pick(CITIES);
            case "area":
                return pick(AREAS);
            case "cacheData":
                // Columns with the same cacheTableId and cacheGroup share one picked row, so e.g.
                // an id column and a name column in group 1 come from the same cached row, while
                // group 2 picks its own. With no cached rows the value is null.
                Map<String, Object> cacheRow = pickedRows.computeIfAbsent(config.getCacheTableId() + "-" + config.getCacheGroup(),
                        key -> pick(cacheRows.getOrDefault(config.getCacheTableId(), Collections.emptyList())));
                return null == cacheRow ? null : cacheRow.get(config.getCacheField());
            case "paste":
                // This copies the value already generated for pasteField; paste columns run last,
                // so any other column can be copied.
                return row.get(config.getPasteField());
            default:
                return null;
        }
    }

    /**
     * A whole second in [start, end]; start when end is before it.
     */
    private static long randomTime(Date start, Date end) {
        // Both ends are cut to whole seconds: start 1000500 ms and end 1003200 ms give seconds
        // 1000 to 1003, so the result is one of 1000000, 1001000, 1002000 or 1003000 ms.
        long startTime = start.getTime() / 1000;
        long endTime = Math.max(startTime, end.getTime() / 1000);
        return ThreadLocalRandom.current().nextLong(startTime, endTime + 1) * 1000;
    }

    /**
     * Picks a key with probability equal to its weight over the sum of weights: with A=3 and B=1
     * the sum is 4, idx 0 to 2 returns A and idx 3 returns B.
     */
    private static String weightedPick(Map<String, Integer> enumData) {
        int sum = enumData.values().stream().mapToInt(Integer::intValue).sum();
        int idx = ThreadLocalRandom.current().nextInt(sum);
        for (Map.Entry<String, Integer> entry : enumData.entrySet()) {
            idx -= entry.getValue();
            if (idx < 0) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static <T> T pick(T[] values) {
        return values[ThreadLocalRandom.current().nextInt(values.length)];
    }

    /**
     * Unlike the array pick, an empty list gives null instead of an exception.
     */
    private static <T> T pick(List<T> values) {
        return values.isEmpty() ? null : values.get(ThreadLocalRandom.current().nextInt(values.size()));
    }
}
