/*
 * Maps one row of sys_dict through javax.persistence annotations, with Lombok generating the
 * accessors and the no-argument constructor.
 */
package com.privetro.common.mybatis.pojo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统字典
 */
@Data
@NoArgsConstructor
@Table(name = "sys_dict")
public class SysDict implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "ID")
    private Integer id;

    @Column(name = "TYPE")
    private String type;

    @Column(name = "CODE")
    private String code;

    @Column(name = "TEXT")
    private String text;

    @Column(name = "ORDER_IDX")
    private Integer orderIdx;

    /**
     * Only code and text are set; id, type and orderIdx stay null.
     */
    public SysDict(String code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * code和text相同
     */
    public SysDict(String codeText) {
        this(codeText, codeText);
    }

    public SysDict(Integer code, String text) {
        // The number becomes its decimal text, e.g. 1 gives code "1", and the text is kept as
        // given.
        this(String.valueOf(code), text);
    }
}
