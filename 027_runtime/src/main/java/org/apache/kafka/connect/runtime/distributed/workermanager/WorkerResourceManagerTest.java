/*
 * Unit tests for WorkerResourceManager that build a real manager around Mockito mocks for the
 * coordinator, scheduler, logger, config and metrics store. Each test stubs the metrics store's
 * per-worker CPU, memory and task-load maps, calls one manager method, and checks either the
 * returned loads or the side effects. The calls covered are load calculation, snapshot, task
 * filtering, worker-id matching or imbalance detection. The side effects checked are scheduler
 * calls, a coordinator rejoin request, the manager's two consecutive-imbalance counter maps and
 * the proactive-rebalance metric. setUp runs before every test, so each test starts with a fresh
 * manager, fresh mocks and empty counters.
 */
package org.apache.kafka.connect.runtime.distributed.workermanager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.connect.runtime.ConnectMetrics;
import org.apache.kafka.connect.runtime.MockConnectMetrics;
import org.apache.kafka.connect.runtime.distributed.ConnectClusterMetrics;
import org.apache.kafka.connect.runtime.distributed.DistributedConfig;
import org.apache.kafka.connect.runtime.distributed.WorkerCoordinator;
import org.apache.kafka.connect.storage.MetricsStore;
import org.apache.kafka.connect.storage.MetricsStoreFactory;
import org.apache.kafka.connect.storage.amp.AmazonManagedPrometheusMetricsStore;
import org.apache.kafka.connect.util.ConnectorTaskId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.MockitoAnnotations;
import org.slf4j.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class WorkerResourceManagerTest {

    /**
     * Replaced in setUp by a mock of the concrete store class. Tests stub and verify through this
     * field, so it must be the same instance the static factory handed to the manager.
     */
    @Mock
    private MetricsStore metricsStore;

    @Mock
    private WorkerCoordinator coordinator;

    @Mock
    private ScheduledExecutorService scheduler;

    @Mock
    private Logger logger;

    @Mock
    private DistributedConfig config;

    @Mock
    private WorkerResourceManager resourceManager;

    /**
     * Heap total reported by the manager itself. Memory stubs are written as fractions of it, so
     * 0.9 * totalAvailableMemory means a worker at 90% of heap whatever the real figure is.
     */
    private long totalAvailableMemory = 0L;

    /**
     * Real metrics registry backed by MockTime, so testTriggerRebalance can read the rebalance
     * counter the manager registered in it.
     */
    private MockConnectMetrics metrics;
    private MockTime time;

    @BeforeEach
    public void setUp() {

        // Initialises the @Mock fields first. Everything stubbed below is stubbed on those
        // instances, except the store, which is swapped out a few lines later.
        MockitoAnnotations.openMocks(this);

        LogContext logContext = mock(LogContext.class);
        // Hands the mocked logger to the manager, so testStartMetricsStoreFails can verify the
        // error it logs.
        when(logContext.logger(WorkerResourceManager.class)).thenReturn(logger);

        // Config values the manager or the store factory may read during construction. Unstubbed
        // getString calls on the mock return null.
        when(config.getString("confluent.connect.amp.metrics.store.workspace.id")).thenReturn("my-workspace-id");
        when(config.getString("group.id")).thenReturn("pcc-devc4lld686.connect-cluster");
        when(config.getString((String) config.originals().get("group.id"))).thenReturn("pcc-devc4lld686.connect-cluster");
        // Created after openMocks, so this instance, not the annotated one, is what the factory
        // stub returns and what every test touches.
        metricsStore = mock(AmazonManagedPrometheusMetricsStore.class);

        // The static stub is active only inside this try-with-resources block. The manager
        // therefore has to be constructed here, and it keeps whatever store the factory returned
        // after the block closes.
        try (MockedStatic<MetricsStoreFactory> mockedFactory = mockStatic(MetricsStoreFactory.class)) {
            mockedFactory.when(() -> MetricsStoreFactory.createMetricsStore(config)).thenReturn(metricsStore);
            time = new MockTime();
            metrics = new MockConnectMetrics(time);
            // The scheduler is a mock, so nothing the manager schedules ever runs by itself. Tests
            // drive detection by calling startImbalanceDetection directly.
            resourceManager = new WorkerResourceManager(logContext, coordinator, config, scheduler, 9600000000L,time, metrics);
            totalAvailableMemory = resourceManager.getTotalAvailableHeapMemory();
        }
    }

    @Test
    public void testStart() throws Exception {
        // The scheduler is a mock, so start() completes without running the periodic job.
        resourceManager.start();
        // Pins the schedule to one fixed-delay job with zero initial delay and a five-minute
        // period.
        verify(scheduler, times(1)).scheduleWithFixedDelay(any(Runnable.class), eq(0L), eq(5L), eq(TimeUnit.MINUTES));
    }

    @Test
    public void testStartMetricsStoreFails() throws Exception {

        // A checked Exception from the store's start. It must reach the caller of the manager's
        // start().
        doThrow(new Exception("MetricsStore failed to start")).when(metricsStore).start();

        Exception thrownException = assertThrows(Exception.class, () -> resourceManager.start());

        // Assert that the thrown exception has the correct message and type
        assertTrue(thrownException.getMessage().contains("MetricsStore failed to start"));
        // The store starts before any scheduling, so a failed store leaves the detection job
        // unscheduled.
        verify(scheduler, never()).scheduleWithFixedDelay(any(Runnable.class), anyLong(), anyLong(), any(TimeUnit.class));
        // Matches on a substring of the message, so wording can be extended without breaking the
        // test, but not changed.
        verify(logger).error(contains("Failed to start the metrics store, resource manager won't start"), any(Exception.class));
    }

    @Test
    public void testStop() throws Exception {
        // stop() must both shut down the scheduler and stop the store, each exactly once.
        resourceManager.stop();
        verify(scheduler, times(1)).shutdown();
        verify(metricsStore, times(1)).stop();
    }

    @Test
    public void testStopImbalanceDetection() throws Exception {
        // Only the scheduler shutdown is checked here; nothing is asserted about the store.
        resourceManager.stopImbalanceDetection();
        verify(scheduler, times(1)).shutdown();
    }

    @Test
    public void testSetLatestTaskAssignment() {
        Map<String, List<ConnectorTaskId>> taskAssignment = new HashMap<>();
        // Single worker with one task. The getter must return a map equal to what was set.
        taskAssignment.put("worker1", Arrays.asList(new ConnectorTaskId("connector1", 0)));

        resourceManager.setLatestTaskAssignment(taskAssignment);
        assertEquals(taskAssignment, resourceManager.getLatestTaskAssignment());
    }

    @Test
    public void testFilterRedundantTasks() {
      Map<String, List<ConnectorTaskId>> latestTaskAssignment = new HashMap<>();

        ConnectorTaskId taskId = new ConnectorTaskId("connector", 1);
        ConnectorTaskId taskId2 = new ConnectorTaskId("connector", 2);

        // The assignment key carries a ":xyz" suffix while the load map below uses the bare
        // "worker1". The test expects the filter to pair them, so the bare id must match the
        // suffixed key.
        latestTaskAssignment.put("worker1:xyz",  Arrays.asList(taskId));
        resourceManager.setLatestTaskAssignment(latestTaskAssignment);
        Map<String, Map<ConnectorTaskId, Double>> workertaskLoad = new HashMap<>();
        Map<ConnectorTaskId, Double> taskLoadMap = new HashMap<>();
        taskLoadMap.put(taskId, 2.0);
        taskLoadMap.put(taskId2, 1.0);

        // taskId2 is reported on worker1 but is absent from the assignment, so the filter drops it
        // and keeps taskId with its load of 2.0 unchanged.
        workertaskLoad.put("worker1", taskLoadMap);
        // worker2 has no key in the assignment at all, so its whole entry is expected to
        // disappear.
        workertaskLoad.put("worker2", Map.of(new ConnectorTaskId("connector", 3), 1.0));

        Map<String, Map<ConnectorTaskId, Double>> filteredTaskLoad = resourceManager.filterRedundantTasks(workertaskLoad);
        assertNotNull(filteredTaskLoad);
        assertTrue(filteredTaskLoad.containsKey("worker1"));
        assertTrue(filteredTaskLoad.get("worker1").containsKey(taskId));
        assertEquals(2.0,filteredTaskLoad.get("worker1").get(taskId),0.0);

        // taskId2 should be filtered out (not present in latest task assignment)
        assertTrue(!filteredTaskLoad.get("worker1").containsKey(taskId2));

        // worker2 is not part of the latest assignment, even it doesn't show up in filteredTaskLoad
        assertTrue(!filteredTaskLoad.containsKey("worker2"));
    }

    @Test
    public void testWorkerWithNoPrefixWorkerId() {
        Map<String, List<ConnectorTaskId>> latestTaskAssignment = new HashMap<>();

        ConnectorTaskId taskId = new ConnectorTaskId("connector", 1);
        ConnectorTaskId taskId2 = new ConnectorTaskId("connector", 2);

        // The key contains "worker1" and "abc" but with a hyphen between them, so the lookup below
        // for "worker1abc" is not a prefix of it and returns null.
        latestTaskAssignment.put("worker1-abc",  Arrays.asList(taskId));
        resourceManager.setLatestTaskAssignment(latestTaskAssignment);

        // null, not an exception, is the contract when no assignment key matches.
        String matchingKey = resourceManager.findWorkerWithWorkerIdPrefix("worker1abc");
        assertNull(matchingKey);
    }

    @Test
    public void testWorkerWithPrefixMatchButDiscarded() {
        Map<String, List<ConnectorTaskId>> latestTaskAssignment = new HashMap<>();

        ConnectorTaskId taskId = new ConnectorTaskId("connector", 1);
        ConnectorTaskId taskId2 = new ConnectorTaskId("connector", 2);

        latestTaskAssignment.put("connect-10.100.1.70",  Arrays.asList(taskId));
        resourceManager.setLatestTaskAssignment(latestTaskAssignment);

        String matchingKey = resourceManager.findWorkerWithWorkerIdPrefix("connect-10.100.1.7");
        assertNull(matchingKey);
    }

    @Test
    public void testWorkerLoadCalculationwithEqualLoad() {
        // Mock CPU and memory metrics for two workers
        Map<String, Double> cpuLoad = new HashMap<>();
        cpuLoad.put("worker1", 10.0); // CPU load in percentage
        cpuLoad.put("worker2", 10.0); // Equal CPU load for worker2
        when(metricsStore.getWorkersCPULoad()).thenReturn(cpuLoad);

        Map<String, Double> memoryLoad = new HashMap<>();
        // Equal CPU (10) and equal memory (50% of heap) on both workers.
        memoryLoad.put("worker1", 0.5 * totalAvailableMemory); // 50% memory load
        memoryLoad.put("worker2", 0.5 * totalAvailableMemory); // Equal memory load for worker2
        when(metricsStore.getWorkersMemoryLoad()).thenReturn(memoryLoad);

        // Calculate worker load with the resource manager
        List<ConnectClusterMetrics.WorkerResourceLoad> workerLoad = resourceManager.calculateWorkersLoad();

        // Exact equality with zero tolerance. The calculation must be deterministic for identical
        // inputs, whatever order the list comes back in.
        assertEquals(workerLoad.get(0).workerLoad(), workerLoad.get(1).workerLoad(), 0.0);
        // As load is equal across the board, calculated load should be same for both workers.
    }

    @Test
    public void testWorkerLoadCalculationWithDoubleLoad() {

        Map<String, Double> cpuLoad = new HashMap<>();
        cpuLoad.put("worker1", 20.0);
        cpuLoad.put("worker2", 60.0);

        when(metricsStore.getWorkersCPULoad()).thenReturn(cpuLoad);

        Map<String, Double> memoryLoad = new HashMap<>();
        // worker1 is at 20% CPU and 40% heap, worker2 at 60% CPU and 70% heap. The assertion below
        // requires worker2's combined load to be twice worker1's, within an absolute 0.01. The
        // assertion treats list index 0 as worker1.
        memoryLoad.put("worker1", 0.4 * totalAvailableMemory);
        memoryLoad.put("worker2", 0.7 * totalAvailableMemory);

        when(metricsStore.getWorkersMemoryLoad()).thenReturn(memoryLoad);

        // Calculate worker load with the resource manager
        List<ConnectClusterMetrics.WorkerResourceLoad> workerLoad = resourceManager.calculateWorkersLoad();

        // Calculated load of worker2 should be double that of worker1.
        assertEquals(workerLoad.get(0).workerLoad() * 2, workerLoad.get(1).workerLoad(), 0.01);
    }

    @Test
    public void testWorkerLoadCalculationWithSignificantImbalance() {

        Map<String, Double> cpuLoad = new HashMap<>();
        cpuLoad.put("worker1", 10.0); // CPU load in percentage
        cpuLoad.put("worker2", 90.0); // Significantly higher CPU load for worker2
        when(metricsStore.getWorkersCPULoad()).thenReturn(cpuLoad);

        Map<String, Double> memoryLoad = new HashMap<>();
        memoryLoad.put("worker1", 0.2 * totalAvailableMemory); // 20% memory load
        memoryLoad.put("worker2", 0.9 * totalAvailableMemory); // 90% memory load for worker2
        when(metricsStore.getWorkersMemoryLoad()).thenReturn(memoryLoad);

        // Calculate worker load with the resource manager
        List<ConnectClusterMetrics.WorkerResourceLoad> workerLoad = resourceManager.calculateWorkersLoad();

        assertTrue(workerLoad.get(1).workerLoad() > workerLoad.get(0).workerLoad());
        // With worker1 at 10% CPU and 20% heap and worker2 at 90% and 90%, the ratio of the
        // combined loads must come out at 8 within 0.2. Any change to how CPU and memory are
        // weighted must keep this.
        double expectedImbalanceRatio = 8.0;

        // calculated load should show a significant imbalance between workers
        assertEquals(workerLoad.get(1).workerLoad() / workerLoad.get(0).workerLoad(), expectedImbalanceRatio, 0.2);
    }

    @Test
    public void testWorkerLoadCalculationWithNonAvailableResource() {

        Map<String, Double> cpuLoad = new HashMap<>();
        cpuLoad.put("worker1", 20.0);
        when(metricsStore.getWorkersCPULoad()).thenReturn(cpuLoad);

        // Simulate full memory load for worker1
        Map<String, Double> memoryLoad = new HashMap<>();
        // Memory equal to the whole heap, which is 100% of that resource.
        memoryLoad.put("worker1", (double) totalAvailableMemory);
        when(metricsStore.getWorkersMemoryLoad()).thenReturn(memoryLoad);

        // If load of any one resource goes beyond 100%, cap the load at 100%
        List<ConnectClusterMetrics.WorkerResourceLoad> workerLoad = resourceManager.calculateWorkersLoad();
        // At 100% memory the load is 100 even though CPU is only 20. A single saturated resource
        // decides the result.
        assertEquals(workerLoad.get(0).workerLoad(), 100.0, 0.01);

        // If load of any one resource goes beyond 100%, cap the load at 100%

        cpuLoad.put("worker1", 100.0);
        // The same map was changed in place to 100% CPU and is stubbed again. With both resources
        // saturated the load still stays at 100, not above it.
        when(metricsStore.getWorkersCPULoad()).thenReturn(cpuLoad);
        List<ConnectClusterMetrics.WorkerResourceLoad> workerLoadUpdated = resourceManager.calculateWorkersLoad();
        assertEquals(workerLoadUpdated.get(0).workerLoad(), 100.0, 0.01);
    }

    @Test
    public void testSnapshotWithTaskLoad() {

        // Mock worker's memory load
        Map<String, Double> workersMemoryLoad = new HashMap<>();
        // Small absolute memory values that are equal for both workers. Together with the equal
        // CPU below, the two worker loads must match exactly.
        workersMemoryLoad.put("worker1", 5.0);
        workersMemoryLoad.put("worker2", 5.0);
        when(metricsStore.getWorkersMemoryLoad()).thenReturn(workersMemoryLoad);

        // Mock worker's CPU load
        Map<String, Double> workersCpuLoad = new HashMap<>();
        workersCpuLoad.put("worker1", 20.0);
        workersCpuLoad.put("worker2", 20.0);
        when(metricsStore.getWorkersCPULoad()).thenReturn(workersCpuLoad);

        // Mock tasks load for two workers
        Map<String, Map<ConnectorTaskId, Double>> tasksLoad = new HashMap<>();
        Map<ConnectorTaskId, Double> taskOnWorker1Loads = new HashMap<>();
        taskOnWorker1Loads.put(new ConnectorTaskId("connector", 1), 500.0); // Task 1 load on worker1
        Map<ConnectorTaskId, Double> taskOnWorker2Loads = new HashMap<>();
        taskOnWorker2Loads.put(new ConnectorTaskId("connector", 2), 700.0); // Task 2 load on worker2
        tasksLoad.put("worker1", taskOnWorker1Loads);
        tasksLoad.put("worker2", taskOnWorker2Loads);
        // One task per worker with distinct loads, so the order of the task list can be checked by
        // value.
        when(metricsStore.getTasksLoad()).thenReturn(tasksLoad);

        // Call snapshot() to get the ConnectClusterMetrics object
        ConnectClusterMetrics snapshot = resourceManager.snapshot();

        // Verify that the snapshot has non-null values
        assertNotNull(snapshot.workerLoads());
        assertNotNull(snapshot.taskLoads());

        // Verify worker loads
        assertEquals(2, snapshot.workerLoads().size()); // 2 worker nodes
        // Exact equality follows from identical CPU and memory inputs on both workers.
        assertEquals(snapshot.workerLoads().get(0).workerLoad(), snapshot.workerLoads().get(1).workerLoad(), 0.0);

        // Verify task loads
        assertEquals(2, snapshot.taskLoads().size()); // 2 tasks
        // The snapshot passes task loads through unchanged. Index 0 is expected to hold worker1's
        // task (500) and index 1 worker2's (700).
        assertEquals(500.0, snapshot.taskLoads().get(0).taskLoad(), 0.0); // Task 1 load on worker1
        assertEquals(700.0, snapshot.taskLoads().get(1).taskLoad(), 0.0); // Task 2 load on worker2

        // Each store query runs exactly once per snapshot, so the worker and task figures come
        // from one read of each map.
        verify(metricsStore, times(1)).getWorkersMemoryLoad();
        verify(metricsStore, times(1)).getWorkersCPULoad();
        verify(metricsStore, times(1)).getTasksLoad();
    }

    @Test
    public void testSnapshotWithNoTaskLoad() {

        // Mock worker's memory load
        Map<String, Double> workersMemoryLoad = new HashMap<>();
        workersMemoryLoad.put("worker1", 5.0);
        workersMemoryLoad.put("worker2", 3.0);
        when(metricsStore.getWorkersMemoryLoad()).thenReturn(workersMemoryLoad);

        // Mock worker's CPU load
        Map<String, Double> workersCpuLoad = new HashMap<>();
        workersCpuLoad.put("worker1", 10.0);
        workersCpuLoad.put("worker2", 20.0);
        when(metricsStore.getWorkersCPULoad()).thenReturn(workersCpuLoad);

        // Mock null tasks load
        when(metricsStore.getTasksLoad()).thenReturn(null);

        // Call snapshot() to get the ConnectClusterMetrics object
        ConnectClusterMetrics snapshot = resourceManager.snapshot();

        // Verify that taskLoads is empty since tasksLoad is null
        assertTrue(snapshot.taskLoads().isEmpty());

        // A null task map still leaves the worker queries at one call each, and the task query is
        // still made once.
        verify(metricsStore, times(1)).getWorkersMemoryLoad();
        verify(metricsStore, times(1)).getWorkersCPULoad();
        verify(metricsStore, times(1)).getTasksLoad();
    }

    @Test
    public void testHotTasksCountNoTasks() {
        // Mock tasks load as null
        when(metricsStore.getTasksLoad()).thenReturn(null);

        // A null task map from the store yields a count of 0 rather than an exception.
        int result = resourceManager.taskCountOnWorker("worker1");
        assertEquals(0, result);
    }

    @Test
    public void testTasksCount() {
        // Mock tasks load with some tasks on worker's
        Map<String, Map<ConnectorTaskId, Double>> taskLoad = new HashMap<>();
        Map<ConnectorTaskId, Double> workerTaskLoad = new HashMap<>();
        workerTaskLoad.put(new ConnectorTaskId("connector1", 0), 50.0);
        workerTaskLoad.put(new ConnectorTaskId("connector1", 1), 45.0);
        taskLoad.put("worker1", workerTaskLoad);
        when(metricsStore.getTasksLoad()).thenReturn(taskLoad);

        // The count is the number of task entries under the worker's key, here 2, and does not
        // depend on their load values.
        int result = resourceManager.taskCountOnWorker("worker1");
        assertEquals(2, result);
    }

    @Test
    public void testTriggerRebalance() {
        // Called directly, with no load data stubbed, so only the side effects of the trigger
        // itself are checked.
        resourceManager.triggerRebalance();

        // Assert that the imbalance trackers are reset
        assertTrue(resourceManager.numConsecutiveCpuLoadImbalances.isEmpty());
        assertTrue(resourceManager.numConsecutiveMemoryLoadImbalances.isEmpty());

        // Verify that coordinator.requestRejoin is called
        verify(coordinator, times(1)).requestRejoin("Trigger re-balance due to worker imbalance");

        WorkerResourceManager.ResourceManagerMetrics resourceManagerMetrics = resourceManager.resourceManagerMetrics();
        ConnectMetrics.MetricGroup group = resourceManagerMetrics.metricGroup();
        // The manager registers its counter under this name in the shared metrics registry. One
        // trigger must raise it to exactly 1.
        double rebalanceCount = MockConnectMetrics.currentMetricValueAsDouble(metrics, group, "total-proactive-rebalances");
        assertEquals(1.0,rebalanceCount, 0.0001);
    }

    @Test
    public void testStartImbalanceDetection_ShouldTriggerRebalanceAndResetCounters() {

        String workerId = "worker-1";
        String workerId2 = "worker-2";

        // worker-1 at 85% CPU against worker-2 at 75%. Only worker-1 has a memory entry and task
        // loads.
        double cpuLoad = 85.0;
        Map<String, Double> workersCpuLoad = new HashMap<>();
        workersCpuLoad.put(workerId, cpuLoad);
        workersCpuLoad.put(workerId2, 75.0);

        Map<String, Double> workersMemoryLoad = new HashMap<>();
        // An absolute value far below the heap total, so memory is not the cause of the rebalance
        // here.
        workersMemoryLoad.put(workerId, 60.0);

        when(metricsStore.getWorkersCPULoad()).thenReturn(workersCpuLoad);
        when(metricsStore.getWorkersMemoryLoad()).thenReturn(workersMemoryLoad);

        // Mock task load
        Map<ConnectorTaskId, Double> workerTaskLoad = new HashMap<>();
        ConnectorTaskId taskId1 = new ConnectorTaskId("connector1", 0);
        ConnectorTaskId taskId2 = new ConnectorTaskId("connector1", 1);
        workerTaskLoad.put(taskId1, 50.0);
        workerTaskLoad.put(taskId2, 45.0);

        Map<String, Map<ConnectorTaskId, Double>> taskLoad = new HashMap<>();
        taskLoad.put(workerId, workerTaskLoad);
        when(metricsStore.getTasksLoad()).thenReturn(taskLoad);

        // Create mock latestTaskAssignment (mimicking task assignments)
        Map<String, List<ConnectorTaskId>> latestTaskAssignment = new HashMap<>();
        // Assignment key uses the ":xyz" suffix form that the filter test shows is matched to the
        // bare "worker-1".
        latestTaskAssignment.put(workerId + ":xyz", Arrays.asList(taskId1, taskId2));
        resourceManager.setLatestTaskAssignment(latestTaskAssignment);

        // Populate imbalance trackers (already reached the threshold)
        resourceManager.numConsecutiveCpuLoadImbalances.put(workerId, 6);
        // Seeds worker-1's CPU counter at 6, so one more detection pass acts on an imbalance
        // already seen repeatedly.
        assertTrue(resourceManager.numConsecutiveCpuLoadImbalances.size() == 1);

        // Runs one detection pass synchronously. Because the scheduler is mocked, this is the only
        // pass.
        resourceManager.startImbalanceDetection();

        // Rejoin is requested exactly once with this fixed reason string. Changing the text breaks
        // this test and testTriggerRebalance.
        verify(coordinator, times(1)).requestRejoin("Trigger re-balance due to worker imbalance");

        // Assert that the imbalance counters are reset
        assertTrue(resourceManager.numConsecutiveCpuLoadImbalances.isEmpty());
        // Both counter maps are cleared after a rebalance, not just the CPU map that triggered it.
        assertTrue(resourceManager.numConsecutiveMemoryLoadImbalances.isEmpty());
    }

    @Test
    public void testTriggerRebalanceDueToMemoryLoad() {
        /**
         * worker-1 has a high memory load (90% of total heap size).
         * Tasks on worker-1 contribute significantly to the memory usage.
         */

        String workerId = "worker-1";
        String workerId2 = "worker-2";

        double cpuLoad = 70.0;
        Map<String, Double> workersCpuLoad = new HashMap<>();
        workersCpuLoad.put(workerId, cpuLoad);
        workersCpuLoad.put(workerId2, 75.0);

        Map<String, Double> workersMemoryLoad = new HashMap<>();
        // worker-1 at 90% of heap. CPU on both workers (70 and 75) is close, so the rebalance
        // below must come from memory.
        workersMemoryLoad.put(workerId, 0.9 * totalAvailableMemory);

        when(metricsStore.getWorkersCPULoad()).thenReturn(workersCpuLoad);
        when(metricsStore.getWorkersMemoryLoad()).thenReturn(workersMemoryLoad);

        // Mock task load
        Map<ConnectorTaskId, Double> workerTaskLoad = new HashMap<>();
        ConnectorTaskId taskId1 = new ConnectorTaskId("connector1", 0);
        ConnectorTaskId taskId2 = new ConnectorTaskId("connector1", 1);
        workerTaskLoad.put(taskId1, 500.0);
        workerTaskLoad.put(taskId2, 450.0);

        Map<String, Map<ConnectorTaskId, Double>> taskLoad = new HashMap<>();
        taskLoad.put(workerId, workerTaskLoad);
        when(metricsStore.getTasksLoad()).thenReturn(taskLoad);

        // Create mock latestTaskAssignment (mimicking task assignments)
        Map<String, List<ConnectorTaskId>> latestTaskAssignment = new HashMap<>();
        latestTaskAssignment.put(workerId + ":xyz", Arrays.asList(taskId1, taskId2));
        resourceManager.setLatestTaskAssignment(latestTaskAssignment);

        // Populate imbalance trackers (already reached the threshold)
        resourceManager.numConsecutiveMemoryLoadImbalances.put(workerId, 6);
        // Only the memory counter is seeded here, at 6. The CPU map starts empty.
        assertTrue(resourceManager.numConsecutiveMemoryLoadImbalances.size() == 1);

        // Expected to rebalance through the memory path and to clear both counter maps.
        resourceManager.startImbalanceDetection();

        verify(coordinator, times(1)).requestRejoin("Trigger re-balance due to worker imbalance");

        // Assert that the imbalance counters are reset
        assertTrue(resourceManager.numConsecutiveCpuLoadImbalances.isEmpty());
        assertTrue(resourceManager.numConsecutiveMemoryLoadImbalances.isEmpty());
    }

    @Test
    public void testNoRebalanceDueToMemoryLoadWithASingleWorker() {
        /**
         * worker-1 has a high memory load (90% of total heap size).
         * Tasks on worker-1 contribute significantly to the memory usage.
         * since only worker is hosting all the tasks rebalancing won't help
         */

        String workerId = "worker-1";

        double cpuLoad = 70.0;
        Map<String, Double> workersCpuLoad = new HashMap<>();
        workersCpuLoad.put(workerId, cpuLoad);

        Map<String, Double> workersMemoryLoad = new HashMap<>();
        workersMemoryLoad.put(workerId, 0.9 * totalAvailableMemory);

        when(metricsStore.getWorkersCPULoad()).thenReturn(workersCpuLoad);
        when(metricsStore.getWorkersMemoryLoad()).thenReturn(workersMemoryLoad);

        // Mock task load
        Map<ConnectorTaskId, Double> workerTaskLoad = new HashMap<>();
        ConnectorTaskId taskId1 = new ConnectorTaskId("connector1", 0);
        ConnectorTaskId taskId2 = new ConnectorTaskId("connector1", 1);
        workerTaskLoad.put(taskId1, 500.0);
        workerTaskLoad.put(taskId2, 450.0);

        Map<String, Map<ConnectorTaskId, Double>> taskLoad = new HashMap<>();
        taskLoad.put(workerId, workerTaskLoad);
        when(metricsStore.getTasksLoad()).thenReturn(taskLoad);

        // Create mock latestTaskAssignment (mimicking task assignments)
        Map<String, List<ConnectorTaskId>> latestTaskAssignment = new HashMap<>();
        // Bare key with no suffix, and the CPU and memory maps hold only worker-1, so there is no
        // other worker to move tasks to.
        latestTaskAssignment.put(workerId, Arrays.asList(taskId1, taskId2));
        resourceManager.setLatestTaskAssignment(latestTaskAssignment);

        // Populate imbalance trackers (already reached the threshold)
        resourceManager.numConsecutiveMemoryLoadImbalances.put(workerId, 6);

        // The setup matches the memory-triggered test except that there is only one worker and the
        // assignment key has no suffix.
        resourceManager.startImbalanceDetection();

        // Checks with anyString, so a rejoin with any reason at all would fail the test.
        verify(coordinator, times(0)).requestRejoin(anyString());
    }

    @Test
    public void testNoRebalanceTriggered() {
        /**
         * worker-1 has a  memory load (70% of total heap size).
         * Tasks on worker-1 contribute  to the memory usage.
         * since memory load is acceptable rebalancing won't trigger
         */
        String workerId = "worker-1";

        double cpuLoad = 70.0;
        Map<String, Double> workersCpuLoad = new HashMap<>();
        workersCpuLoad.put(workerId, cpuLoad);

        Map<String, Double> workersMemoryLoad = new HashMap<>();
        // 70% of heap and 70% CPU. Even with both counters at 6, this load must not cause a
        // rebalance.
        workersMemoryLoad.put(workerId, 0.7 * totalAvailableMemory);

        when(metricsStore.getWorkersCPULoad()).thenReturn(workersCpuLoad);
        when(metricsStore.getWorkersMemoryLoad()).thenReturn(workersMemoryLoad);

        // Mock task load
        Map<ConnectorTaskId, Double> workerTaskLoad = new HashMap<>();
        ConnectorTaskId taskId1 = new ConnectorTaskId("connector1", 0);
        ConnectorTaskId taskId2 = new ConnectorTaskId("connector1", 1);
        workerTaskLoad.put(taskId1, 500.0);
        workerTaskLoad.put(taskId2, 450.0);

        Map<String, Map<ConnectorTaskId, Double>> taskLoad = new HashMap<>();
        taskLoad.put(workerId, workerTaskLoad);
        when(metricsStore.getTasksLoad()).thenReturn(taskLoad);

        // Create mock latestTaskAssignment (mimicking task assignments)
        Map<String, List<ConnectorTaskId>> latestTaskAssignment = new HashMap<>();
        latestTaskAssignment.put(workerId, Arrays.asList(taskId1, taskId2));
        resourceManager.setLatestTaskAssignment(latestTaskAssignment);

        // Populate imbalance trackers (already reached the threshold)
        resourceManager.numConsecutiveMemoryLoadImbalances.put(workerId, 6);
        // Both counters are seeded, so the test can check they survive a pass that does not
        // rebalance.
        resourceManager.numConsecutiveCpuLoadImbalances.put(workerId, 6);

        // One synchronous detection pass, with no other worker present to compare against.
        resourceManager.startImbalanceDetection();

        verify(coordinator, times(0)).requestRejoin("Trigger re-balance due to worker imbalance");

        // Without a rebalance the counters are left in place; clearing happens only when a rejoin
        // is requested.
        assertTrue(!resourceManager.numConsecutiveCpuLoadImbalances.isEmpty());
        assertTrue(!resourceManager.numConsecutiveMemoryLoadImbalances.isEmpty());
    }

}
