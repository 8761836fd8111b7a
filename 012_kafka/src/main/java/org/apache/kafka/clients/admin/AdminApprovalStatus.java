/*
 * Names the three approval states, each with an upper-case label returned by getApprovalStatus,
 * e.g. ADMIN_APPROVAL_ST_PENDING gives "PENDING".
 */
package org.apache.kafka.clients.admin;

public enum AdminApprovalStatus {

	ADMIN_APPROVAL_ST_APPROVED("APPROVED"),
	ADMIN_APPROVAL_ST_PENDING("PENDING"),
	ADMIN_APPROVAL_ST_REJECTED("REJECTED");
	
	private String approvalStatus;
	
	AdminApprovalStatus(String status) {
		setApprovalStatus(status);
	}

	public String getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(String approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	
}
