/*
 * Holds one group's name and its approval status as plain mutable strings, created and updated by
 * AdminApprovalManager.addGroup.
 */
package org.apache.kafka.clients.admin;

public class AdminApprovalGroup {
	private String group;
	private String groupApprovalStatus;
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getGroupApprovalStatus() {
		return groupApprovalStatus;
	}
	public void setGroupApprovalStatus(String groupApprovalStatus) {
		this.groupApprovalStatus = groupApprovalStatus;
	}
}
