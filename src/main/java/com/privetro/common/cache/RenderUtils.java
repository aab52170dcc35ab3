/*
 * Turns a stored code into its display text for a cache type, loading the type on demand.
 */
package com.privetro.common.cache;

import com.privetro.common.cache.domain.CacheInfo;

import java.util.Map;

/**
 * 渲染类型数据
 */
public class RenderUtils extends CacheUtils {

    /**
     * 将枚举型转换成有意义的文本
     * @param key 缓存的标志
     * @param codeObj 枚举的对象
     *
     * @return
     */
    public static String render(String key, Object codeObj) {
        String r = "";
        load(key);
        // String.valueOf turns a null code into the text "null". For example, render("x", 1) looks
        // up "1" and returns its text, or 未知类型(1) when it is absent.
        String code = String.valueOf(codeObj);
        CacheInfo cacheInfo = CACHE_DATA_MAP.get(key);
        if (null != cacheInfo) {
            Map<String, String> cacheMap = cacheInfo.getData();
            if (cacheMap.containsKey(code)) {
                r += cacheMap.get(code);
            } else {
                r += "未知类型(" + code + ")";
            }
        } else {
            r += "未知类型(" + code + ")";
        }
        return r;
    }
}
