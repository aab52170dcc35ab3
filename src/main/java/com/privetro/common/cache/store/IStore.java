/*
 * Loads one cache type as a map from code to text.
 */
package com.privetro.common.cache.store;

import java.util.Map;

public interface IStore {

    /**
     * 加载code-text的缓存数据
     * @return
     */
    public Map<String, String> load();
}
