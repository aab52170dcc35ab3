/*
 * Registers four named cache stores for the tests, each backed by a different source: rows of
 * sys_dict picked by a TYPE condition, config entries under one key, the Color enum, and the list
 * returned by calling shapes on this bean. The component scan brings the class in, and cacheTask
 * hands the name-to-store map over.
 */
package com.privetro;

import com.google.common.collect.ImmutableMap;
import com.privetro.common.cache.enums.StorableEnum;
import com.privetro.common.cache.store.IStore;
import com.privetro.common.cache.store.IStoreConfig;
import com.privetro.common.cache.store.impl.ConfigStore;
import com.privetro.common.cache.store.impl.EnumStore;
import com.privetro.common.cache.store.impl.JDBCStore;
import com.privetro.common.cache.store.impl.ReflectStore;
import com.privetro.common.mybatis.pojo.SysDict;
import com.privetro.utils.R;

import java.util.Arrays;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * A caller's store registrations, picked up by the program's component scan in the tests.
 */
@Component
public class TestStoreConfig implements IStoreConfig {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Each constant exposes a short code and a display text through StorableEnum for the
     * enum-backed store.
     */
    public enum Color implements StorableEnum {
        RED("r", "红"), GREEN("g", "绿");

        private final String code;
        private final String text;

        Color(String code, String text) {
            this.code = code;
            this.text = text;
        }

        @Override
        public Object getCode() {
            return code;
        }

        @Override
        public Object getText() {
            return text;
        }
    }

    /**
     * The reflective store is given this method's name as a string in cacheTask, so renaming it
     * means changing that string too.
     */
    public R shapes() {
        return R.success(Arrays.asList(new SysDict("c", "圆"), new SysDict("s", "方")));
    }

    @Override
    public Map<String, IStore> cacheTask() {
        // Keys are the store names; ImmutableMap.of throws on a repeated key, so each name must be
        // unique.
        return ImmutableMap.of("T_JDBC", new JDBCStore(jdbcTemplate, "sys_dict", "CODE", "TEXT", "TYPE = '测试'"),
                "T_CONFIG", new ConfigStore("测试"),
                "T_ENUM", new EnumStore(Color.class),
                "T_REFLECT", new ReflectStore<>(this, "shapes", "code", "text"));
    }
}
