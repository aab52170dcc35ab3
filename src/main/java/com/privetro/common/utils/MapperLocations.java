/*
 * Holds the mapper location patterns passed in; the array is kept and returned as is.
 */
package com.privetro.common.utils;

/**
 * mybatis映射文件的路径(可用通配符)
 */
public class MapperLocations {

    private final String[] locations;

    public MapperLocations(String... locations) {
        this.locations = locations;
    }

    public String[] getLocations() {
        return locations;
    }
}
