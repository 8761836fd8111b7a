package com.linkedin.kafka.cruisecontrol.detector.tenantstriping;

import com.linkedin.kafka.cruisecontrol.config.ConfigSupplier;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.detector.ResourceUtilizationDetector;
import com.linkedin.kafka.cruisecontrol.detector.utils.CellUtils;
import com.linkedin.kafka.cruisecontrol.detector.utils.TenantResourceUsageComparator;
import com.linkedin.kafka.cruisecontrol.detector.utils.TenantUtils;
import com.linkedin.kafka.cruisecontrol.model.CellResourceUsage;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ResourceDetectorSharedState;
import com.linkedin.kafka.cruisecontrol.model.Tenant;
import com.linkedin.kafka.cruisecontrol.model.TenantResource;
import com.linkedin.kafka.cruisecontrol.model.TenantResourceUsage;
import com.linkedin.kafka.cruisecontrol.model.TenantResourceUsageMappings;
import com.linkedin.kafka.cruisecontrol.model.TenantStripingInfo;
import com.linkedin.kafka.cruisecontrol.model.TenantStripingSharedState;
import com.linkedin.kafka.cruisecontrol.model.view.CellTenantView;
import com.linkedin.kafka.cruisecontrol.model.view.ClusterModelCellView;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import io.confluent.databalancer.metrics.TenantStripingMetrics;
import io.confluent.kafka.clients.AssignTenantsToCellResult;
import io.confluent.kafka.clients.CloudAdmin;
import io.confluent.shaded.com.google.common.collect.ImmutableList;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.CellState;
import java.util.concurrent.TimeoutException;
import org.apache.kafka.common.message.AssignTenantsToCellRequestData;
import org.apache.kafka.common.message.AssignTenantsToCellResponseData;
import org.apache.kafka.common.utils.Time;

/**
 * TenantAutoScaler is a resource utilization detector that automatically
 * detects consistent hot Tenants and scales them up.
 * <p>
 * To achieve this. It applies heuristics and selects the candidate tenants by,
 * 1. Has a spiky tenant in this or the past loops
 * 2. Has a very high resource utilization avg
 * a. Always higher than the average tenant utilization OR
 * b. Higher from pre-configured thresholds.
 * 3. The tenant utilization when striped across n adjacent cells is not tipping the cells
 * 4. The tenants that are not consistently spiked between time T and T+k
 * <p>
 * With the above set of tenants we further filter the ones that are striped already, based on their spiked usage
 * Post that we pick these tenants based on the most consistently and repeatedly spiked resource
 * (having tenants of higher stripe factor first)
 */
public class TenantAutoScaler implements ResourceUtilizationDetector {
    private static final Logger LOG = LoggerFactory.getLogger(TenantAutoScaler.class);
    private final CloudAdmin cloudAdmin;

    // A helper that identifies the consistently spiked tenants in the past few rounds (no action)
    private final TenantOverloadDetector tenantOverloadDetector;

    // Select the list of cells based on cell selection policy
    private final CellSelector cellSelector;
    private final TenantStripingSharedState tenantStripingSharedState;
    // Calculates the desired stripe factor of the tenants that are consistently spiked
    private final DesiredStripeFactorCalculator desiredStripeFactorCalculator;
    private final TenantSortingHelper tenantSortingHelper = new TenantSortingHelper();
    private final ConfigSupplier configSupplier;

    private final long maxReplicasPerBroker;
    private final TenantStripingMetrics tenantStripingMetrics;
    private final Time time;
    private ModelGeneration lastCheckedGeneration;

    public TenantAutoScaler(CloudAdmin cloudAdmin, ConfigSupplier configSupplier, Time time) {
        this.cloudAdmin = cloudAdmin;
        this.configSupplier = configSupplier;

        KafkaCruiseControlConfig kccConfig = configSupplier.getConfig();
        // Initialize the tenant striping metrics first, the components below depend on it
        this.tenantStripingMetrics = new TenantStripingMetrics();
        // Initialize and start the DesiredStripeFactorCalculator
        this.desiredStripeFactorCalculator = new DesiredStripeFactorCalculator(kccConfig);
        this.maxReplicasPerBroker = kccConfig.getLong("max.replicas");
        // Filter the consistently spiked tenants for further processing
        this.tenantOverloadDetector = new TenantOverloadDetector(kccConfig, time, desiredStripeFactorCalculator, tenantStripingMetrics);
        // Select the cells based on the stripe factor and striping rate limit
        this.cellSelector = new CellSelector(kccConfig, tenantStripingMetrics);
        this.tenantStripingSharedState = new TenantStripingSharedState();
        this.time = time;
        this.lastCheckedGeneration = null;

        this.tenantStripingMetrics.newGauge("dry-run-mode",  this::isDryRunMode);

    }

