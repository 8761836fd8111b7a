package org.apache.kafka.clients.admin;

/**
 * One topic of the remote admin service's topic list.
 */
public class AdminApprovalTopicObject {
	private String name;
	private String approvalStatus;

	public String getName() {
		return name;
	}

	public String getApprovalStatus() {
		return approvalStatus;
	}
}
