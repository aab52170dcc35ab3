/*
 * Serves a code-text map built once from an enum's constants; every load returns that same map
 * instance.
 */
package com.privetro.common.cache.store.impl;

import com.google.common.collect.Maps;
import com.privetro.common.cache.enums.StorableEnum;
import com.privetro.common.cache.store.IStore;

import java.util.Map;

public class EnumStore implements IStore {

    private final Map<String, String> configMap = Maps.newHashMapWithExpectedSize(100);

    /**
     * 以枚举的方式加载缓存数据
     *
     * @param clazz
     */
    public EnumStore(Class<? extends StorableEnum> clazz) {
        // getEnumConstants returns null for a non-enum class, so clazz must be an enum. Constants
        // with a null code or text are skipped.
        for (StorableEnum storableEnum : clazz.getEnumConstants()) {
            Object keyObj = storableEnum.getCode();
            Object valObj = storableEnum.getText();
            if (null != keyObj && null != valObj) {
                configMap.put(keyObj.toString(), valObj.toString());
            }
        }
    }

    @Override
    public Map<String, String> load() {
        return configMap;
    }
}