    TenantAutoScaler(CloudAdmin cloudAdmin,
                     ConfigSupplier configSupplier,
                     TenantOverloadDetector tenantOverloadDetector,
                     DesiredStripeFactorCalculator desiredStripeFactorCalculator,
                     CellSelector cellSelector,
                     long maxReplicasPerBroker,
                     TenantStripingMetrics tenantStripingMetrics,
                     Time time) {
        this.cloudAdmin = cloudAdmin;
        this.configSupplier = configSupplier;
        this.tenantOverloadDetector = tenantOverloadDetector;
        this.desiredStripeFactorCalculator = desiredStripeFactorCalculator;
        this.cellSelector = cellSelector;
        this.tenantStripingSharedState = new TenantStripingSharedState();
        this.maxReplicasPerBroker = maxReplicasPerBroker;
        this.tenantStripingMetrics = tenantStripingMetrics;
        this.time = time;
        this.lastCheckedGeneration = null;
    }

    @Override
    public void detectResourceUtilization(ClusterModel clusterModel, ResourceDetectorSharedState detectorSharedState) {
        // Runs at most once per load generation. The generation is recorded before the checks
        // below, so a round that returns early for pending executions or a missing cell view is
        // not retried until the load generation changes.
        if (lastCheckedGeneration != null && lastCheckedGeneration.loadGeneration() == clusterModel.generation().loadGeneration()) {
            LOG.info("Skipping Tenant Auto Scaler as the metric's generation have not changed.");
            return;
        }
        lastCheckedGeneration = clusterModel.generation();

        // Tenants stay pending from a successful metadata update until
        // updateTenantReassignmentState removes them, so no new striping starts while earlier ones
        // are still executing.
        if (!this.tenantStripingSharedState.pendingTenantsExecutions().isEmpty()) {
            LOG.info("There are tenants whose executions are not completed yet: {}, hence skipping tenant auto striping.", tenantStripingSharedState.pendingTenantsExecutions().toString());
            return;
        }

        // Assign the detectorSharedState for each run
        tenantStripingSharedState.resourceDetectorSharedState(detectorSharedState);
        Optional<ClusterModelCellView> cellViewOpt = CellUtils.clusterModelCellView(clusterModel, LOG.getName());
        if (cellViewOpt.isEmpty()) {
            LOG.warn("TenantAutoScaler skipping detection: No cluster model cellview available");
            return;
        }
        // Populate all the local data sets required for this striping
        ClusterModelCellView cellView = cellViewOpt.get();
        // Only READY cells are offered to the cell selector as stripe targets.
        List<CellTenantView> readyCells =
                cellView.cells()
                        .stream()
                        .filter(cellTenantView -> cellTenantView.state().equals(CellState.READY))
                        .collect(Collectors.toList());

        cellSelector.updateReadyCells(readyCells);
        // Cell load stats are taken from the model once, then adjusted in memory after each
        // placement, so later tenants in this round see the load of earlier placements.
        Map<Integer, CellResourceUsage> cellResourceLoadStats = cellView.cellResourceLoadStats(maxReplicasPerBroker);
        cellSelector.updateCellResourceLoadStats(cellResourceLoadStats);
        // Populate existing tenant stripes and usages
        Map<String, TenantStripingInfo> tenantStripingInfoMap = populateTenantStripesAndUsages(cellView);
        // .. Build the set of tenants that must be excluded
        // Tenants that are in the quarantined state(modeled as tenants placed on quarantined cells)
        Set<String> excludedTenants = cellView.cells()
                .stream()
                .filter(cellTenantView -> cellTenantView.state().equals(CellState.QUARANTINED))
                .flatMap(cellTenantView -> cellTenantView.tenants().stream())
                .map(Tenant::tenantId)
                .collect(Collectors.toSet());
        // .. Tenants explicitly excluded via config
        excludedTenants.addAll(TenantUtils.excludedTenants(configSupplier));
        // Filter the consistently spiked tenants for further processing and add it to the candidate queue
        Map<String, TenantResourceUsageMappings> candidateTenantsToStripeUp = tenantOverloadDetector.getTenantsToStripeUp(cellView, tenantStripingInfoMap, excludedTenants);

        // Sort the candidate tenants with highest stripe factor and number of occurrences in the past 'n' runs first
        Set<String> sortedCandidateTenantIds = tenantSortingHelper.getSortedTenants(tenantStripingInfoMap, candidateTenantsToStripeUp);
        boolean isDryRunMode = isDryRunMode();
        // Initializations for metrics and summary logging
        int stripesPlacedForCurrentRound = 0;
        int totalEvaluatedTenants = 0;
        int totalStripedTenants = 0;
        StringBuilder tenantStripeSummary = new StringBuilder();
        LOG.info("TenantAutoScaler initiated striping process for {} tenants: {} (dry-run: {})",
                sortedCandidateTenantIds.size(),
                String.join(", ", sortedCandidateTenantIds),
                isDryRunMode);
        // The set keeps sort order, so the skip count below names exactly the tenants not yet
        // evaluated.
        for (String tenantId : sortedCandidateTenantIds) {
            // Checked before each tenant, so the rate limit stops the round between tenants and
            // never in the middle of one.
            if (cellSelector.isRateLimitReached()) {
                LOG.info("TenantAutoScaler rate-limit reached after processing {} tenants. Skipped tenants in this round: {}",
                        totalEvaluatedTenants,
                        sortedCandidateTenantIds.stream().skip(totalEvaluatedTenants).collect(Collectors.joining(", ")));

                break;
            }
            TenantStripingInfo tenantStripingInfo = tenantStripingInfoMap.get(tenantId);
            // Spiked usage must be merged before maybeSelectCells, which computes the desired
            // stripe factor from it.
            tenantStripingInfo.spikedResourceUsages().addResourceMappings(candidateTenantsToStripeUp.get(tenantId));
            List<Integer> selectedCells = maybeSelectCells(tenantStripingInfo, tenantStripeSummary);

            if (!selectedCells.isEmpty()) {
                ImmutableList<Integer> existingStripes = tenantStripingInfo.existingStripes();
                tenantStripeSummary.append("Tenant ").append(tenantId).append(" residing on cells: ").append(existingStripes).append(" striped to new cells :").append(selectedCells).append("\n");
                cellSelector.updateTenantStripes(tenantId, selectedCells);
                stripesPlacedForCurrentRound += selectedCells.size();
                // Adds the new stripes' share of this tenant's load to the selected cells, so
                // later tenants do not pick cells that are already full.
                Map<Integer, CellResourceUsage> updatedCellResourceLoadStats = cellSelector.getUpdatedCellResourceLoadStats(readyCells, selectedCells, tenantStripingInfo);
                cellSelector.updateCellResourceLoadStats(updatedCellResourceLoadStats);
                totalStripedTenants++;
            } else {
                LOG.info("TenantAutoScaler found no suitable cells available for striping tenant: {}", tenantId);
            }

            totalEvaluatedTenants++;
        }

        // If the limit is hit only after the last tenant, the skipped count is 0. The gauge is
        // reset to 0 in rounds without rate limiting.
        if (cellSelector.isRateLimitReached()) {
            int tenantsSkippedCount = sortedCandidateTenantIds.size() - totalEvaluatedTenants;
            tenantStripingMetrics.recordRateLimitedTenantsCount(tenantsSkippedCount);
        } else {
            tenantStripingMetrics.recordRateLimitedTenantsCount(0);
        }

        // Consolidate metadata updates to batch the API call
        executeMetadataUpdate(tenantStripingInfoMap, tenantStripeSummary);
        // Record the number of stripes that were placed in this run
        tenantStripingMetrics.recordStripesPlacedCount(stripesPlacedForCurrentRound);
        // Summary log which also contains the executed tenant metadata updates and any errors
        LOG.info("TenantAutoScaler execution summary: {}\nTotal Stripes placed for current round : {}, Total number of tenants striped : {}, Dry-run mode: {}",
                tenantStripeSummary, stripesPlacedForCurrentRound, totalStripedTenants, isDryRunMode);

        // Clears the per-round selections so they do not carry into the next round.
        cellSelector.clearCurrentRoundState();
    }

