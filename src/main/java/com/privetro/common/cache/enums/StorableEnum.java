/*
 * Enum contract supplying one code and its display text per constant.
 */
package com.privetro.common.cache.enums;

public interface StorableEnum {

    /**
     * 获取code
     * @return
     */
    public Object getCode();

    /**
     * 获取text
     * @return
     */
    public Object getText();
}
