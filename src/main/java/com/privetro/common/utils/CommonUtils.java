/*
 * Static helpers for merging list data and building menu trees. loopMatch copies the listed
 * properties from matchList elements onto mainList elements whose matchParam values are equal. It
 * reads Map elements directly and other objects through reflect, which calls getX and setX methods
 * by name. buildMenuTree turns SysMenu rows into Tree nodes and hands them to BuildTree.buildList
 * to nest them.
 */
package com.privetro.common.utils;

import com.google.common.collect.Lists;
import com.privetro.common.mybatis.mapper.SysDataMapper;
import com.privetro.common.mybatis.mapper.SysDictMapper;
import com.privetro.common.mybatis.mapper.SysGeneMapper;
import com.privetro.common.mybatis.pojo.SysMenu;
import com.privetro.common.mybatis.pojo.Tree;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    public static SysDictMapper sysDictMapper;
    public static SysGeneMapper sysGeneMapper;
    public static SysDataMapper sysDataMapper;
    public static final String PROJ_NAME = "项目名称";
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    // 追加list字段。通用方法
    public static <T> void loopMatch(List<T> mainList, List<T> matchList, String matchParam, String... params) {

        for (T t1 : mainList) {

            // matchList is walked backwards and every match is applied, so when several elements
            // match, the one with the lowest index is copied last and its values win.
            for (int i = matchList.size() - 1; i >= 0; i--) {

                T t2 = matchList.get(i);

                // Only t1 is tested, so matchList elements must be the same kind (Map or bean) as
                // mainList elements, or the cast fails.
                if (t1 instanceof Map) {
                    Object tempObj1 = ((Map) t1).get(matchParam);
                    Object tempObj2 = ((Map) t2).get(matchParam);
                    // A mainList map lacking matchParam, or holding null under it, matches nothing.
                    if (null != tempObj1 && tempObj1.equals(tempObj2)) {
                        for (String param : params) {
                            tempObj2 = ((Map) t2).get(param);
                            ((Map) t1).put(param, tempObj2);
                        }
                    }

                } else {
                    Object tempObj1 = reflect(t1, matchParam, "get");
                    Object tempObj2 = reflect(t2, matchParam, "get");
                    // A getter that returns null matches nothing.
                    if (null != tempObj1 && tempObj1.equals(tempObj2)) {
                        for (String param : params) {
                            tempObj2 = reflect(t2, param, "get");
                            reflect(t1, param, "set", tempObj2);
                        }
                    }
                }
            }
        }
    }

    // 反射取参数的值或给参数设值
    private static Object reflect(Object t, String param, String type, Object... args) {

        // A missing getter yields "" rather than null, so when neither object has the getter, both
        // sides read "" and count as a match.
        Object result = "";
        try {
            String methodName = type + StringUtils.capitalize(param);
            Class<?> clazz = t.getClass();
            Method[] methods = clazz.getMethods();
            // There is no break, so every public overload with the name is invoked. An invocation
            // exception is logged and ends the loop, returning whatever result held by then.
            for (Method m : methods) {
                if (m.getName().equals(methodName)) {

                    if ("set".equals(type)) {
                        m.invoke(t, args);

                    } else {
                        result = m.invoke(t);
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("反射设值错误", e);
        }

        return result;
    }

    // 构建菜单Tree
    public static List<Tree<SysMenu>> buildMenuTree(List<SysMenu> dataList) {

        List<Tree<SysMenu>> trees = Lists.newArrayListWithExpectedSize(20);

        for (SysMenu sysMenu : dataList) {
            Tree<SysMenu> tree = new Tree<SysMenu>();
            String url = sysMenu.getUrl();
            if (StringUtils.isNotBlank(url)) {
                // The node name is the last path segment, e.g. "/sys/menu/list" gives "list"; a
                // blank URL leaves the name unset.
                tree.setName(url.substring(url.lastIndexOf("/") + 1, url.length()));
            }
            // menuId and parentId must be non-null, or toString throws.
            tree.setId(sysMenu.getMenuId().toString());
            tree.setParentId(sysMenu.getParentId().toString());
            tree.setText(sysMenu.getName());

            Map<String, Object> attributes = new HashMap<>(16);
            attributes.put("url", sysMenu.getUrl());
            attributes.put("icon", sysMenu.getIcon());

            tree.setAttributes(attributes);
            trees.add(tree);
        }

        // Nodes whose parentId is "0" are passed to BuildTree as the roots.
        List<Tree<SysMenu>> list = BuildTree.buildList(trees, "0");

        return list;
    }
}