    /*
     * Consolidate tenant metadata updates to reduce API calls and improve efficiency
     * */
    void executeMetadataUpdate(Map<String, TenantStripingInfo> tenantStripingInfoMap, StringBuilder tenantStripeSummary) {

        // The config is read again here, so dry-run can differ from the value logged above. In
        // dry-run mode no request is sent and the shared state is left unchanged; selections are
        // only logged.
        if (!cellSelector.getTenantToCellAssignments().isEmpty() && !isDryRunMode()) {
            Map<String, List<Integer>> tenantToCellAssignments = cellSelector.getTenantToCellAssignments();
            Map<String, List<Integer>> existingTenantStripes = getExistingTenantStripes(tenantStripingInfoMap);
            try {
                Map<String, List<Integer>> successfulTenantAssignments = updateTenantMetadata(tenantToCellAssignments, existingTenantStripes, tenantStripeSummary);
                updateSharedState(successfulTenantAssignments, existingTenantStripes);
                LOG.info("TenantAutoScaler successfully updated tenant metadata for tenants: {}", String.join(", ", successfulTenantAssignments.keySet()));
            } catch (Exception e) {
                LOG.error("TenantAutoScaler failed to update tenant metadata for tenants: {}", String.join(", ", tenantToCellAssignments.keySet()), e);
            }
        }
    }

