package com.privetro.common.mybatis.mapper;

import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.utils.tkmybatis.mapper.TkMapper;

/**
 *
 * 系统字典DAO接口
 *
 */
public interface SysDictMapper extends TkMapper<SysDict> {}
