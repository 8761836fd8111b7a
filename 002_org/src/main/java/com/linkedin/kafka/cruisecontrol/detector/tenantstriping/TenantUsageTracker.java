package com.linkedin.kafka.cruisecontrol.detector.tenantstriping;

import com.linkedin.cruisecontrol.metricdef.ValueComputingStrategy;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.TenantResource;
import com.linkedin.kafka.cruisecontrol.model.TenantResourceUsage;
import com.linkedin.kafka.cruisecontrol.model.UsageRecord;

import io.confluent.databalancer.metrics.TenantStripingMetrics;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;

import org.apache.kafka.common.utils.Time;

/**
 * <pre>
 * TenantUsageTracker tracks usage for a {@link TenantResource} and returns details of measured resource usage of
 * tenant if it breaches it's defined configured threshold for a configured consecutive times.
 *
 * Example:
 * From a query to {@link #record} on tenantId "foo" at T0 for a {@link TenantResource} of value 11MBps
 * Lets assume the threshold is 10MBps and threshold count (check count) is 3 at a checking interval of 10s.
 * From successive queries at T0 + 10s and T0 + 20s if tenant foo still exceeds it's defined threshold
 * of 10MBps then this class will return the calculated average resource usage value of that tenantResource which
 * would be average of (11MBps, xMBps, yMBps)
 * </pre>
 */
public class TenantUsageTracker {

    /**
     * Window size per resource, read from "tenant.striping.counter.threshold." followed by the
     * lowercased resource name.
     */
    private final EnumMap<TenantResource, Integer> counterThresholdByResource;
    /**
     * Holds, per tenant and resource, the spikes still inside the expiry window. The queues are
     * PriorityQueues, so remove() and peek() work on the least record by UsageRecord's ordering,
     * not on insertion order.
     */
    private final Map<String, EnumMap<TenantResource, Queue<UsageRecord>>> spikedResourceUsages;
    private final long tenantResourceUsageExpiryMs;
    private final Time time;
    private final Map<String, Integer> tenantsSkippedByExpiry;
    private final int tenantsExpiryCounterThreshold;
    private final TenantStripingMetrics tenantStripingMetrics;

    public TenantUsageTracker(KafkaCruiseControlConfig kccConfig, Time time, TenantStripingMetrics tenantStripingMetrics) {
        tenantResourceUsageExpiryMs = kccConfig.getInt("tenant.striping.resource.usage.expiry.ms").intValue();
        tenantsExpiryCounterThreshold = kccConfig.getInt("tenant.striping.expiry.counter.threshold");
        this.tenantStripingMetrics = tenantStripingMetrics;
        this.time = time;
        this.spikedResourceUsages = new HashMap<>();
        this.counterThresholdByResource = new EnumMap<>(TenantResource.class);
        this.tenantsSkippedByExpiry = new HashMap<>();
        for (TenantResource tenantResource: TenantResource.cachedValues()) {
            String resourceName = tenantResource.name();
            // Locale.ROOT keeps the config key independent of the default locale, where
            // lowercasing could otherwise change letters such as "I".
            String resourceThresholdConfig = "tenant.striping.counter.threshold." + resourceName.toLowerCase(Locale.ROOT);
            counterThresholdByResource.put(tenantResource,
                    kccConfig.getInt(resourceThresholdConfig)
            );
        }
    }

    private int getCounterThreshold(TenantResource resource) {
        return counterThresholdByResource.get(resource);
    }

    /**
     * To record tenant's resource usage and compute TenantResourceUsage object for consecutive times of recordings as later specified.
     * @param tenantId tenantId
     * @param resource resource for which usage has to be recorded
     * @param timestamp time in milliseconds when usage is reported
     * @param value resource usage value
     * @return TenantResourceUsage object if tenant exceeds the threshold consecutively for defined counterThreshold per resource
     */
    public Optional<TenantResourceUsage> record(String tenantId, TenantResource resource, Long timestamp, Double value) {
        // The new record is added before expiry runs, so it counts in the pre-expiry size used for
        // skipped-by-expiry tracking. It is dropped at once if its timestamp is already older than
        // the expiry window.
        recordUsage(tenantId, resource, timestamp, value);
        expire(tenantId, resource);
        Queue<UsageRecord> usagesForTenantResource = spikedResourceUsages.get(tenantId).get(resource);

        // If size > getCounterThreshold(resource), remove oldest elements to avoid further computation
        // If size < getCounterThreshold(resource), tenant hasn't breached the threshold for given consecutive times
        while (usagesForTenantResource.size() > getCounterThreshold(resource)) {
            usagesForTenantResource.remove();
        }
        if (usagesForTenantResource.size() == getCounterThreshold(resource)) {
            tenantStripingMetrics.clearTenantSkippedByExpiry(tenantId);
            return Optional.of(calculateAggregateResourceUsage(tenantId, resource));
        }
        // return empty if size < getCounterThreshold(resource)
        return Optional.empty();
    }

    /**
     * Returns true if tenant breaches the Counter Threshold of records between expiry for a defined {@link TenantResource}.
     * Should be called after each recordUsage. This method will just return boolean with spikedResourceUsage's queue size for a resource
     * @param tenantId tenantId
     * @param resource tenantResource
     * @return whether the recorded spikes for the resource reached its counter threshold
     */
    public boolean hasTenantSpikedConsistently(String tenantId, TenantResource resource) {
        // Valid only after record has run for the same tenant and resource, because record creates
        // the nested maps. Otherwise the lookup yields null.
        return spikedResourceUsages.get(tenantId).get(resource).size() == getCounterThreshold(resource);
    }