    /**
     * Only tenants whose assignment succeeded are passed here. Each becomes an ongoing tenant,
     * which blocks later rounds, and its new and existing cells are marked excluded.
     */
    void updateSharedState(Map<String, List<Integer>> tenantToCellAssignments, Map<String, List<Integer>> existingTenantStripes) {
        for (Map.Entry<String, List<Integer>> entry : tenantToCellAssignments.entrySet()) {
            String tenantId = entry.getKey();
            List<Integer> selectedCells = entry.getValue();
            List<Integer> existingStripes = existingTenantStripes.getOrDefault(tenantId, Collections.emptyList());
            tenantStripingSharedState.addOngoingTenants(tenantId);

            tenantStripingSharedState.addExcludedCells(selectedCells, existingStripes);
            LOG.debug("TenantAutoScaler added tenant {} to ongoing assignments with new cells {}", tenantId, selectedCells);
        }
    }

    private Map<String, TenantStripingInfo> populateTenantStripesAndUsages(ClusterModelCellView cellView) {
        Map<String, TenantStripingInfo> tenantStripingInfoMap = new HashMap<>();
        cellView.tenantsById().forEach(
                (tenantId, tenant) -> {
                    // A null cellIds list counts as zero stripes.
                    int stripeCount = Optional.ofNullable(tenant.cellIds()).orElse(Collections.emptyList()).size();
                    TenantStripingInfo tenantStripingInfo = new TenantStripingInfo(tenantId);
                    tenantStripingInfo.stripeCount(stripeCount);
                    tenantStripingInfoMap.put(tenantId, tenantStripingInfo);

                    // Records the tenant's current usage for every resource. Spiked usages are
                    // added later, and only for candidates.
                    for (TenantResource tenantResource : TenantResource.cachedValues()) {
                        tenantStripingInfo.latestResourceUsages().addResourceMapping(tenantResource, tenant.getResourceUsage(tenantResource.resource()));
                    }

                    // Build the tenant stripes
                    ImmutableList<Integer> existingStripesForTenant = ImmutableList.copyOf(Optional.ofNullable(tenant.cellIds()).orElse(Collections.emptyList()));
                    tenantStripingInfo.existingStripes(existingStripesForTenant);

                }
        );
        return tenantStripingInfoMap;
    }

