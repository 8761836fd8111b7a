/*
 * Carries a Connect worker's rebalance statistics as a JSON-mappable bean. CDCMetrics fills it
 * from MBean attributes through the setters, and Jackson reads or writes it using the hyphenated
 * property names on the fields and setters. Implementing ConnectWorkerMetrics lets it be returned
 * from the same call that otherwise yields general worker metrics.
 */
package org.apache.kafka.connect.runtime.model.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON properties are skipped when reading. Any field still null is left out when writing,
 * so an attribute that was never set produces no key rather than a null value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkerRebalanceMetrics implements ConnectWorkerMetrics {

    /**
     * The getters carry no annotation; Jackson ties each one to its field through the shared
     * implicit name, so output uses the same hyphenated keys.
     */
    public String getLeaderName() {
        return leaderName;
    }

    public Double getEpoch() {
        return epoch;
    }

    public Double getCompletedRebalancesTotal() {
        return completedRebalancesTotal;
    }

    public Double getRebalancing() {
        return rebalancing;
    }

    public Double getRebalanceMaxTimeMs() {
        return rebalanceMaxTimeMs;
    }

    public Double getRebalanceAvgTimeMs() {
        return rebalanceAvgTimeMs;
    }

    public Double getTimeSinceLastRebalanceMs() {
        return timeSinceLastRebalanceMs;
    }

     @JsonProperty(value = "leader-name")
     public void setLeaderName(String leaderName) {
        this.leaderName = leaderName;
    }

     @JsonProperty(value = "epoch")
     public void setEpoch(Double epoch) {
        this.epoch = epoch;
    }

     @JsonProperty(value = "completed-rebalances-total")
     public void setCompletedRebalancesTotal(Double completedRebalancesTotal) {
        this.completedRebalancesTotal = completedRebalancesTotal;
    }

     @JsonProperty(value = "rebalancing")
     public void setRebalancing(Double rebalancing) {
        this.rebalancing = rebalancing;
    }

     @JsonProperty(value = "rebalance-max-time-ms")
     public void setRebalanceMaxTimeMs(Double rebalanceMaxTimeMs) {
        this.rebalanceMaxTimeMs = rebalanceMaxTimeMs;
    }

     @JsonProperty(value = "rebalance-avg-time-ms")
     public void setRebalanceAvgTimeMs(Double rebalanceAvgTimeMs) {
        this.rebalanceAvgTimeMs = rebalanceAvgTimeMs;
    }

     @JsonProperty(value = "time-since-last-rebalance-ms")
     public void setTimeSinceLastRebalanceMs(Double timeSinceLastRebalanceMs) {
        this.timeSinceLastRebalanceMs = timeSinceLastRebalanceMs;
    }

    @JsonProperty(value = "leader-name")
    private String leaderName;

    @JsonProperty(value = "epoch")
    private Double epoch;

    @JsonProperty(value = "completed-rebalances-total")
    private Double completedRebalancesTotal;

    /**
     * Held as a Double, like every statistic here except the leader name, to match the cast
     * applied when it is read from the MBean.
     */
    @JsonProperty(value = "rebalancing")
    private Double rebalancing;

    @JsonProperty(value = "rebalance-max-time-ms")
    private Double rebalanceMaxTimeMs;

    @JsonProperty(value = "rebalance-avg-time-ms")
    private Double rebalanceAvgTimeMs;

    @JsonProperty(value = "time-since-last-rebalance-ms")
    private Double timeSinceLastRebalanceMs;

}
