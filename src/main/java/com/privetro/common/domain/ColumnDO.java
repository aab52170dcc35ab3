/*
 * Column metadata that GenUtils turns into one template variable map.
 */
package com.privetro.common.domain;

import lombok.Data;

/**
 * 代码生成的列信息
 */
@Data
public class ColumnDO {
    private String columnName;
    private String dataType;
    private String comments;
    private String columnKey;
}