    /**
     * Calculates the max desired stripe factor of the tenant from its spiked resource usages and, if the tenant
     * has fewer stripes than that, selects new cells for its stripes.
     */
    List<Integer> maybeSelectCells(TenantStripingInfo tenantStripingInfo, StringBuilder tenantStripeSummary) {
        // An empty result means no new stripes for this tenant.
        List<Integer> cells = new ArrayList<>();
        // Calculate the max desired stripe factor based on the spiked resource usage
        int maxDesiredStripeFactor = desiredStripeFactorCalculator.calculateMaxDesiredStripeFactor(tenantStripingInfo.spikedResourceUsages(), tenantStripeSummary);
        String tenantId = tenantStripingInfo.tenantId();
        tenantStripeSummary.append(" Tenant : ").append(tenantId).append(" Max Desired Stripe Factor : ").append(maxDesiredStripeFactor).append("\n");
        List<Integer> existingStripesForTenant = tenantStripingInfo.existingStripes();
        // The tenant already has at least the desired number of stripes, e.g. 4 stripes against a
        // desired factor of 3. It leaves the overload detector's candidates and gets no new cells.
        if (existingStripesForTenant.size() >= maxDesiredStripeFactor) {
            // Remove the tenant from the candidate set
            tenantOverloadDetector.removeFromCandidates(tenantId);
        } else {
            cells = cellSelector.selectCells(maxDesiredStripeFactor, tenantStripingInfo);
        }
        return cells;
    }

    @Override
    public void close() {
        tenantStripingSharedState.clearSharedState();
        tenantOverloadDetector.close();
        cellSelector.close();
    }

    @Override
    public void updateTenantReassignmentState(Set<String> tenants) {
        tenantStripingSharedState.removeOngoingTenantAssignments(tenants);
    }

    /**
     * Orders candidates for striping. Each tenant contributes one entry per spiked resource, and
     * all entries are sorted together. The LinkedHashSet keeps only a tenant's first,
     * highest-ranked entry. For example, if A ranks 1st by one resource and 5th by another, A is
     * placed 1st.
     */
    class TenantSortingHelper {
        private Set<String> getSortedTenants(Map<String, TenantStripingInfo> stripeFactorMap,
                                             Map<String, TenantResourceUsageMappings> consistentlySpikedTenants) {
            TenantResourceUsageComparator tenantResourceUsageComparator = new TenantResourceUsageComparator(stripeFactorMap, desiredStripeFactorCalculator);
            return consistentlySpikedTenants.entrySet()
                    .stream()
                    .map(TenantSortingHelper::getTenantResourceEntries)
                    .flatMap(Collection::stream)
                    .sorted(tenantResourceUsageComparator)
                    .map(TenantResourceUsage::tenantId)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        private static List<TenantResourceUsage> getTenantResourceEntries(Map.Entry<String, TenantResourceUsageMappings> resourceUsages) {
            return resourceUsages.getValue()

                    .resourceEntries()
                    .stream()
                    .map(resourceEntry -> new TenantResourceUsage(resourceUsages.getKey(), resourceEntry.getKey(), resourceEntry.getValue()))
                    .collect(Collectors.toList());
        }
    }

    public TenantStripingSharedState tenantStripingSharedState() {
        return tenantStripingSharedState;
    }

    /**
     * Read from config on every call, so the dry-run flag and its gauge follow config changes
     * without rebuilding this detector.
     */
    private boolean isDryRunMode() {
        return configSupplier.getConfig().getBoolean("tenant.striping.enable.dry.run.mode");
    }

