/*
 * Loads code-text pairs by calling a named method on a target object through reflection and
 * reading two named fields from each returned item. A returned Map is taken as is, a List is read
 * element by element, and an R is unwrapped to its data first. Any other result gives an empty
 * map.
 */
package com.privetro.common.cache.store.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.common.cache.store.IStore;
import com.privetro.utils.R;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectStore<T> implements IStore {

    private T t;

    private String methodName;

    private Class<?>[] parameterTypes;

    /**
     * With the four-argument constructor, this field and parameterTypes stay null, which
     * reflection treats as a call to a no-argument method.
     */
    private Object[] parameters;

    private String codeField;

    private String valueField;

    private static final Logger LOGGER = LoggerFactory.getLogger(ReflectStore.class);

    public ReflectStore(T t, String methodName, String codeField, String valueField) {
        this.t = t;
        this.methodName = methodName;
        this.codeField = codeField;
        this.valueField = valueField;
    }

    public ReflectStore(T t, String methodName, String codeField, String valueField, Class<?>[] parameterTypes, Object... parameters) {
        this.t = t;
        this.methodName = methodName;
        this.codeField = codeField;
        this.valueField = valueField;
        this.parameterTypes = parameterTypes;
        this.parameters = parameters;
    }

    @Override
    public Map<String, String> load() {
        Map<String, String> r = Maps.newHashMapWithExpectedSize(100);
        try {
            Class clazz = t.getClass();
            // getDeclaredMethod finds only methods declared on the runtime class of t itself, not
            // inherited ones.
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            Object dataObj = method.invoke(t, parameters);
            // A returned Map is copied whole, without blank filtering. An R is a Map too, but is
            // unwrapped below.
            if (dataObj instanceof Map && !(dataObj instanceof R)) {
                r.putAll((Map)dataObj);
            } else {
                List<Object> dataList = Lists.newArrayListWithCapacity(1);
                if (dataObj instanceof List) {
                    dataList = (List<Object>) dataObj;
                } else {
                    if (dataObj instanceof R && null != (dataObj = ((R) dataObj).getData())) {
                        dataList = (List<Object>) dataObj;
                    }
                }
                for (Object obj : dataList) {
                    // A JSON round trip turns a bean or map into a map, so fields can be read by
                    // name. For example, {id: 1, name: "A"} with codeField id and valueField name
                    // adds "1" -> "A".
                    Map<String, Object> tempMap = JSON.parseObject(JSON.toJSONString(obj), Map.class);
                    String key = MapUtils.getString(tempMap, codeField);
                    String value = MapUtils.getString(tempMap, valueField);
                    if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                        r.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing method or an R payload that is not a list, is
            // logged, and the entries gathered so far are returned.
            LOGGER.error("反射方式加载缓存错误", e);
        }
        return r;
    }
}