    /**
     * Returns the span, in whole seconds truncated, between the earliest and latest retained
     * spike. Example: timestamps 1000, 11000 and 21500 ms give 20 s. Expects a non-empty queue, as
     * after a full window.
     */
    public long getTenantSpikeDetectionTimeSec(String tenantId, TenantResource resource) {
        if (spikedResourceUsages.containsKey(tenantId) && spikedResourceUsages.get(tenantId).containsKey(resource)) {
            Long minTime = spikedResourceUsages.get(tenantId).get(resource).peek().timestamp();
            Long maxTime = spikedResourceUsages.get(tenantId).get(resource).peek().timestamp();
            for (UsageRecord usageRecord : spikedResourceUsages.get(tenantId).get(resource)) {
                minTime = Math.min(minTime, usageRecord.timestamp());
                maxTime = Math.max(maxTime, usageRecord.timestamp());
            }
            return (maxTime - minTime) / 1000;
        } else {
            throw new IllegalStateException("Tenant " + tenantId + " has no recorded spike usage for resource " + resource);
        }
    }

    private void recordUsage(String tenantId, TenantResource resource, Long timestamp, Double value) {
        spikedResourceUsages.putIfAbsent(tenantId, new EnumMap<>(TenantResource.class));
        spikedResourceUsages.get(tenantId).putIfAbsent(resource, new PriorityQueue<>(1));
        spikedResourceUsages.get(tenantId).get(resource).add(new UsageRecord(value, timestamp));
    }

    private void expire(String tenantId, TenantResource resource) {
        int spikedRecords = spikedResourceUsages.get(tenantId).get(resource).size();
        long nowMs = time.milliseconds();
        // Drops records strictly older than now minus the expiry. Example: an expiry of 60000 ms
        // at now 100000 removes timestamps below 40000 and keeps 40000.
        spikedResourceUsages.get(tenantId).get(resource).removeIf(usageRecord -> usageRecord.timestamp() < nowMs - getResourceBasedExpiry(resource));
        int spikedRecordsPostExpiry = spikedResourceUsages.get(tenantId).get(resource).size();
        markConsistentlyExpiredTenants(tenantId, resource, spikedRecordsPostExpiry, spikedRecords);
    }

    private void markConsistentlyExpiredTenants(String tenantId, TenantResource resource, int spikedRecordsPostExpiry, int spikedRecords) {
        // Counts an expiry only when records actually lapsed and the queue, including the new
        // record, had not exceeded the threshold. That is, a window that was still building up
        // lost spikes. The count never decreases here, so once it reaches the threshold, each
        // later lapse records the metric again.
        if (spikedRecordsPostExpiry < spikedRecords && spikedRecords <= getCounterThreshold(resource)) {
            tenantsSkippedByExpiry.putIfAbsent(tenantId, 0);
            tenantsSkippedByExpiry.put(tenantId, tenantsSkippedByExpiry.get(tenantId) + 1);
            if (tenantsSkippedByExpiry.get(tenantId) >= tenantsExpiryCounterThreshold) {
                tenantStripingMetrics.recordTenantsSkippedByExpiry(tenantId);
            }
        }
    }

    /**
     * Dispatches to based computation strategy for supplied resource
     * Mainly present to generate TenantResourceUsage consistent with TenantResource and to support other strategies when adding new resources
     * Only has implementation for {@link ValueComputingStrategy#AVG}
     * @param tenantId tenantId
     * @param resource tenantResource
     * @return computed TenantResourceUsage
     */
    private TenantResourceUsage calculateAggregateResourceUsage(String tenantId, TenantResource resource) {
        switch (getResourceComputationStrategy(resource)) {
            case AVG:
                return calculateAverageResourceUsage(tenantId, resource);
        default:
            throw new IllegalStateException("Unexpected value: " + getResourceComputationStrategy(resource));
        }
    }

    /**
     * Returns computing strategy for a {@link TenantResource}.
     * Presently everything defaults to {@link ValueComputingStrategy#AVG}
     * @param resource TenantResource for which specific value computing strategy has to be determined
     * @return ValueComputingStrategy for the provided TenantResource
     */
    private ValueComputingStrategy getResourceComputationStrategy(TenantResource resource) {
        return ValueComputingStrategy.AVG;
    }

    private long getResourceBasedExpiry(TenantResource resource) {
        // Presently the same configured expiry applies to every resource
        return tenantResourceUsageExpiryMs;
    }

    TenantResourceUsage calculateAverageResourceUsage(String tenantId, TenantResource resource) {
        // Arithmetic mean over the retained records. Example: 11, 12 and 13 give 12.
        double sum = spikedResourceUsages.get(tenantId).get(resource).stream().mapToDouble(UsageRecord::usage).sum();
        double avg = sum / spikedResourceUsages.get(tenantId).get(resource).size();
        return new TenantResourceUsage(tenantId, resource, avg);
    }

    /**
     * Only spike history is cleared. Skipped-by-expiry counts and thresholds remain.
     */
    public void close() {
        spikedResourceUsages.clear();
    }

}
