package com.privetro.common.service;

import com.privetro.common.mybatis.pojo.SysData;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.utils.R;

import java.util.List;
import java.util.Map;

import org.springframework.ui.Model;

/**
 * 系统接口数据配置服务类
 */
public interface SysDataService {

    /**
     * 查询单个
     *
     * @param id
     * @return
     */
    SysData get(Integer id);

    /**
     * 查询列表
     *
     * @param paramMap
     * @return
     */
    R list(Map<String, Object> paramMap);

    /**
     * 表信息
     *
     * @param paramMap
     * @return
     */
    R tableInfo(Map<String, Object> paramMap);

    /**
     * 项目名称
     *
     * @param paramMap
     * @return
     */
    R projNames(Map<String, Object> paramMap);

    /**
     * 项目信息
     *
     * @param paramMap
     * @return
     */
    R projInfo(Map<String, Object> paramMap);

    /**
     * 数据库链接测试
     *
     * @param paramMap
     * @return
     */
    R dsInfo(Map<String, Object> paramMap);

    /**
     * 表具体字段信息
     *
     * @param tableName 表名称
     * @return
     */
    List<SysDict> tableDetails(String tableName);

    /**
     * 缓存表信息
     *
     * @param paramMap
     * @return
     */
    R cacheTables(Map<String, Object> paramMap);

    /**
     * 字段信息
     * @param paramMap
     * @return
     */
    R cacheFields(Map<String, Object> paramMap);

    /**
     * 保存
     *
     * @param sysData
     * @return
     */
    R save(SysData sysData);

    /**
     * 覆盖更新
     *
     * @param sysData
     * @return
     */
    int update(SysData sysData);

    /**
     * 单条删除
     *
     * @param id
     * @return
     */
    int remove(Integer id);

    /**
     * 多条删除
     *
     * @param ids
     * @return
     */
    int batchRemove(List<Integer> ids);

    /**
     * 数据类型
     *
     * @param paramMap
     * @return
     */
    R dataTypes(Map<String, Object> paramMap);

    /**
     * 枚举值编辑页面
     * @param model 页面对象
     * @param index 字段下标
     * @param value 枚举值串
     */
    void enumValue(Model model, Integer index, String value);

    /**
     * 修改状态
     * @param paramMap 请求参数对象
     */
    void editState(Map<String, Object> paramMap);

    /**
     * 状态获取
     *
     * @return 全部状态
     */
    R currState();

    /**
     * 任务表管理查询表信息
     * @param paramMap
     * @return
     */
    R taskTableInfo(Map<String, Object> paramMap);

    /**
     * 存储表查询
     * @return
     */
    R configList(Map<String, Object> paramMap);

    /**
     * 增加存储表配置信息
     *
     * @param sysData 接口配置信息对象
     * @return 成功、失败状态码
     */
    R addConfig(SysData sysData);

    /**
     * @param sysData SysData实体
     * @return R实体
     */
    R startTask(SysData sysData);
    /**
     * @param paramMap
     * @return R实体
     */
    R monitorData(Map<String, Object> paramMap);
}
