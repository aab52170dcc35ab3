package com.privetro.common.mybatis.mapper;

import com.privetro.common.mybatis.pojo.SysGene;
import com.privetro.utils.tkmybatis.mapper.TkMapper;

/**
 *
 * 生成信息DAO接口
 *
 */
public interface SysGeneMapper extends TkMapper<SysGene> {}
