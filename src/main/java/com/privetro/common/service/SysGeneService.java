package com.privetro.common.service;

import com.privetro.common.mybatis.pojo.SysGene;
import com.privetro.utils.R;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 *@description 系统代码生成器配置表
 */
public interface SysGeneService {

    /**
     * 查询列表
     *
     * @param paramMap
     * @return
     */
    R list(Map<String, Object> paramMap);

    /**
     * 查询单个
     *
     * @param id 项目ID
     * @return 系统数据库配置
     */
    SysGene findById(Integer id);

    /**
     * 编辑
     *
     * @param sysGene SysGene实体
     * @return 成功、失败状态码
     */
    R edit(SysGene sysGene);

    /**
     * 新增
     *
     * @param sysGene SysGene实体
     * @return 成功、失败状态码
     */
    R add(SysGene sysGene);

    /**
     * 删除
     *
     * @param paramMap 请求参数对象
     * @return 成功、失败状态码
     */
    R del(Map<String, Object> paramMap);

    /**
     * 生成代码
     *
     * @param response  响应对象
     * @param id        项目ID
     * @param tempDir   模板目录
     * @param tableName 表名称
     * @param className 类名称
     * @param packageName 包名称
     */
    void generatorCode(HttpServletResponse response, Integer id, String tempDir,
                       String tableName, String className, String packageName);

    /**
     * 项目名称列表
     *
     * @param paramMap 请求参数对象
     * @return 项目名称列表
     */
    R projList(Map<String, Object> paramMap);

    /**
     * 添加项目配置
     *
     * @param paramMap 请求参数对象
     * @return 成功、失败状态码
     */
    R addProj(Map<String, Object> paramMap);

    /**
     * 表数据列表
     *
     * @param paramMap 请求参数
     * @return 表数据列表
     */
    R tableList(Map<String, Object> paramMap);

    /**
     * 查询目录下的模板文件
     *
     * @return 模板文件列表
     */
    R tempDir();
}
