package com.privetro.common.mybatis.mapper;

import com.privetro.common.mybatis.pojo.SysData;
import com.privetro.utils.tkmybatis.mapper.TkMapper;

import java.util.List;
import java.util.Map;

/**
 * 应用-表mapper
 *
 */
public interface SysDataMapper extends TkMapper<SysData> {
    /**
     * 获取项目下的物理表
     */
    List<SysData> queryTableByProjId(Map<String, Object> map);
}
