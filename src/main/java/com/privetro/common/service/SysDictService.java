package com.privetro.common.service;

import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.utils.R;

import java.util.Map;

/**
 * 字典服务类
 */
public interface SysDictService {

    /**
     * 查询单个
     *
     * @param id
     * @return
     */
    SysDict findById(Integer id);

    /**
     * 查询列表
     *
     * @param paramMap
     * @return
     */
    R list(Map<String, Object> paramMap);

    /**
     * 添加
     *
     * @param sysDict
     * @return
     */
    R add(SysDict sysDict);

    /**
     * 编辑
     *
     * @param sysDict
     * @return
     */
    R edit(SysDict sysDict);

    /**
     * 删除
     *
     * @param paramMap
     * @return
     */
    R del(Map<String, Object> paramMap);

    /**
     * 翻译
     *
     * @param paramMap
     * @return
     */
    R render(Map<String, Object> paramMap);
}
