/*
 * Collects Kafka metrics and, on its own thread, uploads a snapshot of them every ten seconds to
 * the remote admin server through RemoteKafkaAdminConfig. The metrics reporter callbacks keep a
 * concurrent map keyed by metric name, which run reads each round while init, metricChange and
 * metricRemoval may change it from other threads. init starts the thread, so it must be called
 * once, and close stops it by interrupting.
 */
package org.apache.kafka.common.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.config.RemoteKafkaAdminConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsKafkaReporter extends Thread implements MetricsReporter {

    private static Logger logger = LoggerFactory.getLogger(HsKafkaReporter.class);

    private String service;

    private HsKafkaRole role;

    private String address;

    private static final Integer DEFUALT_PERIOD_TIME = 10 * 1000;

    /**
     * Keyed by name alone, so two metrics with the same name but different groups or tags
     * overwrite each other, and only the last one stored is reported.
     */
    private Map<String, KafkaMetric> kafkaMetrics = new ConcurrentHashMap<String, KafkaMetric>();

    public HsKafkaReporter(String service, HsKafkaRole role, String address) {
        this.role = role;
        this.service = service;
        this.address = address;
    }

    @Override
    public void configure(Map<String, ?> configs) {

    }

    @Override
    public void run() {
        // Sleeps before each upload, so the first report comes 10 seconds after init. close()
        // interrupts the thread, which ends it; any other exception is logged, and the next round
        // still runs.
        while(true) {
            try {
                Thread.sleep(DEFUALT_PERIOD_TIME);

                CustomizedKafkaMetrics customizedMetrics = new CustomizedKafkaMetrics();
                customizedMetrics.setServiceName(service);
                customizedMetrics.setRole(role.getRole());

                List<CustomizedKafkaMetric> mcs = new ArrayList<CustomizedKafkaMetric>();

                // The map iterator is weakly consistent, so changes made during this loop may or
                // may not appear in this round's snapshot.
                for(Map.Entry<String, KafkaMetric> entry : kafkaMetrics.entrySet()) {
                    KafkaMetric metric = entry.getValue();
                    CustomizedKafkaMetric customizedMetric = new CustomizedKafkaMetric();
                    customizedMetric.setMetricDesc(metric.metricName().description());
                    customizedMetric.setMetricKey(metric.metricName().name());
                    customizedMetric.setMetricValue(metric.metricValue().toString());
                    mcs.add(customizedMetric);
                }

                customizedMetrics.setMetrics(mcs);
                // The timestamp is taken when the snapshot is built, not when the upload succeeds.
                customizedMetrics.setLastUpdateTime(System.currentTimeMillis());

                logger.info("上报指标：{}", customizedMetrics);

                RemoteKafkaAdminConfig.getInstance().reportMetrics(address, customizedMetrics);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                logger.error("上报指标发生异常，{}", e.getMessage());
            }
        }
    }

    /**
     * Calling init twice would start the thread a second time, which Thread.start rejects with
     * IllegalThreadStateException.
     */
    @Override
    public void init(List<KafkaMetric> metrics) {
        for(KafkaMetric metric : metrics) {
            kafkaMetrics.put(metric.metricName().name(), metric);
        }

        start();
    }

    @Override
    public void metricChange(KafkaMetric metric) {
        kafkaMetrics.put(metric.metricName().name(), metric);
    }

    @Override
    public void metricRemoval(KafkaMetric metric) {
        // Removal by name also drops any other metric stored under the same name.
        kafkaMetrics.remove(metric.metricName().name());
    }

    @Override
    public void close() {
        interrupt();
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public HsKafkaRole getRole() {
        return role;
    }

    public void setRole(HsKafkaRole role) {
        this.role = role;
    }
}
