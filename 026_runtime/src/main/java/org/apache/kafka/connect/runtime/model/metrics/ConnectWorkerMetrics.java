package org.apache.kafka.connect.runtime.model.metrics;

/**
 * Marker interface for Worker Statistic Data
 */

public interface ConnectWorkerMetrics {
}
