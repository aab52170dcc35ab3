/*
 * Routes the /common/sysData pages and AJAX calls to SysDataService. GET handlers without
 * @ResponseBody return template names under common/sysData, some after the service or a lookup
 * fills the Model; handlers with @ResponseBody send back the service's R result or a list as the
 * body. JSON-bodied calls take a Map, while save, update, startTask and addConfig bind SysData
 * from request parameters, so the client must send form fields to those. Apart from remove's
 * row-count check, the handlers pass results through unchanged.
 */
package com.privetro.common.controller;

import com.privetro.common.mybatis.pojo.SysData;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.common.service.SysDataService;
import com.privetro.utils.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/common/sysData")
public class SysDataController {

    @Autowired
    private SysDataService sysDataService;

    @GetMapping
    public String sysData() {
        return "common/sysData/sysData";
    }

    @GetMapping("/list")
    @ResponseBody
    public R list(@RequestParam Map<String, Object> paramMap) {
        return sysDataService.list(paramMap);
    }


    /**
     * 项目名称
     *
     * @param paramMap params
     * @return R
     */
    @ResponseBody
    @PostMapping("/projNames")
    public R projNames(@RequestBody Map<String, Object> paramMap) {
        return sysDataService.projNames(paramMap);
    }

    /**
     * 项目信息
     *
     * @param paramMap params
     * @return R
     */
    @ResponseBody
    @PostMapping("/projInfo")
    public R projInfo(@RequestBody Map<String, Object> paramMap) {
        return sysDataService.projInfo(paramMap);
    }

    /**
     * 数据源信息
     *
     * @param paramMap params
     * @return R
     */
    @ResponseBody
    @PostMapping("/dsInfo")
    public R dsInfo(@RequestBody Map<String, Object> paramMap) {
        return sysDataService.dsInfo(paramMap);
    }

    /**
     * 表信息
     *
     * @param paramMap params
     * @return R
     */
    @ResponseBody
    @PostMapping("/tableInfo")
    public R tableInfo(@RequestBody Map<String, Object> paramMap) {
        return sysDataService.tableInfo(paramMap);
    }


    /**
     * 数据类型
     *
     * @param paramMap params
     * @return R
     */
    @ResponseBody
    @PostMapping("/dataTypes")
    public R dataTypes(Map<String, Object> paramMap) {
        return sysDataService.dataTypes(paramMap);
    }

    @GetMapping("/enumEdit")
    public String enumEdit(Model model, @RequestParam Integer index, @RequestParam String value) {
        // The service is handed the Model and fills it for the enumEdit view; index and value are
        // both required, so a request missing either gets a 400 before this runs.
        sysDataService.enumValue(model, index, value);
        return "common/sysData/enumEdit";
    }

    @GetMapping("/monitor")
    public String monitor() {
        return "common/sysData/monitor";
    }

    @PostMapping("/monitor/data")
    @ResponseBody
    public R monitorData(@RequestBody Map<String, Object> paramMap) {
        return sysDataService.monitorData(paramMap);
    }

    @GetMapping("/add")
    public String add() {
        return "common/sysData/add";
    }

    @GetMapping("/startCont")
    public String startCont() {
        return "common/sysData/tableInfo/start";
    }

    @GetMapping("/skip")
    public String skip() {
        return "common/sysData/tableInfo/skip";
    }

    @GetMapping("/edit/{id}")
    public String edit(@PathVariable("id") Integer id, Model model) {
        // The loaded SysData is exposed to the view under the attribute name tableInfo.
        SysData tableInfo = sysDataService.get(id);
        model.addAttribute("tableInfo", tableInfo);
        return "common/sysData/tableInfo/edit";
    }

    @PostMapping("/save")
    @ResponseBody
    public R save(SysData sysData) {
        return sysDataService.save(sysData);
    }


    @ResponseBody
    @RequestMapping("/update")
    public R update(SysData tableInfo) {
        sysDataService.update(tableInfo);
        return R.ok();
    }

    @PostMapping("/remove")
    @ResponseBody
    public R remove(Integer id) {
        // Success means the service reported at least one affected row; zero rows gives R.error().
        if (sysDataService.remove(id) > 0) {
            return R.ok();
        }
        return R.error();
    }

    @PostMapping("/batchRemove")
    @ResponseBody
    public R remove(@RequestParam("ids[]") Integer[] tableIds) {
        sysDataService.batchRemove(Arrays.asList(tableIds));
        return R.ok();
    }

    /**
     * 表详情
     *
     * @param tableName 表名称
     * @return 字典列表
     */
    @ResponseBody
    @GetMapping("/tableDetails")
    public List<SysDict> tableDetails(@RequestParam("projName") String tableName) {
        // The value comes from the request parameter projName, though it is passed on as
        // tableName.
        return sysDataService.tableDetails(tableName);
    }

    @GetMapping("/task")
    public String task() {
        return "common/sysData/task";
    }

    @PostMapping("/task/tableInfo")
    @ResponseBody
    public R taskTableInfo(@RequestBody Map<String, Object> paramMap) {
        return sysDataService.taskTableInfo(paramMap);
    }

    @PostMapping("/task/start")
    @ResponseBody
    public R startTask(SysData sysData) {
        // Form-bound like save, so the task is described by request parameters rather than a JSON
        // body.
        return sysDataService.startTask(sysData);

    }

    @PostMapping("/task/state/edit")
    @ResponseBody
    public void editState(@RequestBody Map<String, Object> paramMap) {
        // Returns void with @ResponseBody, so the reply has an empty body and the client sees only
        // the status.
        sysDataService.editState(paramMap);
    }

    @PostMapping("/task/state")
    @ResponseBody
    public R currState() {
        return sysDataService.currState();
    }

    @GetMapping("/config")
    public String config() {
        return "common/sysData/config";
    }

    @PostMapping("/config/list")
    @ResponseBody
    public R configList(@RequestBody Map<String, Object> paramMap) {
        return sysDataService.configList(paramMap);
    }

    @PostMapping("/config/cache/tables")
    @ResponseBody
    public R cacheTables(@RequestBody Map<String, Object> paramMap) {
        return sysDataService.cacheTables(paramMap);
    }

    @PostMapping("/config/cache/fields")
    @ResponseBody
    public R cacheFields(@RequestBody Map<String, Object> paramMap) {
        return sysDataService.cacheFields(paramMap);
    }

    @PostMapping("/config/add")
    @ResponseBody
    public R addConfig(SysData sysData) {
        return sysDataService.addConfig(sysData);
    }
}
