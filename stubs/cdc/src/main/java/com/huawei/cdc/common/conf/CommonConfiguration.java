// Stand-in for the CDC common library's configuration (com.huawei.cdc.common.conf.CommonConfiguration): settings from -Dcdc.* system properties.
package com.huawei.cdc.common.conf;

/**
 * Stand-in for the configuration holder of the CDC common library (outside code that cannot be had).
 * The settings are read once from system properties (-Dcdc...); the object-name patterns are those of
 * Apache Kafka Connect's own task and worker metrics.
 */
public final class CommonConfiguration {

    /** The worker's log file; its folder holds the rolled files too. */
    public static final String CONNECTOR_LOG_PATH = System.getProperty("cdc.connector.log.path", "logs/connect.log");

    /** JMX service URL of the worker whose metrics are read. */
    public static final String CONNECTOR_JMX_REST_URL =
            System.getProperty("cdc.jmx.url", "service:jmx:rmi:///jndi/rmi://localhost:19001/jmxrmi");

    /** Base URL of the CDC metadata service. */
    public static final String METADATA_SERVICE_URL = System.getProperty("cdc.metadata.url", "http://localhost:19002");

    /** Connector name, then task id. */
    public static final String SOURCE_TASK_METRICS_INDEX = "kafka.connect:type=source-task-metrics,connector=%s,task=%s";
    public static final String SINK_TASK_METRICS_INDEX = "kafka.connect:type=sink-task-metrics,connector=%s,task=%s";
    public static final String CONNECT_WORKER_METRICS_INDEX = "kafka.connect:type=connect-worker-metrics";
    public static final String CONNECT_WORKER_REBALANCE_METRICS_INDEX = "kafka.connect:type=connect-worker-rebalance-metrics";

    private CommonConfiguration() {
    }
}
