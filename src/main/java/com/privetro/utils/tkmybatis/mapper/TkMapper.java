package com.privetro.utils.tkmybatis.mapper;

import tk.mybatis.mapper.common.Mapper;

/**
 * 通用mapper的基础接口
 */
public interface TkMapper<T> extends Mapper<T> {
}
