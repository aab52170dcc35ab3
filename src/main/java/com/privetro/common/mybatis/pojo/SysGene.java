/*
 * Maps one row of sys_gene, a project's connection settings, through javax.persistence
 * annotations. getFormatUrl returns the url with UTF-8 parameters added for MySQL.
 */
package com.privetro.common.mybatis.pojo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 项目数据源
 */
@Data
@Table(name = "sys_gene")
public class SysGene implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * mysql连接缺省的编码参数
     */
    private static final String MYSQL_PARAMS = "useUnicode=true&characterEncoding=UTF-8";

    @Id
    @Column(name = "ID")
    private Integer id;

    @Column(name = "PROJ_ID")
    private Integer projId;

    @Column(name = "PROJ_NAME")
    private String projName;

    @Column(name = "URL")
    private String url;

    @Column(name = "USER")
    private String user;

    @Column(name = "PASSWORD")
    private String password;

    @Column(name = "OPER_TIME")
    private Date operTime;

    /**
     * A mysql url without an encoding parameter gets the UTF-8 ones; other urls are returned as
     * they are.
     */
    public String getFormatUrl() {
        // This is skipped when the url already names characterEncoding, so an explicit setting is
        // never overridden. A null url is returned as null.
        if (null != url && url.startsWith("jdbc:mysql:") && !url.contains("characterEncoding")) {
            // The separator is '&' when the url already has a query part, e.g. a url ending in
            // ?useSSL=false gets &useUnicode=true&characterEncoding=UTF-8.
            return url + (url.contains("?") ? "&" : "?") + MYSQL_PARAMS;
        }
        return url;
    }
}
