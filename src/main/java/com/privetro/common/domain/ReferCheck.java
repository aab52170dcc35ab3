/*
 * Holds the result of a reference check: a success flag set at construction, an error message, the
 * ids of affected tables and, per table id, a set of related table ids. Lombok's @Data adds
 * equals, hashCode and toString alongside the hand-written accessors.
 */
package com.privetro.common.domain;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class ReferCheck {
	private Boolean success;
	private String errMsg;
	//受影响的表id
	private List<Integer> tableIds;
	//系数对象表和中间表关系
	private LinkedHashMap<Integer,Set<Integer>> relayInfo;
	
	/**
	 * The only constructor, so each instance starts with a success flag and the other fields stay
	 * null until set.
	 */
	public ReferCheck(boolean success) {
		this.success = success;
	}
	
	public Boolean getSuccess() {
		return success;
	}
	public String getErrMsg() {
		return errMsg;
	}
	public List<Integer> getTableIds() {
		return tableIds;
	}
	public LinkedHashMap<Integer, Set<Integer>> getRelayInfo() {
		return relayInfo;
	}
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	public void setTableIds(List<Integer> tableIds) {
		this.tableIds = tableIds;
	}
	public void setRelayInfo(LinkedHashMap<Integer, Set<Integer>> relayInfo) {
		this.relayInfo = relayInfo;
	}
	
}
