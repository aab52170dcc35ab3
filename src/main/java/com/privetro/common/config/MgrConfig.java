/*
 * After injection, init copies three MyBatis mappers into static fields of CommonUtils, so its
 * static helpers can reach the database without being beans themselves.
 */
package com.privetro.common.config;

import com.privetro.common.mybatis.mapper.SysDataMapper;
import com.privetro.common.mybatis.mapper.SysDictMapper;
import com.privetro.common.mybatis.mapper.SysGeneMapper;
import com.privetro.common.utils.CommonUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MgrConfig {

    @Autowired
    private SysGeneMapper sysGeneMapper;
    @Autowired
    private SysDataMapper sysDataMapper;
    @Autowired
    private SysDictMapper sysDictMapper;

    @PostConstruct
    public void init() {
        // @PostConstruct runs once this bean's fields are injected, so static CommonUtils code
        // that uses these fields must run after that point.
        CommonUtils.sysGeneMapper = this.sysGeneMapper;
        CommonUtils.sysDataMapper = this.sysDataMapper;
        CommonUtils.sysDictMapper = this.sysDictMapper;
    }


}
