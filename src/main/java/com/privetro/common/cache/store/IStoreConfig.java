/*
 * Supplies cache tasks as a map from type key to loader.
 */
package com.privetro.common.cache.store;

import java.util.Map;

public interface IStoreConfig {

    /**
     * 缓存的任务
     * @return
     */
    public Map<String, IStore> cacheTask();
}
