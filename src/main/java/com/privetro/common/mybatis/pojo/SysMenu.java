/*
 * Maps one row of sys_menu column by column through javax.persistence annotations. Lombok's @Data
 * generates the accessors, equals, hashCode and toString, and the class is Serializable with a
 * fixed serialVersionUID.
 */
package com.privetro.common.mybatis.pojo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 菜单
 */
@Data
@Table(name = "sys_menu")
public class SysMenu implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "MENU_ID")
    private Integer menuId;

    @Column(name = "PARENT_ID")
    private Integer parentId;

    @Column(name = "NAME")
    private String name;

    @Column(name = "URL")
    private String url;

    @Column(name = "ICON")
    private String icon;

    @Column(name = "STATE")
    private Integer state;
}
