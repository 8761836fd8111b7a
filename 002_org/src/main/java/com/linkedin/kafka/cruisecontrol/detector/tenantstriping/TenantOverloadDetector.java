package com.linkedin.kafka.cruisecontrol.detector.tenantstriping;

import com.linkedin.kafka.cruisecontrol.analyzer.AnalyzerUtils;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.TenantResource;
import com.linkedin.kafka.cruisecontrol.model.TenantResourceUsage;
import com.linkedin.kafka.cruisecontrol.model.TenantResourceUsageMappings;
import com.linkedin.kafka.cruisecontrol.model.TenantStripingInfo;
import com.linkedin.kafka.cruisecontrol.model.view.ClusterModelCellView;

import io.confluent.databalancer.metrics.TenantStripingMetrics;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.utils.Time;

/**
 * Detects Overloaded Tenant across multiple resources and segregates them for subsequent striping.
 * Tenant is defined as being overloaded when any resource usage exceeds it's stripeCount * desiredStripeUsage.
 * Allowance is given for temporary spikes in tenant usage by implementing a sliding window based waiting algorithm where
 * usage of a tenant per resource is averaged and tracked for subsequent spikes in a given time. "Subsequent"
 * is defined by breaching the overload threshold of a tenant for a config driven number of checks. See
 * {@link TenantUsageTracker}.
 */
public class TenantOverloadDetector {
    private static final Logger LOG = LoggerFactory.getLogger(TenantOverloadDetector.class);

    private final TenantUsageTracker tenantUsageTracker;
    private final Map<String, TenantResourceUsageMappings> tenantsToStripeUp;
    private final Time time;
    private final DesiredStripeFactorCalculator desiredStripeFactorCalculator;
    private final TenantStripingMetrics tenantStripingMetrics;

    /**
     * TenantOverloadDetector constructor for creating usage tracker and overloaded tenants object
     * @param kccConfig Config provided to TenantOverloadDetector
     * @param time Time object for computing time differences
     * @param desiredStripeFactorCalculator DesiredStripeFactorCalculator object given to TenantOverloadDetector
     * @param tenantStripingMetrics Metrics object for providing Jmx metrics for tenants overLoadDetection
     */
    public TenantOverloadDetector(KafkaCruiseControlConfig kccConfig,
                                  Time time,
                                  DesiredStripeFactorCalculator desiredStripeFactorCalculator,
                                  TenantStripingMetrics tenantStripingMetrics) {
        this.time = time;
        this.tenantUsageTracker = new TenantUsageTracker(kccConfig, time, tenantStripingMetrics);
        this.tenantsToStripeUp = new HashMap<>();
        this.desiredStripeFactorCalculator = desiredStripeFactorCalculator;
        this.tenantStripingMetrics = tenantStripingMetrics;
    }

    /**
     * Iterates over tenant usage and determines if tenant can be added to candidate set of overloaded tenants.
     * Candidate tenants are subsequently provided for striping.
     * @param cellView ClusterModelCellView of active kafka cells
     * @param stripingInfoMap Map of tenantId to striping info; its stripe count scales the desired stripe usage
     * @param excludedTenantIds Set of tenantIds to ignore from Candidate space
     * @return Map of tenants to their overloaded resource and respective aggregate usage
     */
    public Map<String, TenantResourceUsageMappings> getTenantsToStripeUp(ClusterModelCellView cellView,
                                                                         Map<String, TenantStripingInfo> stripingInfoMap,
                                                                         Set<String> excludedTenantIds) {
        // Excluded tenants leave the candidate map first, together with their pending,
        // metadata-failure, insufficient-cells and spike-time metrics. A tenant added on an
        // earlier call therefore drops out of the result once it is excluded.
        excludedTenantIds.forEach(this::removeFromCandidates);
        cellView.tenantsById().values().forEach(tenant -> {
            if (excludedTenantIds.contains(tenant.tenantId())) {
                LOG.debug("Skipping tenant {} as it is excluded from striping", tenant.tenantId());
                return;
            }
            for (TenantResource tenantResource: TenantResource.cachedValues()) {
                Double resourceUsage = tenant.getResourceUsage(tenantResource.resource());
                // stripingInfoMap must hold an entry for every non-excluded tenant in the cell
                // view. Usage is recorded only when it is above the threshold, so a reading below
                // it does not reset the window. Earlier spikes fall away only through expiry in
                // the tracker.
                if (isResourceUsageAboveThreshold(resourceUsage, stripingInfoMap.get(tenant.tenantId()).stripeCount(),
                        tenantResource)) {
                    tenantUsageTracker.record(tenant.tenantId(), tenantResource, time.milliseconds(), resourceUsage);
                    // The Optional returned by record is not used. This call re-checks that the
                    // window is full, and the average is then recomputed from that window.
                    if (tenantUsageTracker.hasTenantSpikedConsistently(tenant.tenantId(), tenantResource)) {

                        maybeAddUsage(tenantUsageTracker.calculateAverageResourceUsage(tenant.tenantId(), tenantResource),
                                tenantUsageTracker.getTenantSpikeDetectionTimeSec(tenant.tenantId(), tenantResource));
                    }
                }
            }
        });
        // The same map is returned on every call. It keeps its entries across calls until the
        // tenant is excluded or close is called.
        return tenantsToStripeUp;
    }

