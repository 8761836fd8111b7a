/*
 * Exposes transaction benchmark latencies as gauges in a Kafka Metrics registry. Transaction
 * end-to-end durations are pushed into a private histogram through recordTxnE2eLatency, and each
 * transaction gauge summarizes that histogram when it is read. Consumer latency gauges instead
 * pull a LatencySummary from a supplier and are added only when a supplier is given. close()
 * removes exactly the set of gauges the constructor added.
 */
package org.apache.kafka.trogdor.workload;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;

public class TransactionBenchWorkerMetrics implements AutoCloseable {

    public static final String GROUP = "trogdor-transaction-bench-worker-metrics";
    private static final String TXN_E2E = "txn-e2e";
    private static final String CONSUMER_E2E = "consumer-e2e";

    /**
     * Taken from the registry's config, so every metric name here carries the same tags as the
     * rest of that registry.
     */
    private final Map<String, String> tags;
    private final Metrics metrics;
    private final Histogram histogram;

    // Local metrics
    private final MetricName transactionE2eLatencyAvg;
    private final MetricName transactionCount;
    private final MetricName transactionE2eLatency50;
    private final MetricName transactionE2eLatency90;
    private final MetricName transactionE2eLatency99;

    // Consumer metrics
    private final Supplier<LatencySummary> consumerLatencySupplier;
    private final MetricName consumerE2eLatencyAvg;
    private final MetricName consumerE2eLatency50;
    private final MetricName consumerE2eLatency95;
    private final MetricName consumerE2eLatency99;

    /**
     * consumerLatencySupplier may be null; it then decides both that the four consumer gauges are
     * never registered and that close() skips removing them.
     */
    public TransactionBenchWorkerMetrics(Metrics metrics, Supplier<LatencySummary> consumerLatencySupplier) {

        this.metrics = metrics;
        this.consumerLatencySupplier = consumerLatencySupplier;
        this.tags = this.metrics.config().tags();
        this.histogram = new Histogram(100000);

        // Names are built by concatenation, e.g. TXN_E2E + "-latency-ms-" + "Avg" yields
        // "txn-e2e-latency-ms-Avg" in GROUP.
        transactionE2eLatencyAvg = metricName(
                TXN_E2E + "-latency-ms-" + "Avg",
                "Total avg time for transactions from end to end has spent in milliseconds.");
        transactionCount = metricName(
                TXN_E2E + "-count",
                "Total number of transactions.");
        transactionE2eLatency50 = metricName(
                TXN_E2E + "-latency-ms-" + "50percentile",
                "50 percentile time for transactions from end to end has spent in milliseconds.");
        transactionE2eLatency90 = metricName(
                TXN_E2E + "-latency-ms-" + "90percentile",
                "90 percentile time for transactions from end to end has spent in milliseconds.");
        transactionE2eLatency99 = metricName(
                TXN_E2E + "-latency-ms-" + "99percentile",
                "99 percentile time for transactions from end to end has spent in milliseconds.");

        // consumer e2e latency
        consumerE2eLatencyAvg = metricName(
                CONSUMER_E2E + "-latency-ms-" + "Avg",
                "Consumer observed average end to end latency in milliseconds.");
        consumerE2eLatency50 = metricName(
                CONSUMER_E2E + "-latency-ms-" + "50percentile",
                "Consumer observed 50 percentile end to end latency in milliseconds.");
        // Consumer names use 95 where the transaction set uses 90, matching the p95LatencyMs
        // accessor they read.
        consumerE2eLatency95 = metricName(
                CONSUMER_E2E + "-latency-ms-" + "95percentile",
                "Consumer observed 95 percentile end to end latency in milliseconds.");
        consumerE2eLatency99 = metricName(
                CONSUMER_E2E + "-latency-ms-" + "99percentile",
                "Consumer observed 99 percentile end to end latency in milliseconds.");

        metrics.addMetric(transactionE2eLatencyAvg, new Gauge<Double>() {
            public Double value(MetricConfig config, long now) {
                // Each gauge read calls histogramSummary() on its own, so the transaction gauges
                // read in one pass can each see a different number of samples if recording
                // continues between them.
                return (double) histogramSummary().average();
            }
        });
        metrics.addMetric(transactionCount, new Gauge<Long>() {
            public Long value(MetricConfig config, long now) {
                // The count is the histogram's sample count, so it counts recorded durations
                // rather than keeping a separate counter.
                return histogramSummary().numSamples();
            }
        });
        // Indexes 0, 1 and 2 follow LongTransactionBenchWorker.StatusData.PERCENTILES. The 50, 90 and
        // 99 names hold only if that array lists those percentiles in this order.
        metrics.addMetric(transactionE2eLatency50, new Gauge<Integer>() {
            public Integer value(MetricConfig config, long now) {
                return histogramSummary().percentiles().get(0).value();
            }
        });
        metrics.addMetric(transactionE2eLatency90, new Gauge<Integer>() {
            public Integer value(MetricConfig config, long now) {
                return histogramSummary().percentiles().get(1).value();
            }
        });
        metrics.addMetric(transactionE2eLatency99, new Gauge<Integer>() {
            public Integer value(MetricConfig config, long now) {
                return histogramSummary().percentiles().get(2).value();
            }
        });

        // register consumer stats metrics
        if (consumerLatencySupplier != null) {
            metrics.addMetric(consumerE2eLatencyAvg, new Gauge<Double>() {
                public Double value(MetricConfig config, long now) {
                    // The supplier is called once per gauge read, so the consumer gauges may each
                    // see a different LatencySummary; a supplier returning LatencySummary.empty()
                    // makes all four report zero.
                    return consumerLatencySupplier.get().averageLatencyMs();
                }
            });
            metrics.addMetric(consumerE2eLatency50, new Gauge<Integer>() {
                public Integer value(MetricConfig config, long now) {
                    return consumerLatencySupplier.get().p50LatencyMs();
                }
            });
            metrics.addMetric(consumerE2eLatency95, new Gauge<Integer>() {
                public Integer value(MetricConfig config, long now) {
                    return consumerLatencySupplier.get().p95LatencyMs();
                }
            });
            metrics.addMetric(consumerE2eLatency99, new Gauge<Integer>() {
                public Integer value(MetricConfig config, long now) {
                    return consumerLatencySupplier.get().p99LatencyMs();
                }
            });
        }
    }

