/*
 * JSON model of per-task source metrics, with each metric under a hyphenated key. Fields are
 * public, and each has a plain getter and an annotated setter, so Jackson can read and write them.
 * Unknown input keys are ignored and null metrics are left out of output.
 * SourceTaskAndTableMetrics extends this class and copies its fields.
 */
package org.apache.kafka.connect.runtime.model.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This Class Stores Task Statistic Data
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SourceTaskMetrics {
    /**
     * Boxed Double, so a poll-batch time absent from the input stays null rather than zero.
     */
    @JsonProperty("poll-batch-avg-time-ms")
    public Double pollBatchAvgTimeMs;
    @JsonProperty("poll-batch-max-time-ms")
    public Double pollBatchMaxTimeMs;
    /**
     * The active-count value and its avg and max variants are separate keys, and any one of them
     * may be missing.
     */
    @JsonProperty("source-record-active-count")
    public Double sourceRecordActiveCount;
    @JsonProperty("source-record-active-count-avg")
    public Double sourceRecordActiveCountAvg;
    @JsonProperty("source-record-active-count-max")
    public Double sourceRecordActiveCountMax;
    /**
     * Rate and total keys are independent: neither is derived from the other here.
     */
    @JsonProperty("source-record-poll-rate")
    public Double sourceRecordPollRate;
    @JsonProperty("source-record-poll-total")
    public Double sourceRecordPollTotal;
    @JsonProperty("source-record-write-rate")
    public Double sourceRecordWriteRate;
    @JsonProperty("source-record-write-total")
    public Double sourceRecordWriteTotal;

    /**
     * The getters are unannotated, and Jackson links each one to its field's key by the shared
     * property name.
     */
    public Double getPollBatchAvgTimeMs() {
        return pollBatchAvgTimeMs;
    }

    public Double getPollBatchMaxTimeMs() {
        return pollBatchMaxTimeMs;
    }

    public Double getSourceRecordActiveCount() {
        return sourceRecordActiveCount;
    }

    public Double getSourceRecordActiveCountAvg() {
        return sourceRecordActiveCountAvg;
    }

    public Double getSourceRecordActiveCountMax() {
        return sourceRecordActiveCountMax;
    }

    public Double getSourceRecordPollRate() {
        return sourceRecordPollRate;
    }

    public Double getSourceRecordPollTotal() {
        return sourceRecordPollTotal;
    }

    public Double getSourceRecordWriteRate() {
        return sourceRecordWriteRate;
    }

    public Double getSourceRecordWriteTotal() {
        return sourceRecordWriteTotal;
    }

    /**
     * The setter key must match the field key exactly, or Jackson treats them as two properties.
     */
    @JsonProperty("poll-batch-avg-time-ms")
    public void setPollBatchAvgTimeMs(Double pollBatchAvgTimeMs) {
        this.pollBatchAvgTimeMs = pollBatchAvgTimeMs;
    }

    @JsonProperty("poll-batch-max-time-ms")
    public void setPollBatchMaxTimeMs(Double pollBatchMaxTimeMs) {
        this.pollBatchMaxTimeMs = pollBatchMaxTimeMs;
    }

    @JsonProperty("source-record-active-count")
    public void setSourceRecordActiveCount(Double sourceRecordActiveCount) {
        this.sourceRecordActiveCount = sourceRecordActiveCount;
    }

    @JsonProperty("source-record-active-count-avg")
    public void setSourceRecordActiveCountAvg(Double sourceRecordActiveCountAvg) {
        this.sourceRecordActiveCountAvg = sourceRecordActiveCountAvg;
    }

    @JsonProperty("source-record-active-count-max")
    public void setSourceRecordActiveCountMax(Double sourceRecordActiveCountMax) {
        this.sourceRecordActiveCountMax = sourceRecordActiveCountMax;
    }

    /**
     * Stores the value as given, with no range or sign check.
     */
    @JsonProperty("source-record-poll-rate")
    public void setSourceRecordPollRate(Double sourceRecordPollRate) {
        this.sourceRecordPollRate = sourceRecordPollRate;
    }

    @JsonProperty("source-record-poll-total")
    public void setSourceRecordPollTotal(Double sourceRecordPollTotal) {
        this.sourceRecordPollTotal = sourceRecordPollTotal;
    }

    @JsonProperty("source-record-write-rate")
    public void setSourceRecordWriteRate(Double sourceRecordWriteRate) {
        this.sourceRecordWriteRate = sourceRecordWriteRate;
    }

    /**
     * Last mapped setter. A new metric needs a field, getter and setter sharing one key.
     */
    @JsonProperty("source-record-write-total")
    public void setSourceRecordWriteTotal(Double sourceRecordWriteTotal) {
        this.sourceRecordWriteTotal = sourceRecordWriteTotal;
    }
}
