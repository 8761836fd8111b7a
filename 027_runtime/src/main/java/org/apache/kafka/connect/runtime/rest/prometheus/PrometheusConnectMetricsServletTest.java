/*
 * Checks that Connect worker and task metrics published through a JmxReporter come out of
 * PrometheusConnectMetricsServlet as Prometheus gauges with the expected names and values. The
 * test builds one KafkaMetric per Connect metric template, and every one reports the constant 49.
 * Worker metrics get no tags, and task metrics get connector and task tags. It hands the list to a
 * JmxReporter in the kafka.connect context, then asks a new servlet to build its gauges and reads
 * them back. The reporter must be initialised before createPrometheusMetrics runs, because the
 * servlet is given no reference to the metrics or the reporter.
 */
package org.apache.kafka.connect.runtime.rest.prometheus;

import io.prometheus.client.Gauge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.MetricNameTemplate;
import org.apache.kafka.common.metrics.JmxReporter;
import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.runtime.ConnectMetricsRegistry;
import org.junit.Assert;
import org.junit.Test;

public class PrometheusConnectMetricsServletTest {

    /**
     * MockTime keeps the metrics off the real clock; ImmutableValue ignores the timestamp, so this
     * time only fills the KafkaMetric constructor argument.
     */
    private Time time = new MockTime();
    /**
     * Supplies the metric templates; only each template's name, group and description are used,
     * and the tags come from createMetricName's caller instead.
     */
    private ConnectMetricsRegistry registry = new ConnectMetricsRegistry();
    /**
     * Every metric reports this value and every gauge is checked against it; 49 is exact as a
     * double, so the long casts in the asserts lose nothing.
     */
    private long metricValue = 49L;

    // Connect worker metrics that are part of the context
    private Set<MetricNameTemplate> connectMetricNames = new HashSet<MetricNameTemplate>(
        Arrays.asList(registry.connectorCount,
            registry.connectorStartupAttemptsTotal,
            registry.connectorStartupFailureTotal,
            registry.connectorStartupFailureTotal,
            registry.taskCount,
            registry.taskStartupAttemptsTotal,
            registry.taskStartupFailureTotal,
            registry.taskStartupSuccessTotal,
            registry.rebalanceCompletedTotal,
            registry.rebalanceTimeAvg,
            registry.rebalanceTimeMax,
            registry.epoch,
            registry.rebalanceMode,
            registry.rebalanceTimeSinceLast));

    // Connect Task metrics that are part of the context
    private Set<MetricNameTemplate> taskMetricNames = new HashSet<MetricNameTemplate>(
        Arrays.asList(registry.taskCommitTimeAvg,
            registry.taskCommitTimeMax,
            registry.taskCommitSuccessPercentage,
            registry.taskCommitFailurePercentage,
            registry.taskRunningRatio,
            registry.taskPauseRatio,
            registry.taskBatchSizeAvg,
            registry.taskBatchSizeMax,
            registry.sourceRecordWriteRate,
            registry.sourceRecordPollBatchTimeAvg,
            registry.sourceRecordPollBatchTimeMax,
            registry.sourceRecordWriteTotal,
            registry.sourceRecordWriteTotal,
            registry.sourceRecordPollTotal,
            registry.sourceRecordPollRate,
            registry.sourceRecordActiveCount,
            registry.sourceRecordActiveCountMax,
            registry.sourceRecordActiveCountAvg,
            registry.sinkRecordPartitionCount,
            registry.sinkRecordLagMax,
            registry.sinkRecordSendRate,
            registry.sinkRecordPutBatchTimeAvg,
            registry.lastErrorTimestamp,
            registry.recordProcessingFailures,
            registry.recordProcessingErrors,
            registry.recordsSkipped,
            registry.retries,
            registry.errorsLogged));

    // The expected Prometheus metrics that derive from Connect Worker metrics
    private Set<String> expectedPrometheusConnectMetrics = new HashSet<>(Arrays.asList(
        "kafka_connect_worker_connector_startup_failure_total",
        "kafka_connect_worker_rebalance_rebalance_max_time_ms",
        "kafka_connect_worker_rebalance_epoch",
        "kafka_connect_worker_rebalance_rebalance_avg_time_ms",
        "kafka_connect_worker_connector_count",
        "kafka_connect_worker_rebalance_rebalancing",
        "kafka_connect_worker_connector_startup_attempts_total",
        "kafka_connect_worker_rebalance_time_since_last_rebalance_ms",
        "kafka_connect_worker_task_startup_failure_total",
        "kafka_connect_worker_task_count",
        "kafka_connect_worker_task_startup_attempts_total",
        "kafka_connect_worker_task_startup_success_total",
        "kafka_connect_worker_rebalance_completed_rebalances_total"
    ));

