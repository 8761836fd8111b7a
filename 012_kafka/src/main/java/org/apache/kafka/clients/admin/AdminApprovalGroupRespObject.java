package org.apache.kafka.clients.admin;

import java.util.List;

/**
 * Reply of the remote admin service to /cluster/consumergroup/list, as gson fills it:
 * {"result":{"content":[{"name":"g1","approvalStatus":"APPROVED"}]}}.
 */
public class AdminApprovalGroupRespObject {
	private Result result;

	public Result getResult() {
		return result;
	}

	public static class Result {
		private List<AdminConsumingGroupObject> content;

		public List<AdminConsumingGroupObject> getContent() {
			return content;
		}
	}
}
