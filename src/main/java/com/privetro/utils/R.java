package com.privetro.utils;

import java.util.HashMap;
import java.util.List;

/**
 * 统一的返回结果：success、errMsg、data、count、rows、total
 */
public class R extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private static final String SUCCESS = "success";

    private static final String ERR_MSG = "errMsg";

    private static final String DATA = "data";

    /**
     * A new reply starts as a success.
     */
    public R() {
        put(SUCCESS, true);
    }

    public static R success() {
        return new R();
    }

    public static R ok() {
        return new R();
    }

    public static R success(Object data) {
        R r = new R();
        r.setData(data);
        return r;
    }

    public static R success(List<?> dataList, long count) {
        R r = success(dataList);
        r.put("count", count);
        return r;
    }

    /**
     * 分页表格数据
     */
    public static R successRes(List<?> rows, long total) {
        R r = new R();
        r.put("rows", rows);
        r.put("total", total);
        return r;
    }

    public static R error() {
        R r = new R();
        r.put(SUCCESS, false);
        return r;
    }

    public static R error(String errMsg) {
        R r = new R();
        r.setErrMsg(errMsg);
        return r;
    }

    /**
     * Setting a message marks the reply as failed.
     */
    public void setErrMsg(String errMsg) {
        put(SUCCESS, false);
        put(ERR_MSG, errMsg);
    }

    public boolean isSuccess() {
        return Boolean.TRUE.equals(get(SUCCESS));
    }

    public Object getData() {
        return get(DATA);
    }

    public void setData(Object data) {
        put(DATA, data);
    }
}
