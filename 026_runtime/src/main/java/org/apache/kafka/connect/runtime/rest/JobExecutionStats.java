/*
 * Reads and clears per-execution metrics kept in a cache topic through CacheUtil, building one
 * CacheUtil per call from the execution id. getConnectorMetrics sums every cached value whose key
 * starts with one of three prefixes into one total per prefix. A missing topic is reported as an
 * error code instead of an empty result.
 */
package org.apache.kafka.connect.runtime.rest;

import com.huawei.cdc.common.metadata.cache.CacheUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.runtime.Herder;

public class JobExecutionStats {

  private final Herder herder;

  public JobExecutionStats(Herder herder) {
    this.herder = herder;
  }

  public void deleteCache(String executionId)
  {
    CacheUtil cacheUtil = new CacheUtil(executionId);
    cacheUtil.deleteTopic();
  }

  public Map<String, Long> getConnectorMetrics(String executionId) {

    List<String> metricNames = new ArrayList<>();
    metricNames.add("cdc-records-");
    metricNames.add("cdc-tables-");
    metricNames.add("cdc-data-");
    CacheUtil cacheUtil = new CacheUtil(executionId);
    boolean submissionDataExists;
    try {
      submissionDataExists = cacheUtil.doesSubmissionTopicExist();
    } catch (Exception e) {
      // An error while checking is treated like a missing topic and returns error_code 1.
      submissionDataExists = false;
    }
    if (!submissionDataExists) {
      return Collections.singletonMap("error_code", 1L);
    }
    cacheUtil.initConsumerOnly();
    try {
    // The consumer opened above is closed in the finally, even when a value is not a number and
    // Long.parseLong throws NumberFormatException.
    Map<String, String> allTaskValueMap = cacheUtil.getMultiple(metricNames);
    Map<String, Long> cumulativeMetrics = new HashMap<>();

    // For example, cdc-records-0 = 10 and cdc-records-1 = 5 add up to Records Count 15. Keys with
    // none of the prefixes are skipped, and a prefix with no keys gets no entry.
    for (Map.Entry<String, String> allTaskValueEntry : allTaskValueMap.entrySet()) {
      String key = allTaskValueEntry.getKey();
      String value = allTaskValueEntry.getValue();
      if (key.startsWith("cdc-records-")) {
        cumulativeMetrics.put("Records Count",
            Long.parseLong(value) + cumulativeMetrics.getOrDefault("Records Count", 0L));
      } else if (key.startsWith("cdc-tables-")) {
        cumulativeMetrics.put("Replicated Tables Count",
            Long.parseLong(value) + cumulativeMetrics.getOrDefault("Replicated Tables Count", 0L));
      } else if (key.startsWith("cdc-data-")) {
        cumulativeMetrics.put("Data processed",
            Long.parseLong(value) + cumulativeMetrics.getOrDefault("Data processed", 0L));
      }

    }
    return cumulativeMetrics;
    } finally {
      cacheUtil.closeConsumer();
    }
  }
}
