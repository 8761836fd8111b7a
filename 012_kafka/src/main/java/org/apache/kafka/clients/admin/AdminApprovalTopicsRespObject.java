package org.apache.kafka.clients.admin;

import java.util.List;

/**
 * Reply of the remote admin service to /cluster/topic/list, as gson fills it:
 * {"result":{"content":[{"name":"t1","approvalStatus":"APPROVED"}]}}.
 */
public class AdminApprovalTopicsRespObject {
	private Result result;

	public Result getResult() {
		return result;
	}

	public static class Result {
		private List<AdminApprovalTopicObject> content;

		public List<AdminApprovalTopicObject> getContent() {
			return content;
		}
	}
}
