/*
 * Table metadata that GenUtils puts into the Velocity context.
 */
package com.privetro.common.domain;

import lombok.Data;

/**
 * 代码生成的表信息
 */
@Data
public class TableDO {
    private String tableName;
    private String comments;
    private String className;
    private String packageName;
}
