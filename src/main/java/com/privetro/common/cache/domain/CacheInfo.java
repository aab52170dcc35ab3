/*
 * Pairs a map of cached string values with the time it was loaded. The one-argument constructor
 * stamps the current time, and the map is kept as given, without a copy.
 */
package com.privetro.common.cache.domain;

import java.util.Date;
import java.util.Map;

/**
 * 一种类型的缓存数据及其加载时间
 */
public class CacheInfo {

    private final Map<String, String> data;

    private final Date date;

    public CacheInfo(Map<String, String> data) {
        this(data, new Date());
    }

    public CacheInfo(Map<String, String> data, Date date) {
        this.data = data;
        this.date = date;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Date getDate() {
        return date;
    }
}
