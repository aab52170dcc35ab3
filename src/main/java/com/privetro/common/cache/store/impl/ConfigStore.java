/*
 * Loads one dictionary type from the SysDict table and keeps rows whose code and text are both
 * non-blank; when a code repeats, the last row read wins.
 */
package com.privetro.common.cache.store.impl;

import com.google.common.collect.Maps;
import com.privetro.common.cache.store.IStore;
import com.privetro.common.mybatis.mapper.SysDictMapper;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.utils.BeanFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tk.mybatis.mapper.entity.Example;

public class ConfigStore implements IStore {

    private String type;

    /**
     * Filled on first use by initMapper and reused for later loads.
     */
    private SysDictMapper sysDictMapper;

    public ConfigStore(String type) {
        this.type = type;
    }

    @Override
    public Map<String, String> load() {
        Map<String, String> configMap = Maps.newHashMapWithExpectedSize(100);
        SysDictMapper sysDictMapper = initMapper();
        Example example = new Example(SysDict.class);
        // Matches rows whose type property equals the type given to the constructor.
        example.createCriteria().andEqualTo("type", type);
        List<SysDict> queryList = sysDictMapper.selectByExample(example);
        for (SysDict sysDict : queryList) {
            String code = sysDict.getCode();
            String text = sysDict.getText();
            if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(text)) {
                configMap.put(code, text);
            }
        }
        return configMap;
    }

    private SysDictMapper initMapper () {
        if(null==sysDictMapper){
            // Fetches the bean named sysDictMapper from BeanFactory, so that bean must be
            // available before the first load.
            sysDictMapper = (SysDictMapper) BeanFactory.getBean("sysDictMapper");
        }
        return sysDictMapper;
    }
}
