/*
 * Serves the entry pages: the root path redirects to /index, which builds the side menu from the
 * SysMenu table and renders index_v1, and /main renders a plain view.
 */
package com.privetro.common.controller;

import com.privetro.common.mybatis.mapper.SysMenuMapper;
import com.privetro.common.mybatis.pojo.SysMenu;
import com.privetro.common.mybatis.pojo.Tree;
import com.privetro.common.utils.CommonUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class LoginController {

    @Autowired
    private SysMenuMapper sysMenuMapper;

    @GetMapping({"/", ""})
    public String welcome(Model model) {
        return "redirect:/index";
    }

    @GetMapping("/index")
    public String index(Model model) {
        // 获取菜单列表
        List<SysMenu> menuList = sysMenuMapper.selectAll();
        // Only menus whose state is 1 are turned into the tree; the user fields set below are
        // constants, not taken from any login session.
        menuList = menuList.stream().filter(sysMenu -> sysMenu.getState() == 1).collect(Collectors.toList());
        List<Tree<SysMenu>> menus = CommonUtils.buildMenuTree(menuList);
        model.addAttribute("menus", menus);
        model.addAttribute("name", "admin");
        model.addAttribute("picUrl", "/img/head.jpg");
        model.addAttribute("username", "admin");
        return "index_v1";
    }

    @GetMapping("/main")
    public String main() {
        return "main";
    }
}
