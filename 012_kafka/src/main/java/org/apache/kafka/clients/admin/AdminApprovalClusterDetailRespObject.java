package org.apache.kafka.clients.admin;

/**
 * Reply of the remote admin service to /cluster/details, as gson fills it:
 * {"result":{"brokers":"host1:9092,host2:9092"}}.
 */
public class AdminApprovalClusterDetailRespObject {
	private Result result;

	public Result getResult() {
		return result;
	}

	public static class Result {
		private String brokers;

		public String getBrokers() {
			return brokers;
		}
	}
}