    /**
     * Synchronized on this instance, the same lock histogramSummary() takes, so a summary is never
     * computed while a value is being added.
     */
    public synchronized void recordTxnE2eLatency(long duration) {
        this.histogram.add(duration);
    }

    @Override
    public void close() {
        // Remove local metrics
        metrics.removeMetric(transactionE2eLatencyAvg);
        metrics.removeMetric(transactionCount);
        metrics.removeMetric(transactionE2eLatency50);
        metrics.removeMetric(transactionE2eLatency90);
        metrics.removeMetric(transactionE2eLatency99);

        // Remove consumer metrics
        if (consumerLatencySupplier != null) {
            metrics.removeMetric(consumerE2eLatencyAvg);
            metrics.removeMetric(consumerE2eLatency50);
            metrics.removeMetric(consumerE2eLatency95);
            metrics.removeMetric(consumerE2eLatency99);
        }
    }

    /**
     * Every name shares GROUP and the tags read at construction.
     */
    private MetricName metricName(final String name, final String description) {
        return metrics.metricName(name,
                GROUP,
                description,
                tags);
    }

    /**
     * Nothing is cached, so each call summarizes the whole histogram again.
     */
    private synchronized Histogram.Summary histogramSummary() {
        return this.histogram.summarize(LongTransactionBenchWorker.StatusData.PERCENTILES);
    }

    /**
     * Immutable latency snapshot that a supplier hands to the consumer gauges.
     */
    public static final class LatencySummary {
        /**
         * empty() returns this one shared all-zero instance on every call.
         */
        private static final LatencySummary EMPTY = new LatencySummary(0, 0, 0, 0);
        private final double averageLatencyMs;
        private final int p50LatencyMs;
        private final int p95LatencyMs;
        private final int p99LatencyMs;

        public LatencySummary(double averageLatencyMs,
                              int p50LatencyMs,
                              int p95LatencyMs,
                              int p99LatencyMs) {
            this.averageLatencyMs = averageLatencyMs;
            this.p50LatencyMs = p50LatencyMs;
            this.p95LatencyMs = p95LatencyMs;
            this.p99LatencyMs = p99LatencyMs;
        }

        public static LatencySummary empty() {
            return EMPTY;
        }

        public double averageLatencyMs() {
            return averageLatencyMs;
        }

        public int p50LatencyMs() {
            return p50LatencyMs;
        }

        public int p95LatencyMs() {
            return p95LatencyMs;
        }

        public int p99LatencyMs() {
            return p99LatencyMs;
        }
    }
}
