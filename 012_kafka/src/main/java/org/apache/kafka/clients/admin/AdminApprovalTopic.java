/*
 * Holds one topic's name and approval status as mutable strings, built and stored by
 * AdminApprovalManager.addTopic.
 */
package org.apache.kafka.clients.admin;

public class AdminApprovalTopic {
	private String topic;
	private String approvalStatus;
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public String getApprovalStatus() {
		return approvalStatus;
	}
	public void setApprovalStatus(String approvalStatus) {
		this.approvalStatus = approvalStatus;
	}
}
