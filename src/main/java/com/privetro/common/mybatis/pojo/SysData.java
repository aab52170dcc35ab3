/*
 * Row of the sys_data table and the entity type of SysDataMapper. Lombok @Data supplies its
 * accessors, equals, hashCode and toString.
 */
package com.privetro.common.mybatis.pojo;

import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.TableInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

/**
 * 应用-表
 */
@Data
@Table(name = "sys_data")
public class SysData implements Serializable {

    private static final long serialVersionUID = 1L;
    //列和表关联信息
    @Transient
    private List<ColumnConfig> cids;
    @Transient
    private List<TableInfo> tableInfoList;

    @Id
    @Column(name = "TABLE_ID")
    private Integer tableId;

    @Column(name = "PROJ_ID")
    private Integer projId;

    @Column(name = "DS_ID")
    private Integer dsId;

    @Column(name = "TABLE_NAME")
    private String tableName;

    @Column(name = "STATE")
    private Integer state;

    /**
     * Lombok names this field's accessors getEConfig and setEConfig.
     */
    @Column(name = "E_CONFIG")
    private String eConfig;

    @Column(name = "C_CONFIG")
    private String cConfig;

    @Column(name = "CURR_IDX")
    private Long currIdx;

    @Column(name = "OPER_TIME")
    private Date operTime;
}
