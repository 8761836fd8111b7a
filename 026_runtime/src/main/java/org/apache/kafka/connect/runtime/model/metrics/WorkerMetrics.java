/*
 * JSON model of worker-level connector and task counters, marked by the ConnectWorkerMetrics
 * interface. Unlike the task metric classes, the fields are private, so Jackson reaches them only
 * through the field annotations and the annotated setters and plain getters. Unknown input keys
 * are ignored, and null values are left out of output. Every value is a Double that stays null
 * when its key is absent.
 */
package org.apache.kafka.connect.runtime.model.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This Class Stores Worker Statistic Data
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkerMetrics implements ConnectWorkerMetrics {
    /**
     * Connector and task counts use the same key scheme, a "connector-" or "task-" prefix, so the
     * two groups below mirror each other.
     */
    @JsonProperty("connector-count")
    private Double connectorCount;
    @JsonProperty("connector-startup-attempts-total")
    private Double connectorStartupAttemptsTotal;
    /**
     * Percentages are kept as received. Nothing here computes them from the failure and attempt
     * totals or checks that success and failure add up.
     */
    @JsonProperty("connector-startup-failure-percentage")
    private Double connectorStartupFailurePercentage;
    @JsonProperty("connector-startup-failure-total")
    private Double connectorStartupFailureTotal;
    @JsonProperty("connector-startup-success-percentage")
    private Double connectorStartupSuccessPercentage;
    @JsonProperty("connector-startup-success-total")
    private Double connectorStartupSuccessTotal;
    /**
     * Boxed Double, so a missing count stays null instead of reading as zero tasks.
     */
    @JsonProperty("task-count")
    private Double taskCount;
    @JsonProperty("task-startup-attempts-total")
    private Double taskStartupAttemptsTotal;
    @JsonProperty("task-startup-failure-percentage")
    private Double taskStartupFailurePercentage;
    /**
     * Independent of the attempts total. No consistency between the two is enforced.
     */
    @JsonProperty("task-startup-failure-total")
    private Double taskStartupFailureTotal;
    @JsonProperty("task-startup-success-percentage")
    private Double taskStartupSuccessPercentage;
    @JsonProperty("task-startup-success-total")
    private Double taskStartupSuccessTotal;

    /**
     * The getters carry no annotation. Jackson ties them to the field's hyphenated key by the
     * property name, so output shows each metric once under that key.
     */
    public Double getConnectorCount() {
        return connectorCount;
    }

    public Double getConnectorStartupAttemptsTotal() {
        return connectorStartupAttemptsTotal;
    }

    public Double getConnectorStartupFailurePercentage() {
        return connectorStartupFailurePercentage;
    }

    public Double getConnectorStartupFailureTotal() {
        return connectorStartupFailureTotal;
    }

    public Double getConnectorStartupSuccessPercentage() {
        return connectorStartupSuccessPercentage;
    }

    public Double getConnectorStartupSuccessTotal() {
        return connectorStartupSuccessTotal;
    }

    public Double getTaskCount() {
        return taskCount;
    }

    public Double getTaskStartupAttemptsTotal() {
        return taskStartupAttemptsTotal;
    }

    public Double getTaskStartupFailurePercentage() {
        return taskStartupFailurePercentage;
    }

    public Double getTaskStartupFailureTotal() {
        return taskStartupFailureTotal;
    }

    public Double getTaskStartupSuccessPercentage() {
        return taskStartupSuccessPercentage;
    }

    public Double getTaskStartupSuccessTotal() {
        return taskStartupSuccessTotal;
    }


    /**
     * Each setter repeats its field's key, so input under the hyphenated name is routed here. A
     * mismatch would split the metric into two JSON properties.
     */
    @JsonProperty("connector-count")
    public void setConnectorCount(Double connectorCount) {
        this.connectorCount = connectorCount;
    }

    @JsonProperty("connector-startup-attempts-total")
    public void setConnectorStartupAttemptsTotal(Double connectorStartupAttemptsTotal) {
        this.connectorStartupAttemptsTotal = connectorStartupAttemptsTotal;
    }

    /**
     * Takes any number, including null, which removes the key from later output.
     */
    @JsonProperty("connector-startup-failure-percentage")
    public void setConnectorStartupFailurePercentage(Double connectorStartupFailurePercentage) {
        this.connectorStartupFailurePercentage = connectorStartupFailurePercentage;
    }

    @JsonProperty("connector-startup-failure-total")
    public void setConnectorStartupFailureTotal(Double connectorStartupFailureTotal) {
        this.connectorStartupFailureTotal = connectorStartupFailureTotal;
    }

    @JsonProperty("connector-startup-success-percentage")
    public void setConnectorStartupSuccessPercentage(Double connectorStartupSuccessPercentage) {
        this.connectorStartupSuccessPercentage = connectorStartupSuccessPercentage;
    }

    @JsonProperty("connector-startup-success-total")
    public void setConnectorStartupSuccessTotal(Double connectorStartupSuccessTotal) {
        this.connectorStartupSuccessTotal = connectorStartupSuccessTotal;
    }

    /**
     * Stores the value as given. A fractional count is not rejected.
     */
    @JsonProperty("task-count")
    public void setTaskCount(Double taskCount) {
        this.taskCount = taskCount;
    }

    @JsonProperty("task-startup-attempts-total")
    public void setTaskStartupAttemptsTotal(Double taskStartupAttemptsTotal) {
        this.taskStartupAttemptsTotal = taskStartupAttemptsTotal;
    }

    @JsonProperty("task-startup-failure-percentage")
    public void setTaskStartupFailurePercentage(Double taskStartupFailurePercentage) {
        this.taskStartupFailurePercentage = taskStartupFailurePercentage;
    }

    @JsonProperty("task-startup-failure-total")
    public void setTaskStartupFailureTotal(Double taskStartupFailureTotal) {
        this.taskStartupFailureTotal = taskStartupFailureTotal;
    }

    @JsonProperty("task-startup-success-percentage")
    public void setTaskStartupSuccessPercentage(Double taskStartupSuccessPercentage) {
        this.taskStartupSuccessPercentage = taskStartupSuccessPercentage;
    }

    /**
     * Last mapped setter. Adding a metric needs a private field, getter and setter sharing one
     * key.
     */
    @JsonProperty("task-startup-success-total")
    public void setTaskStartupSuccessTotal(Double taskStartupSuccessTotal) {
        this.taskStartupSuccessTotal = taskStartupSuccessTotal;
    }
}
