/*
 * JPA entity for one row of the VIEW_CACHE table, holding a key, a value, a v_pvalue value and a
 * description behind plain getters and setters. It implements Serializable, so whole instances can
 * be serialized.
 */
package com.privetro.common.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "VIEW_CACHE")
public class Cache implements Serializable {

	private static final long serialVersionUID = -6494759556553119776L;

	@Id
	@Column(name="v_key")
	private String vkey;

	/**
	 * Marked as an identifier together with vkey, so a row is identified by the key and value pair
	 * and one key may appear with several values.
	 */
	@Id
	@Column(name="v_value")
	private String vvalue;

	@Column(name="v_pvalue")
	private String vpvalue;

	@Column(name="v_desc")
	private String vdesc;

	public String getVkey() {
		return vkey;
	}

	public void setVkey(String vkey) {
		this.vkey = vkey;
	}

	public String getVvalue() {
		return vvalue;
	}

	public void setVvalue(String vvalue) {
		this.vvalue = vvalue;
	}

	public String getVpvalue() {
		return vpvalue;
	}

	public void setVpvalue(String vpvalue) {
		this.vpvalue = vpvalue;
	}

	public String getVdesc() {
		return vdesc;
	}

	public void setVdesc(String vdesc) {
		this.vdesc = vdesc;
	}


}
