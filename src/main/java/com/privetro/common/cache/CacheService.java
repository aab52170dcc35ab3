/*
 * Exposes the code-text cache over HTTP and fills it at startup: run merges each IStoreConfig's
 * tasks into CacheUtils.TASK_MAP and loads them, /data returns one type as CODE/VALUE pairs, and
 * /flush reloads every type.
 */
package com.privetro.common.cache;

import com.privetro.common.cache.store.IStoreConfig;
import com.privetro.utils.R;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 内置的缓存服务，启动时加载所有配置的缓存任务
 */
@RestController
@RequestMapping("/rs/cache")
public class CacheService implements CommandLineRunner {

    @Autowired
    private List<IStoreConfig> storeConfigs;

    @Override
    public void run(String... args) {
        if (CollectionUtils.isNotEmpty(storeConfigs)) {
            for (IStoreConfig storeConfig : storeConfigs) {
                CacheUtils.TASK_MAP.putAll(storeConfig.cacheTask());
                // Each pass reloads every task registered so far, and a later config that reuses a
                // key replaces the earlier task.
                CacheUtils.load();
            }
        }
    }

    @RequestMapping("/data")
    public R getRenderByType(String type) {
        return CacheUtils.configList(type);
    }

    @RequestMapping("/flush")
    public R flush() {
        return CacheUtils.flush();
    }
}
