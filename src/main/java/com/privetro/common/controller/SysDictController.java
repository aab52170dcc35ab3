/*
 * Maps the /common/sysDict screens: three GET handlers return the list, add and edit templates,
 * and the rest forward to SysDictService and send back its R result. add and edit bind SysDict
 * from form parameters, while del and render read a JSON body as a map.
 */
package com.privetro.common.controller;

import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.common.service.SysDictService;
import com.privetro.utils.R;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/common/sysDict")
public class SysDictController {

    @Autowired
    private SysDictService sysDictService;

    @GetMapping
    public String sysDict() {
        return "common/sysDict/sysDict";
    }

    @GetMapping("/list")
    @ResponseBody
    public R list(@RequestParam Map<String, Object> paramMap) {
        // Every query-string and form parameter is passed on in one map.
        return sysDictService.list(paramMap);
    }


    @GetMapping("/view/add")
    public String addView() {
        return "common/sysDict/add";
    }

    @GetMapping("/view/edit")
    public String editView(@RequestParam("id") Integer id, Model model) {

        // id is required, and the record found is exposed to the edit view as sysDict.
        SysDict sysDict = sysDictService.findById(id);
        model.addAttribute("sysDict", sysDict);

        return "common/sysDict/edit";
    }

    /**
     * 增加
     *
     * @param sysDict 字典
     * @return 结果
     */
    @PostMapping("/add")
    @ResponseBody
    public R add(SysDict sysDict) {
        return sysDictService.add(sysDict);
    }

    /**
     * 修改
     *
     * @param sysDict 字典
     * @return 结果
     */
    @ResponseBody
    @RequestMapping("/edit")
    public R edit(SysDict sysDict) {
        return sysDictService.edit(sysDict);
    }

    /**
     * 删除
     *
     * @param paramMap 参数
     * @return sql结果
     */
    @PostMapping("/del")
    @ResponseBody
    public R del(@RequestBody Map<String, Object> paramMap) {
        return sysDictService.del(paramMap);
    }

    /**
     * 渲染搜索项
     *
     * @param paramMap 参数
     * @return sql结果
     */
    @PostMapping("/render")
    @ResponseBody
    public R render(@RequestBody Map<String, Object> paramMap) {
        return sysDictService.render(paramMap);
    }
}
