/*
 * Tests a time-driven partitioner, using MockTime so the tests move the clock instead of waiting.
 * One test spies on it to count randomMean calls per simulated minute. The other expects two
 * identically configured partitioners to report equal means before and after a two-minute advance.
 */
package org.apache.kafka.trogdor.workload.partitioner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.utils.MockTime;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class RandomizedGaussianPartitionerTest {
  private static final long MILLISECONDS_IN_A_MINUTE = 60000;

  @Test
  public void testMeanChangesPeriodically() {
    MockTime time = new MockTime();
    // The spy keeps the real logic in mean() while Mockito records calls to randomMean.
    RandomizedGaussianPartitioner partitioner = Mockito.spy(new RandomizedGaussianPartitioner(time));
    partitioner.configure(partitionerConfigs());
    Set<Integer> means = new HashSet<>();

    for (int i = 1; i <= 10; i++) {
      means.add(partitioner.mean());
      // Passes only if the i-th mean() call brings the total to exactly i randomMean calls, with
      // one configured period elapsing between passes.
      Mockito.verify(partitioner, Mockito.times(i)).randomMean();
      time.sleep(1 * MILLISECONDS_IN_A_MINUTE);
    }
    // Ten samples collapsing into one set entry means the value never changed.
    Assertions.assertTrue(means.size() > 1,
        "Mean has only taken one value.");
  }

  @Test
  public void testPartitionersWithSameSeedGenerateSameMeans() {
    MockTime firstTime = new MockTime();
    RandomizedGaussianPartitioner firstPartitioner = new RandomizedGaussianPartitioner(firstTime);
    firstPartitioner.configure(partitionerConfigs());

    MockTime secondTime = new MockTime();
    RandomizedGaussianPartitioner secondPartitioner = new RandomizedGaussianPartitioner(secondTime);
    secondPartitioner.configure(partitionerConfigs());

    Assertions.assertEquals(secondPartitioner.mean(), firstPartitioner.mean());
    // Both clocks advance equally so the partitioners stay in step.
    firstTime.sleep(2 * MILLISECONDS_IN_A_MINUTE);
    secondTime.sleep(2 * MILLISECONDS_IN_A_MINUTE);
    Assertions.assertEquals(secondPartitioner.mean(), firstPartitioner.mean());
  }

  private Map<String, Integer> partitionerConfigs() {
    Map<String, Integer> configs = new HashMap<>();
    configs.put("confluent.randomized.gaussian.partitioner.max.mean", 5);
    configs.put("confluent.randomized.gaussian.partitioner.std", 1);
    configs.put("confluent.randomized.gaussian.partitioner.mean.period.minutes", 1);
    // The fixed seed is what lets the second test expect identical means.
    configs.put("confluent.randomized.gaussian.partitioner.mean.generation.seed", 200);
    return configs;
  }
}
