/*
 * JSON model of per-task sink metrics, with each metric bound to a hyphenated key. Jackson fills
 * it through the annotated setters or public fields. Unknown keys are ignored on input, and null
 * metrics are left out on output. SinkTaskAndTableMetrics extends it and copies these fields from
 * an existing instance.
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
public class SinkTaskMetrics {
    /**
     * Every metric is a boxed Double, so a key missing from the input stays null instead of
     * becoming 0 and is omitted when written back out.
     */
    @JsonProperty("offset-commit-completion-total")
    public Double offsetCommitCompletionTotal;
    @JsonProperty("sink-record-send-rate")
    public Double sinkRecordSendRate;
    @JsonProperty("sink-record-send-total")
    public Double sinkRecordSendTotal;
    @JsonProperty("sink-record-read-rate")
    public Double sinkRecordReadRate;
    @JsonProperty("sink-record-read-total")
    public Double sinkRecordReadTotal;
    /**
     * The active-count group has a current value plus max and avg variants under separate keys,
     * all optional on their own.
     */
    @JsonProperty("sink-record-active-count")
    public Double sinkRecordActiveCount;
    @JsonProperty("sink-record-active-count-max")
    public Double sinkRecordActiveCountMax;
    @JsonProperty("sink-record-active-count-avg")
    public Double sinkRecordActiveCountAvg;
    @JsonProperty("partition-count")
    public Double partitionCount;
    /**
     * Stored as Double like the others, so a whole-number sequence value is read and written as a
     * floating-point number.
     */
    @JsonProperty("offset-commit-seq-no")
    public Double offsetCommitSeqNo;
    @JsonProperty("offset-commit-completion-rate")
    public Double offsetCommitCompletionRate;
    @JsonProperty("offset-commit-skip-rate")
    public Double offsetCommitSkipRate;
    @JsonProperty("offset-commit-skip-total")
    public Double offsetCommitSkipTotal;
    /**
     * The only timing metric here. Its key ends in "-ms", and the value is kept exactly as
     * received, with no unit conversion.
     */
    @JsonProperty("put-batch-max-time-ms")
    public Double putBatchMaxTimeMs;

    /**
     * The getters carry no annotation. Jackson joins each one to its field and setter by the
     * property name, so output uses the hyphenated key and does not repeat the value under a
     * camel-case name.
     */
    public Double getOffsetCommitCompletionTotal() {
        return offsetCommitCompletionTotal;
    }

    public Double getSinkRecordSendRate() {
        return sinkRecordSendRate;
    }

    public Double getSinkRecordSendTotal() {
        return sinkRecordSendTotal;
    }

    public Double getSinkRecordReadRate() {
        return sinkRecordReadRate;
    }

    public Double getSinkRecordReadTotal() {
        return sinkRecordReadTotal;
    }

    public Double getSinkRecordActiveCount() {
        return sinkRecordActiveCount;
    }

    public Double getSinkRecordActiveCountMax() {
        return sinkRecordActiveCountMax;
    }

    public Double getSinkRecordActiveCountAvg() {
        return sinkRecordActiveCountAvg;
    }

    public Double getPartitionCount() {
        return partitionCount;
    }

    public Double getOffsetCommitSeqNo() {
        return offsetCommitSeqNo;
    }

    public Double getOffsetCommitCompletionRate() {
        return offsetCommitCompletionRate;
    }

    public Double getOffsetCommitSkipRate() {
        return offsetCommitSkipRate;
    }

    public Double getOffsetCommitSkipTotal() {
        return offsetCommitSkipTotal;
    }

    public Double getPutBatchMaxTimeMs() {
        return putBatchMaxTimeMs;
    }

    /**
     * Each setter repeats its field's key, so input under the hyphenated name lands here. A
     * mismatch between the two would split one metric across two JSON properties.
     */
    @JsonProperty("offset-commit-completion-total")
    public void setOffsetCommitCompletionTotal(Double offsetCommitCompletionTotal) {
        this.offsetCommitCompletionTotal = offsetCommitCompletionTotal;
    }

    @JsonProperty("sink-record-send-rate")
    public void setSinkRecordSendRate(Double sinkRecordSendRate) {
        this.sinkRecordSendRate = sinkRecordSendRate;
    }

    @JsonProperty("sink-record-send-total")
    public void setSinkRecordSendTotal(Double sinkRecordSendTotal) {
        this.sinkRecordSendTotal = sinkRecordSendTotal;
    }

    @JsonProperty("sink-record-read-rate")
    public void setSinkRecordReadRate(Double sinkRecordReadRate) {
        this.sinkRecordReadRate = sinkRecordReadRate;
    }

    /**
     * Accepts null, which clears the value and removes the key from later output.
     */
    @JsonProperty("sink-record-read-total")
    public void setSinkRecordReadTotal(Double sinkRecordReadTotal) {
        this.sinkRecordReadTotal = sinkRecordReadTotal;
    }

    @JsonProperty("sink-record-active-count")
    public void setSinkRecordActiveCount(Double sinkRecordActiveCount) {
        this.sinkRecordActiveCount = sinkRecordActiveCount;
    }

    @JsonProperty("sink-record-active-count-max")
    public void setSinkRecordActiveCountMax(Double sinkRecordActiveCountMax) {
        this.sinkRecordActiveCountMax = sinkRecordActiveCountMax;
    }

    @JsonProperty("sink-record-active-count-avg")
    public void setSinkRecordActiveCountAvg(Double sinkRecordActiveCountAvg) {
        this.sinkRecordActiveCountAvg = sinkRecordActiveCountAvg;
    }

    /**
     * Holds whatever number the input gives, and no range check is made here.
     */
    @JsonProperty("partition-count")
    public void setPartitionCount(Double partitionCount) {
        this.partitionCount = partitionCount;
    }

    @JsonProperty("offset-commit-seq-no")
    public void setOffsetCommitSeqNo(Double offsetCommitSeqNo) {
        this.offsetCommitSeqNo = offsetCommitSeqNo;
    }

    @JsonProperty("offset-commit-completion-rate")
    public void setOffsetCommitCompletionRate(Double offsetCommitCompletionRate) {
        this.offsetCommitCompletionRate = offsetCommitCompletionRate;
    }

    @JsonProperty("offset-commit-skip-rate")
    public void setOffsetCommitSkipRate(Double offsetCommitSkipRate) {
        this.offsetCommitSkipRate = offsetCommitSkipRate;
    }

    @JsonProperty("offset-commit-skip-total")
    public void setOffsetCommitSkipTotal(Double offsetCommitSkipTotal) {
        this.offsetCommitSkipTotal = offsetCommitSkipTotal;
    }

    /**
     * Last of the mapped setters. Adding a metric needs a field, getter and setter sharing one
     * key.
     */
    @JsonProperty("put-batch-max-time-ms")
    public void setPutBatchMaxTimeMs(Double putBatchMaxTimeMs) {
        this.putBatchMaxTimeMs = putBatchMaxTimeMs;
    }
}
