/*
 * Reads and writes dictionary rows through SysDictMapper, wrapping the results in R objects.
 * Queries are built as tk.mybatis Example criteria rather than SQL. Writes report success without
 * checking how many rows the mapper changed.
 */
package com.privetro.common.service.impl;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.privetro.common.mybatis.mapper.SysDictMapper;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.common.service.SysDictService;
import com.privetro.utils.R;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

/**
 *@description 字典服务实现类
 */
@Service
public class SysDictServiceImpl implements SysDictService {

    @Autowired
    private SysDictMapper sysDictMapper;

    @Override
    public SysDict findById(Integer id) {
        return sysDictMapper.selectByPrimaryKey(id);
    }

    @Override
    public R list(Map<String, Object> paramMap) {
        int offset = MapUtils.getIntValue(paramMap, "offset");
        int limit = MapUtils.getIntValue(paramMap, "limit");
        // PageHelper pages the next mapper select on this thread, so startPage must stay directly
        // before selectByExample; that is also why the result can be cast to Page to read the
        // total. Missing offset or limit become 0 through getIntValue.
        PageHelper.startPage(offset, limit);
        Example example = new Example(SysDict.class);
        example.setOrderByClause(" TYPE DESC ");
        Page<SysDict> queryData = (Page<SysDict>) sysDictMapper.selectByExample(example);

        List<SysDict> list = queryData.getResult();
        long total = queryData.getTotal();
        return R.successRes(list, total);
    }

    @Override
    public R add(SysDict sysDict) {
        sysDictMapper.insertSelective(sysDict);
        return R.success();
    }

    @Override
    public R edit(SysDict sysDict) {
        sysDictMapper.updateByPrimaryKeySelective(sysDict);
        return R.success();
    }

    @Override
    public R del(Map<String, Object> paramMap) {
        // rmvIds must be present and hold Integer ids; an empty list leaves the table untouched
        // and still returns success.
        List<Integer> rmvIds = (List<Integer>) paramMap.get("rmvIds");
        if (rmvIds.size() > 0) {
            Example example = new Example(SysDict.class);
            example.createCriteria().andIn("id", rmvIds);
            sysDictMapper.deleteByExample(example);
        }
        return R.success();
    }

    @Override
    public R render(Map<String, Object> paramMap) {
        String type = MapUtils.getString(paramMap, "type");
        String code = MapUtils.getString(paramMap, "code");
        Example example = new Example(SysDict.class);
        // Both conditions use equality, so a null type or code only matches through the generated
        // criteria as given.
        example.createCriteria().andEqualTo("type", type).andEqualTo("code", code);
        List<SysDict> queryList = sysDictMapper.selectByExample(example);
        // When several rows share the type and code, the first row returned supplies the text;
        // with no match the result is a success without data.
        if (queryList.size() > 0) {
            return R.success(queryList.get(0).getText());
        }
        return R.success();
    }
}
