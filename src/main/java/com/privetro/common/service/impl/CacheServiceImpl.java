/*
 * Looks up one cached code-to-text map, chosen by the request's "type" value, and returns it as a
 * success result holding one SysDict per map entry.
 */
package com.privetro.common.service.impl;

import com.google.common.collect.Lists;
import com.privetro.common.cache.RenderUtils;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.common.service.CacheService;
import com.privetro.utils.R;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Component;

/**
 * 缓存服务实现类
 */
@Component
public class CacheServiceImpl implements CacheService {

    @Override
    public R configData(Map<String, Object> paramMap) {
        String type = MapUtils.getString(paramMap, "type");
        // Each key and its value build one SysDict, in whatever order the cached map iterates its
        // keys.
        Map<String, String> cacheData = RenderUtils.getCache(type);
        List<SysDict> dataList = Lists.newArrayListWithCapacity(cacheData.size());
        for (String key : cacheData.keySet()) {
            dataList.add(new SysDict(key, cacheData.get(key)));
        }
        return R.success(dataList);
    }

}
