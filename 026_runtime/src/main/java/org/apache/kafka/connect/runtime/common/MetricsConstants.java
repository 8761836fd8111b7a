/*
 * Holds three groups of names. The kebab-case names are attribute names read from Kafka Connect
 * JMX beans. The underscore "_CES" variants are the names under which values are uploaded to CES.
 * The rest are the unit, type, TTL, dimension and namespace fields that each uploaded data point
 * carries.
 */
package org.apache.kafka.connect.runtime.common;

/**
 * 描述：本类主要用于定义用户关心的监控指标
 */
public interface MetricsConstants {

    // For Worker
    // For Internal Producer, which is used for writing source records.
    // Note: The metric names below is same with Kafka Internal metrics.
    String POLL_BATCH_AVG_TIME_MS = "poll-batch-avg-time-ms";
    /**
     * Paired with the average above; both give poll batch timing in milliseconds.
     */
    String POLL_BATCH_MAX_TIME_MS = "poll-batch-max-time-ms";
    String SOURCE_RECORD_ACTIVE_COUNT = "source-record-active-count";
    String SOURCE_RECORD_ACTIVE_COUNT_AVG = "source-record-active-count-avg";
    String SOURCE_RECORD_ACTIVE_COUNT_MAX = "source-record-active-count-max";
    String SOURCE_RECORD_POLL_RATE = "source-record-poll-rate";
    /**
     * Read over JMX as a running total; reported under the "_CES" name below as a per-round
     * increment.
     */
    String SOURCE_RECORD_POLL_TOTAL = "source-record-poll-total";
    String SOURCE_RECORD_WRITE_RATE = "source-record-write-rate";
    String SOURCE_RECORD_WRITE_TOTAL = "source-record-write-total";

    // For Internal Consumer.
    // Note: The metric names below is same with Kafka Internal metrics.
    String SINK_RECORD_OFFSET_COMMIT_COMPLETION_TOTAL = "offset-commit-completion-total";
    String SINK_RECORD_SEND_RATE = "sink-record-send-rate";
    /**
     * Cumulative sink send count, uploaded as the difference from the last recorded value.
     */
    String SINK_RECORD_SEND_TOTAL = "sink-record-send-total";
    String SINK_RECORD_READ_RATE = "sink-record-read-rate";
    String SINK_RECORD_READ_TOTAL = "sink-record-read-total";
    String SINK_RECORD_ACTIVE_COUNT = "sink-record-active-count";
    String SINK_RECORD_ACTIVE_COUNT_MAX = "sink-record-active-count-max";
    String SINK_RECORD_ACTIVE_COUNT_AVG = "sink-record-active-count-avg";
    /**
     * Number of partitions assigned to the sink task.
     */
    String SINK_RECORD_PARTITION_COUNT = "partition-count";
    String SINK_RECORD_OFFSET_COMMIT_SEQ_NO = "offset-commit-seq-no";
    String SINK_RECORD_OFFSET_COMMIT_COMPLETION_RATE = "offset-commit-completion-rate";
    String SINK_RECORD_OFFSET_COMMIT_SKIP_RATE = "offset-commit-skip-rate";
    String SINK_RECORD_OFFSET_COMMIT_SKIP_TOTAL = "offset-commit-skip-total";
    String SINK_RECORD_PUT_BATCH_MAX_TIME_MS = "put-batch-max-time-ms";

    // Metric names reported to CES
    String SOURCE_RECORD_POLL_RATE_CES = "source_record_poll_rate";
    /**
     * Each "_CES" name below pairs with the kebab-case attribute read for it.
     */
    String SOURCE_RECORD_POLL_TOTAL_CES = "source_record_poll_total";
    /**
     * Rate values are uploaded as read, without any differencing.
     */
    String SINK_RECORD_SEND_RATE_CES = "sink_record_send_rate";
    String SINK_RECORD_SEND_TOTAL_CES = "sink_record_send_total";
    //For Worker Coordinator
    String LEADER_NAME = "leader-name";
    /**
     * Generation number of the worker group, tracked with the leader name above.
     */
    String EPOCH = "epoch";
    String COMPLETED_REBALANCES_TOTAL = "completed-rebalances-total";
    String REBALANCING = "rebalancing";
    String REBALANCE_MAX_TIME_MS = "rebalance-max-time-ms";
    String REBALANCE_AVG_TIME_MS = "rebalance-avg-time-ms";
    String TIME_SINCE_LAST_REBALANCE_MS = "time-since-last-rebalance-ms";

    //For Connector Startup
    String CONNECTOR_COUNT = "connector-count";
    String CONNECTOR_STARTUP_ATTEMPTS_TOTAL = "connector-startup-attempts-total";
    String CONNECTOR_STARTUP_FAILURE_PERCENTAGE = "connector-startup-failure-percentage";
    String CONNECTOR_STARTUP_FAILURE_TOTAL = "connector-startup-failure-total";
    String CONNECTOR_STARTUP_SUCCESS_PERCENTAGE = "connector-startup-success-percentage";
    String CONNECTOR_STARTUP_SUCCESS_TOTAL = "connector-startup-success-total";


    /**
     * Task-level counterparts of the connector startup metrics.
     */
    String TASK_COUNT = "task-count";
    String TASK_STARTUP_ATTEMPTS_TOTAL = "task-startup-attempts-total";
    String TASK_STARTUP_FAILURE_PERCENTAGE = "task-startup-failure-percentage";
    String TASK_STARTUP_FAILURE_TOTAL = "task-startup-failure-total";
    String TASK_STARTUP_SUCCESS_PERCENTAGE = "task-startup-success-percentage";
    String TASK_STARTUP_SUCCESS_TOTAL = "task-startup-success-total";

    /**
     * Unit strings attached to uploaded data: rates use "Count/s", totals use "Count".
     */
    String UNIT_COUNT_RATE = "Count/s";
    String UNIT_COUNT = "Count";

    /**
     * Value type string set on every uploaded MetricData.
     */
    String TYPE_FLOAT = "float";

    /**
     * Passed unchanged as the TTL of each uploaded MetricData.
     */
    int MONITOR_CES_TTL = 172800;

    /**
     * Dimension name; the connector name is its value, so CES series are split per connector.
     */
    String MONITOR_CES_DIMENSION_STREAM_ID = "connector";

    /**
     * Namespace set on every uploaded Metric.
     */
    String MONITOR_CES_NAMESPACE_CDL = "CDL.metric";
}
