/*
 * The fields are volatile so that progress written by the generator thread is visible to readers.
 */
package com.privetro.core.domain;

import lombok.Data;

/**
 * 一张表的生成进度，由生成线程更新
 */
@Data
public class FlowData {
    private volatile String tableName;
    private volatile Integer total;
    private volatile Integer leftCnt;
}
