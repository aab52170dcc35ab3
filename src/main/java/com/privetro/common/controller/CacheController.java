/*
 * Exposes one JSON endpoint that passes the request body, as a map, to CacheService.configData and
 * returns its R result unchanged.
 */
package com.privetro.common.controller;

import com.privetro.common.service.CacheService;
import com.privetro.utils.R;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CacheController {

    @Autowired
    private CacheService cacheService;

    @RequestMapping("/common/store/config")
    public R config(@RequestBody Map<String, Object> paramMap) {

        return cacheService.configData(paramMap);
    }
}