    /**
     * Update tenant metadata for the specified mapping of tenantId and the selected cells with other existing stripes.
     *
     * @param tenantToCellAssignments Map of tenant ID to selected cells
     * @param existingTenantStripes   Map of tenant ID to its existing tenant stripes.
     * @throws Exception if an error occurs during the metadata update or request timeout
     */
    Map<String, List<Integer>> updateTenantMetadata(Map<String, List<Integer>> tenantToCellAssignments,
                                                    Map<String, List<Integer>> existingTenantStripes, StringBuilder tenantStripingSummary) throws Exception {
        LOG.info("TenantAutoScaler updating tenant cell mapping for tenants {} with updated stripes", tenantToCellAssignments.keySet());
        // Each request carries the tenant's full cell list: existing stripes plus new cells.
        List<AssignTenantsToCellRequestData.TenantToCellAssignment> assignments = createTenantAssignments(tenantToCellAssignments, existingTenantStripes);
        Set<String> failedAssignments = new HashSet<>();
        Map<String, List<Integer>> successfulTenantAssignments = new HashMap<>();
        try {
            AssignTenantsToCellResult result = cloudAdmin.assignTenantsToCells(assignments);

            // Blocks this detector for up to default.api.timeout.ms while waiting for the batch
            // result.
            int apiTimeout = configSupplier.getConfig().getInt("default.api.timeout.ms");
            List<AssignTenantsToCellResponseData.TenantAssignmentErrors> tenantAssignmentErrors = result.value().get(apiTimeout, TimeUnit.MILLISECONDS);
            if (!tenantAssignmentErrors.isEmpty()) {
                populateTenantAssignmentErrors(tenantStripingSummary, tenantAssignmentErrors);
                // Only tenants listed in the error response count as failed. Every other tenant in
                // the request is returned as successful.
                failedAssignments = tenantAssignmentErrors.stream()
                        .map(AssignTenantsToCellResponseData.TenantAssignmentErrors::tenantId)
                        .collect(Collectors.toSet());
                // The failure metric is recorded per tenant. Line 390 clears it once that tenant
                // later succeeds.
                failedAssignments.forEach(tenantStripingMetrics::recordTenantMetadataUpdateFailure);
            } else {
                tenantStripingSummary.append("All tenant assignments completed successfully.").append(System.lineSeparator());
            }
        } catch (TimeoutException te) {
            String message = "Timed out waiting for tenant assignments to complete";
            LOG.error(message, te);
            tenantStripingSummary.append(message).append(System.lineSeparator());
            // On a timeout the whole batch counts as failed, because the outcome of each tenant is
            // unknown. The exception is rethrown, so no shared state is updated.
            tenantToCellAssignments.keySet().forEach(tenantStripingMetrics::recordTenantMetadataUpdateFailure);
            throw te;
        } catch (Exception e) {
            String message = "Error assigning tenants to cells";
            LOG.error(message, e);
            tenantStripingSummary.append(message).append(": ").append(e.getMessage()).append(System.lineSeparator());
            // Any other error also marks every tenant in the batch as failed before rethrowing.
            tenantToCellAssignments.keySet().forEach(tenantStripingMetrics::recordTenantMetadataUpdateFailure);
            throw e;
        }
        LOG.info("TenantAutoScaler successfully completed tenant to cell mapping update for tenants {}", tenantToCellAssignments.keySet());
        // we want to return all the successful tenant assignments
        for (String tenantId: tenantToCellAssignments.keySet()) {
            if (!failedAssignments.contains(tenantId)) {
                successfulTenantAssignments.put(tenantId, tenantToCellAssignments.get(tenantId));
                tenantStripingMetrics.clearTenantMetadataUpdateFailure(tenantId);
            }
        }

        return successfulTenantAssignments;
    }
    private List<AssignTenantsToCellRequestData.TenantToCellAssignment> createTenantAssignments(
            Map<String, List<Integer>> tenantToCellAssignments, Map<String, List<Integer>> existingTenantStripes) {
        List<AssignTenantsToCellRequestData.TenantToCellAssignment> assignments = new ArrayList<>();

        for (Map.Entry<String, List<Integer>> tenantStripe : tenantToCellAssignments.entrySet()) {
            String tenantId = tenantStripe.getKey();
            List<Integer> existingCellIds = existingTenantStripes.getOrDefault(tenantId, Collections.emptyList());
            List<Integer> selectedCellIds = tenantStripe.getValue();
            // Copied into a new list so the tenant's existing stripes are not changed. Sorted
            // ascending, e.g. existing [3, 1] plus new [7, 5] gives [1, 3, 5, 7].
            List<Integer> assignedCellIds = new ArrayList<>(existingCellIds);
            assignedCellIds.addAll(selectedCellIds);
            assignedCellIds.sort(Integer::compareTo);
            assignments.add(new AssignTenantsToCellRequestData.TenantToCellAssignment()
                    .setTenantId(tenantId)
                    .setCellIds(assignedCellIds));
        }

        return assignments;
    }

    private void populateTenantAssignmentErrors(StringBuilder tenantStripingSummary, List<AssignTenantsToCellResponseData.TenantAssignmentErrors> tenantAssignmentErrors) {
        tenantStripingSummary.append("Tenant Assignment Errors:").append(System.lineSeparator());
        tenantAssignmentErrors.forEach(tenantAssignmentError -> {
            tenantStripingSummary.append(tenantAssignmentError.toString()).append(System.lineSeparator());
        });
    }

    private Map<String, List<Integer>> getExistingTenantStripes(Map<String, TenantStripingInfo> tenantStripingInfoMap) {

        // Keys come from a map, so toMap cannot see duplicate keys here.
        return tenantStripingInfoMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().existingStripes()
                ));
    }
}
