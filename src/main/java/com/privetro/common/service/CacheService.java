package com.privetro.common.service;

import com.privetro.utils.R;

import java.util.Map;

/**
 * 缓存服务类
 */
public interface CacheService {

    /**
     * 获取缓存数据
     *
     * @param paramMap 请求参数对象
     * @return 返回配置数据
     */
    R configData(Map<String, Object> paramMap);

}
