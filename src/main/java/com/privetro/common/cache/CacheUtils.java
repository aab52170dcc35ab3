/*
 * Holds code-text dictionaries in memory, keyed by type. TASK_MAP maps each type to the IStore
 * that can load it, and CACHE_DATA_MAP holds loaded results with their load time. Readers call
 * getCache or configList, which load a missing type on demand, while load() and flush reload all
 * types at once. A background timer evicts entries older than INTERVAL minutes, so the next read
 * loads them again.
 */
package com.privetro.common.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.common.cache.domain.CacheInfo;
import com.privetro.common.cache.store.IStore;
import com.privetro.utils.R;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于缓存code-text形式的数据
 *
 */
public class CacheUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheUtils.class);

    /**
     * 缓存任务
     */
    public static final Map<String, IStore> TASK_MAP = Maps.newHashMapWithExpectedSize(100);

    /**
     * 已加载的缓存数据，请求线程与定时器共用，故加锁
     */
    public static volatile Map<String, CacheInfo> CACHE_DATA_MAP = Collections.synchronizedMap(Maps.newHashMapWithExpectedSize(100));

    /**
     * 有效的缓存时长(分钟)
     */
    private static final int INTERVAL = 1;

    /**
     * 定时器，每分钟删除超过有效时长的缓存
     */
    static {
        // Starts when the class is initialised and repeats every 60000 ms. For example, an entry
        // dated t is evicted by the first run after t plus one minute, so it lives between about
        // one and two minutes.
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Walks a copy of the keys, taken under the map's lock, so removals and loads do not
                // disturb the iteration.
                List<String> keyList = Lists.newArrayList(CacheUtils.CACHE_DATA_MAP.keySet());
                for (String key : keyList) {
                    CacheInfo cacheInfo = CacheUtils.CACHE_DATA_MAP.get(key);
                    Date date = cacheInfo.getDate();
                    if (DateUtils.addMinutes(date, INTERVAL).before(new Date())) {
                        CacheUtils.CACHE_DATA_MAP.remove(key);
                    }
                }
            }
        }, 0, 60000L);
    }

    /**
     * 获取json格式的数据字典数据
     */
    public static R configList(String key) {
        // A type with no task gives an empty list with count 0. For example, {"1": "A"} becomes
        // one element {CODE: "1", VALUE: "A"} with count 1.
        Map<String, String> configMap = getCache(key);
        List<Map<String, Object>> dataList = Lists.newArrayListWithCapacity(configMap.size());
        for (String keyStr : configMap.keySet()) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
            tempMap.put("CODE", keyStr);
            tempMap.put("VALUE", configMap.get(keyStr));
            dataList.add(tempMap);
        }
        return R.success(dataList, dataList.size());
    }

    /**
     * 根据key，获取对应的key-value数据
     *
     * @param key : 数据字典类型
     * @return
     */
    public static Map<String, String> getCache(String key) {
        Map<String, String> r = Maps.newHashMapWithExpectedSize(1);
        // Loads the type first when it is not cached, so evicted types are reloaded on read.
        load(key);
        // One get, so an entry the timer evicts meanwhile reads as absent.
        CacheInfo cacheInfo = CACHE_DATA_MAP.get(key);
        if (null != cacheInfo) {
            r = cacheInfo.getData();
        }
        return r;
    }

    /**
     * 缓存中不存在时，通过对应的缓存任务加载数据
     */
    protected static void load(String key) {
        // Does nothing when the type is already cached; an unknown type is only logged, and the
        // cache is left unchanged.
        if (!CACHE_DATA_MAP.containsKey(key)) {
            if (TASK_MAP.containsKey(key)) {
                IStore iStore = TASK_MAP.get(key);
                Map<String, String> configMap = iStore.load();
                CacheInfo cacheInfo = new CacheInfo(configMap);
                CACHE_DATA_MAP.put(key, cacheInfo);
            } else {
                LOGGER.error("----------------------->缓存类型：" + key + "缺失！<-----------------------");
            }
        }
    }

    /**
     * 刷新所有的缓存
     */
    public static void load() {
        // Every entry in this pass shares one timestamp, and existing entries are replaced, not
        // merged.
        Date currDate = new Date();
        for (String key : TASK_MAP.keySet()) {
            IStore iStore = TASK_MAP.get(key);
            Map<String, String> tempMap = iStore.load();
            CacheInfo cacheInfo = new CacheInfo(tempMap, currDate);
            CACHE_DATA_MAP.put(key, cacheInfo);
        }
    }

    /**
     * 刷新所有的缓存并输出刷新的消耗时长
     *
     * @return
     */
    public static R flush() {
        // The reported time covers only the full reload, and the message is both logged and
        // returned as the response data.
        R r = R.success();
        long startTimeStamp = System.currentTimeMillis();
        load();
        String logMsg = "缓存数据刷新完毕，耗时：" + (System.currentTimeMillis() - startTimeStamp) + "ms";
        LOGGER.info(logMsg);
        r.setData(logMsg);
        return r;
    }

}
