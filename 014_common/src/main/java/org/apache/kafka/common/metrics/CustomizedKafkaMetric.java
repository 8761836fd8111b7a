/*
 * Holds one metric's key, description and value as strings, set through setters only; with no
 * getters, serialization reads the fields.
 */
package org.apache.kafka.common.metrics;

/**
 * One metric of an upload: {"metricKey":..,"metricDesc":..,"metricValue":..}.
 */
public class CustomizedKafkaMetric {
    private String metricKey;
    private String metricDesc;
    private String metricValue;

    public void setMetricKey(String metricKey) {
        this.metricKey = metricKey;
    }

    public void setMetricDesc(String metricDesc) {
        this.metricDesc = metricDesc;
    }

    public void setMetricValue(String metricValue) {
        this.metricValue = metricValue;
    }
}
