/*
 * Carries one upload: the reporting service's name, its role, its metrics and an update time, set
 * through setters only and read from the fields by gson.
 */
package org.apache.kafka.common.metrics;

import java.util.List;

/**
 * One upload of HsKafkaReporter to the remote admin service, serialized by gson:
 * {"serviceName":..,"role":..,"metrics":[..],"lastUpdateTime":..}.
 */
public class CustomizedKafkaMetrics {
    private String serviceName;
    private String role;
    private List<CustomizedKafkaMetric> metrics;
    /**
     * Stays 0 unless it is set.
     */
    private long lastUpdateTime;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setMetrics(List<CustomizedKafkaMetric> metrics) {
        this.metrics = metrics;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
