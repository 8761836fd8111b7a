/*
 * Smoke-tests the lifecycle of the lag calculator task. A calculator is built from mocked group
 * and partition clients, mocked metrics and a mock clock, then wrapped in a task.
 */
package org.apache.kafka.coordinator.group.metrics;

import org.apache.kafka.server.util.MockTime;
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.junit.jupiter.api.Test;

import static org.mockito.Mockito.mock;

public class ConsumerLagCalculatorTaskTest {
    @Test
    public void testConsumerLagCalculatorTask() {
        PartitionMetadataClient<Long> partitionMetadataClient = mock(PartitionMetadataClient.class);
        ConsumerLagCalculator consumerLagCalculator =
            new ConsumerLagCalculator(mock(GroupMetadataClient.class), mock(ConsumerLagMetrics.class), new MockTime(), 0L,
                false, partitionMetadataClient);
        ConsumerLagCalculatorTask consumerLagCalculatorTask = new ConsumerLagCalculatorTask(consumerLagCalculator);

        // No assertions follow, so the test passes when start followed by close completes without
        // throwing.
        consumerLagCalculatorTask.start();
        consumerLagCalculatorTask.close();
    }
}