    boolean isResourceUsageAboveThreshold(Double resourceUsage, Integer stripeCount, TenantResource tenantResource) {
        Double desiredStripeUsage = desiredStripeFactorCalculator.desiredStripeUsage(tenantResource);
        // Usage must exceed stripeCount times the per-stripe target. Example: 2 stripes with a
        // desired stripe usage of 5.0 give a limit of 10.0, so 11.0 counts as above it.
        return AnalyzerUtils.isSmaller(stripeCount * desiredStripeUsage, resourceUsage);
    }

    /**
     * Keeps the highest average seen per resource, so a lower new average leaves the stored value
     * unchanged. Spike-time and pending metrics are recorded only when the tenant first enters the
     * map, not for resources added later.
     */
    void maybeAddUsage(TenantResourceUsage usage, long spikeDetectionTimeSec) {
        TenantResourceUsageMappings resourceUsageMap = tenantsToStripeUp.get(usage.tenantId());
        if (resourceUsageMap == null) {
            addUsage(usage, spikeDetectionTimeSec);
        } else if (resourceUsageMap.containsResource(usage.tenantResource())) {
            Double existingAvg = resourceUsageMap.resourceValue(usage.tenantResource());
            if (AnalyzerUtils.isSmaller(existingAvg, usage.value())) {
                resourceUsageMap.addResourceMapping(usage.tenantResource(), usage.value());
            }
        } else {
            resourceUsageMap.addResourceMapping(usage.tenantResource(), usage.value());
        }
    }

    private void addUsage(TenantResourceUsage usage, long spikeDetectionTimeSec) {
        TenantResourceUsageMappings resourceMap = new TenantResourceUsageMappings();
        resourceMap.addResourceMapping(usage.tenantResource(), usage.value());
        tenantsToStripeUp.put(usage.tenantId(), resourceMap);
        tenantStripingMetrics.recordTenantLoadSpikeDetectionTime(usage.tenantId(), spikeDetectionTimeSec);
        tenantStripingMetrics.recordTenantPending(usage.tenantId());
    }

    /**
     * Only the candidate entry and its metrics are cleared. The tenant's recorded spikes in the
     * tracker stay and keep counting toward the window.
     */
    void removeFromCandidates(String tenantId) {
        tenantsToStripeUp.remove(tenantId);
        tenantStripingMetrics.clearTenantPending(tenantId);
        tenantStripingMetrics.clearTenantMetadataUpdateFailure(tenantId);
        tenantStripingMetrics.clearInsufficientCellsAvailableMetric(tenantId);
        tenantStripingMetrics.clearTenantLoadSpikeDetectionTime(tenantId);
    }

    /**
     * Clears the candidates and the tracker history. Per-tenant metrics are left as they are.
     */
    void close() {
        tenantsToStripeUp.clear();
        tenantUsageTracker.close();
    }
}
