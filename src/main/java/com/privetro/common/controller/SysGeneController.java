/*
 * Drives the /common/sysGene pages, which manage SysGene records and call the service's code
 * generation. View handlers return templates under common/sysGene, the @ResponseBody handlers
 * return the service's R result, and code writes its output straight into the HttpServletResponse.
 * Form-bound SysGene objects feed save and update, while JSON maps feed del, tables and proj/add.
 */
package com.privetro.common.controller;

import com.privetro.common.mybatis.pojo.SysGene;
import com.privetro.common.service.SysGeneService;
import com.privetro.utils.R;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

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
@RequestMapping("/common/sysGene")
public class SysGeneController {

    @Autowired
    private SysGeneService sysGeneService;

    @GetMapping
    public String generator() {
        return "common/sysGene/list";
    }

    @GetMapping("/list")
    @ResponseBody
    public R list(@RequestParam Map<String, Object> paramMap) {
        return sysGeneService.list(paramMap);
    }

    @GetMapping("/add")
    public String add() {
        return "common/sysGene/add";
    }

    @GetMapping("/edit")
    public String edit(@RequestParam Integer id, Model model) {
        SysGene sysGene = sysGeneService.findById(id);
        model.addAttribute("sysGene", sysGene);
        return "common/sysGene/edit";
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
        return sysGeneService.del(paramMap);
    }

    /**
     * 增加
     *
     * @param sysGene sysGene
     * @return add result
     */
    @PostMapping("/save")
    @ResponseBody
    public R save(SysGene sysGene) {
        // The save route calls the service's add and update below calls edit, so the URL and
        // service names differ.
        return sysGeneService.add(sysGene);
    }

    /**
     * 更新
     *
     * @param sysGene sysGene
     * @return update result
     */
    @PostMapping("/update")
    @ResponseBody
    public R update(SysGene sysGene) {
        return sysGeneService.edit(sysGene);
    }

    @GetMapping("/view/code")
    public String codeView(@RequestParam Integer id, Model model) {
        // Only the id is placed in the model for the code view; no record is loaded here.
        model.addAttribute("id", id);
        return "common/sysGene/code";
    }

    @PostMapping("/tables")
    @ResponseBody
    public R tableList(@RequestBody Map<String, Object> paramMap) {
        return sysGeneService.tableList(paramMap);
    }

    @PostMapping("/tempDir")
    @ResponseBody
    public R tempDir() {
        return sysGeneService.tempDir();
    }

    @GetMapping("/code")
    public void code(@RequestParam Integer id, @RequestParam String tempDir, @RequestParam String tableName, @RequestParam String className, @RequestParam String packageName, HttpServletResponse response) {
        sysGeneService.generatorCode(response, id, tempDir, tableName, className, packageName);
    }


    /**
     * 添加项目页面
     *
     * @return page
     */
    @GetMapping("/proj/html")
    public String addProjPage() {
        return "common/sysGene/addProj";
    }

    /**
     * 项目列表
     *
     * @param paramMap 参数
     * @return R
     */
    @PostMapping("/proj/list")
    @ResponseBody
    public R projList(@RequestParam Map<String, Object> paramMap) {
        // Although this is a POST, it reads query or form parameters, not a JSON body like addProj
        // below.
        return sysGeneService.projList(paramMap);
    }

    /**
     * 添加项目
     *
     * @param paramMap 参数
     * @return R
     */
    @PostMapping("/proj/add")
    @ResponseBody
    public R addProj(@RequestBody Map<String, Object> paramMap) {
        return sysGeneService.addProj(paramMap);
    }
}
