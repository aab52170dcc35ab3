/*
 * Static helpers shared across the program. They read the database kind and schema from a JDBC
 * URL, close resources and log any failure, turn query rows into beans through a JSON round trip,
 * index or de-duplicate lists while keeping their order, and format decimals. The methods hold no
 * shared state. Only schemaName depends on another method: it uses dbType to choose between the
 * user name and the URL path.
 */
package com.privetro.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 通用工具
 */
public class ToolUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolUtils.class);

    /**
     * 数据库类型："jdbc:mysql://..." 为 mysql，"jdbc:oracle:thin:..." 为 oracle
     */
    public static String dbType(String url) {
        // Returns the text between the first "jdbc:" and the next colon, so "jdbc:oracle:thin:..."
        // gives "oracle". StringUtils returns null when either marker is missing.
        return StringUtils.substringBetween(url, "jdbc:", ":");
    }

    /**
     * mysql取url中的库名，oracle取用户名
     */
    public static String schemaName(String url, String user) {
        // Calling equalsIgnoreCase on the literal lets a null dbType fall through to the URL-path
        // branch instead of throwing.
        if ("oracle".equalsIgnoreCase(dbType(url))) {
            return StringUtils.upperCase(user);
        }
        // jdbc:mysql://host:3306/db?params gives db
        String path = StringUtils.substringAfter(StringUtils.substringAfter(url, "//"), "/");
        // Takes the path after the host and drops the query, so a URL with nothing after the host
        // gives an empty name.
        return StringUtils.substringBefore(path, "?");
    }

    public static void closeQuietly(Closeable closeable) {
        // A failed close is logged at error level and not rethrown, so the caller's flow
        // continues.
        IOUtils.closeQuietly(closeable, e -> LOGGER.error("关闭资源错误", e));
    }

    /**
     * 查询结果转为对象，列名与属性名按fastjson的规则匹配
     */
    public static <T> List<T> formatQueryList(List<Map<String, Object>> queryList, Class<T> clazz) {
        List<T> r = Lists.newArrayListWithCapacity(queryList.size());
        for (Map<String, Object> map : queryList) {
            // Each row is serialized and parsed back, so fastjson does both the key-to-property
            // matching and the value conversion, one round trip per row.
            r.add(JSON.parseObject(JSON.toJSONString(map), clazz));
        }
        return r;
    }

    /**
     * 按属性值建立索引，保持列表顺序，属性值重复时后者覆盖前者
     */
    public static <K, V> Map<K, V> list2Map(List<V> dataList, String property) {
        // A re-put into a LinkedHashMap keeps the key's first position, so a duplicate replaces
        // the value but not its place in the order.
        Map<K, V> r = Maps.newLinkedHashMapWithExpectedSize(dataList.size());
        for (V v : dataList) {
            // The unchecked cast to K is not verified here. A wrong key type only fails later,
            // where the caller uses the key.
            r.put((K) new BeanWrapperImpl(v).getPropertyValue(property), v);
        }
        return r;
    }

    public static <T> List<T> removeDuplicates(List<T> dataList) {
        // Keeps the first occurrence by equals/hashCode, so [b, a, b] gives [b, a].
        return Lists.newArrayList(new LinkedHashSet<>(dataList));
    }

    /**
     * 保留scale位小数，75 gives "75.00"
     */
    public static String formatDecimal(double value, int scale) {
        // BigDecimal.valueOf goes through Double.toString, so 2.675 at scale 2 rounds HALF_UP to
        // "2.68". toPlainString never gives exponent notation.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
