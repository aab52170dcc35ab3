package com.privetro.common.mybatis.mapper;

import com.privetro.common.mybatis.pojo.SysMenu;
import com.privetro.utils.tkmybatis.mapper.TkMapper;

import java.util.List;

/**
 * 角色与菜单对应关系
 *
 */
public interface SysMenuMapper extends TkMapper<SysMenu> {

    /**
     * 根据用户Id查询权限
     */
    List<String> listUserPerms(Integer userId);

    /**
     * 根据用户ID查询菜单
     */
    List<SysMenu> listMenuByUserId(Integer userId);
}