    // The expected labelled Prometheus metrics that derive from Connect Task metrics
    private Set<String> expectedPrometheusTaskMetrics = new HashSet<>(Arrays.asList(
        "kafka_connect_connector_task_offset_commit_avg_time_ms",
        "kafka_connect_connector_task_batch_size_max",
        "kafka_connect_sink_task_partition_count",
        "kafka_connect_connector_task_running_ratio",
        "kafka_connect_source_task_source_record_active_count_avg",
        "kafka_connect_source_task_source_record_poll_rate",
        "kafka_connect_task_error_total_record_errors",
        "kafka_connect_source_task_poll_batch_max_time_ms",
        "kafka_connect_source_task_source_record_active_count_max",
        "kafka_connect_sink_task_sink_record_lag_max",
        "kafka_connect_task_error_total_errors_logged",
        "kafka_connect_connector_task_offset_commit_failure_percentage",
        "kafka_connect_source_task_source_record_poll_total",
        "kafka_connect_sink_task_sink_record_send_rate",
        "kafka_connect_source_task_source_record_write_total",
        "kafka_connect_source_task_source_record_active_count",
        "kafka_connect_task_error_total_record_failures",
        "kafka_connect_task_error_total_records_skipped",
        "kafka_connect_task_error_total_retries",
        "kafka_connect_source_task_poll_batch_avg_time_ms",
        "kafka_connect_sink_task_put_batch_avg_time_ms",
        "kafka_connect_task_error_last_error_timestamp",
        "kafka_connect_connector_task_offset_commit_success_percentage",
        "kafka_connect_connector_task_batch_size_avg",
        "kafka_connect_connector_task_offset_commit_max_time_ms",
        "kafka_connect_connector_task_pause_ratio",
        "kafka_connect_source_task_source_record_write_rate"
    ));

    /**
     * Builds the metrics, publishes them through JMX, checks the gauge count and then each gauge's
     * value by name; a name absent from the map makes get return null, so the test stops with a
     * NullPointerException rather than an assertion failure.
     */
    @Test
    public void testPrometheusConnectMetricsServlet() {

        // All of the metrics that will be part of the context when requesting
        // metrics from the API.
        List<KafkaMetric> metricsList = new ArrayList<>();

        // Connector and task tags for the Connect Task metrics
        String connectName = "TestConnector";
        // Held as a string because tag and label values are strings; the same value is passed to
        // labels when the task gauges are read.
        String task = "2";

        // LinkedHashMap keeps connector ahead of task in iteration order, the same order in which
        // the labels call below passes its values.
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("connector", connectName);
        tags.put("task", task);

        // Worker metrics get an empty tag map, so they are expected as plain gauges that are read
        // without labels.
        for (MetricNameTemplate template : connectMetricNames) {
            KafkaMetric metric = createKafkaMetric(template, Collections.emptyMap());
            metricsList.add(metric);
        }

        // Test the Connect Task Metrics that will have labels for connector and task
        for (MetricNameTemplate template : taskMetricNames) {
            // Every task metric shares this one tags map, so all of them carry connector
            // TestConnector and task 2.
            KafkaMetric metric = createKafkaMetric(template, tags);
            metricsList.add(metric);
        }

        // The reporter takes its JMX domain from the context's namespace, so setting kafka.connect
        // before init makes the registered MBeans use that domain.
        JmxReporter jmxReporter = new JmxReporter();
        jmxReporter.contextChange(new KafkaMetricsContext("kafka.connect"));

        // init registers every metric in the list, which must happen before the servlet builds its
        // gauges below.
        jmxReporter.init(metricsList);

        // Create the servlet that builds the Prometheus metrics based on the JmxReporter
        PrometheusConnectMetricsServlet servlet = new PrometheusConnectMetricsServlet();

        // Call the servlet logic that creates a list of Prometheus Gauges
        servlet.createPrometheusMetrics();

        // The expected 40 follows from the sets: the worker list names
        // connectorStartupFailureTotal twice and the task list names sourceRecordWriteTotal twice,
        // and each HashSet keeps one copy, leaving 13 worker and 27 task templates.
        Map<String, Gauge> gauges = servlet.getAllGauges();

        // Expect 40 gauges in total.
        // 13 that expose Connect Worker metrics and 27 that expose Connect Task metrics.
        Assert.assertEquals(40L, gauges.size());

        // ALl connect worker metrics map to prometheus gauges and have no labels.
        for (String prometheusName : expectedPrometheusConnectMetrics) {
            // Gauge.get returns a double; casting back to long is exact for 49, so assertEquals
            // compares two longs.
            Assert.assertEquals(metricValue, (long) gauges.get(prometheusName).get());
        }

        // All connector task metrics map to prometheus gauges with connector and task labels.
        for (String prometheusName : expectedPrometheusTaskMetrics) {
            // Task gauges are labelled, so the child for connector TestConnector and task 2 is
            // selected before reading; the cast is needed because labels is typed generically.
            Assert.assertEquals(metricValue,
                (long) ((Gauge.Child) gauges.get(prometheusName).labels(connectName, task)).get());
        }
    }

    /**
     * Copies name, group and description from the template and takes the tags from the caller, so
     * the same templates produce both unlabelled worker metrics and labelled task metrics.
     */
    private MetricName createMetricName(MetricNameTemplate template, Map<String, String> tags) {
        return new MetricName(
            template.name(),
            template.group(),
            template.description(),
            tags);
    }

    /**
     * Wraps metricValue in an ImmutableValue with a new Object as lock and a null config; the
     * provider ignores config and time, so reading the metric always yields 49.
     */
    private KafkaMetric createKafkaMetric(MetricNameTemplate template, Map<String, String> tags) {
        return new KafkaMetric(
            new Object(),
            createMetricName(template, tags),
            new PrometheusConnectMetricsServletTest.ImmutableValue<>(metricValue),
            null,
            time);
    }

    /**
     * A test gauge that returns the value it was built with on every read, which makes each
     * metric's reading fixed and known.
     */
    static class ImmutableValue<T> implements org.apache.kafka.common.metrics.Gauge<T> {
        private final T value;

        public ImmutableValue(T value) {
            this.value = value;
        }

        /**
         * Ignores both config and now, so the null config and the mock clock have no effect on the
         * result.
         */
        @Override
        public T value(MetricConfig config, long now) {
            return value;
        }
    }
}
