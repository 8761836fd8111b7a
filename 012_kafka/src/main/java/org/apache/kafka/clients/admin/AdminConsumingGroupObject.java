package org.apache.kafka.clients.admin;

/**
 * One consumer group of the remote admin service's group list.
 */
public class AdminConsumingGroupObject {
	private String name;
	private String approvalStatus;

	public String getName() {
		return name;
	}

	public String getApprovalStatus() {
		return approvalStatus;
	}
}
