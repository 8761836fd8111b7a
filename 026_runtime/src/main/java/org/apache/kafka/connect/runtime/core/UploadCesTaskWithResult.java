/*
 * A Callable that loops until cancelled. Each round reads task-0 metrics for one connector over a
 * JMX connection opened in the constructor, builds CES MetricData, uploads it and updates a static
 * per-connector record of totals. Because of that record, totals are sent as increments between
 * rounds. Source connectors send poll total and rate, sink connectors send send total and rate,
 * and any other type uploads an empty list. Missing MBeans and ConnectException are logged and the
 * loop goes on. Other errors close the connector and end the call.
 */
package org.apache.kafka.connect.runtime.core;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cloud.api.ces.model.Dimension;
import com.huawei.cloud.api.ces.model.Metric;
import com.huawei.cloud.api.ces.model.MetricData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.runtime.common.MetricsConstants;
import org.apache.kafka.connect.runtime.service.CesService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：本类主要用于定时采集连接器任务指标并上报CES
 */
public class UploadCesTaskWithResult implements Callable<String> {

    private static final Logger log = LoggerFactory.getLogger(UploadCesTaskWithResult.class);

    /**
     * Opened once in the constructor and reused for every round.
     */
    private final MBeanServerConnection connectorJmxConnection;

    /**
     * Held only so it can be closed on exit or failure.
     */
    private JMXConnector jmxConnector;

    /**
     * Key into CONNECTOR_LAST_METRICS and the CES dimension value.
     */
    public String connectorName;

    private final String connectorType;

    /**
     * Connects immediately, so a JMX failure surfaces here as IOException before any task is
     * submitted.
     */
    public UploadCesTaskWithResult(String connectorName, String connectorType)
            throws IOException {
        this.connectorName = connectorName;
        this.connectorType = connectorType;
        this.connectorJmxConnection = getMBeanServerConnection(CommonConfiguration.CONNECTOR_JMX_REST_URL);
    }

    private MBeanServerConnection getMBeanServerConnection(String jmxUrl) throws IOException {
        JMXServiceURL url = new JMXServiceURL(jmxUrl);
        // 连接在任务运行期间保持打开，获取失败或任务结束时关闭
        JMXConnector jmxc = JMXConnectorFactory.connect(url, null);
        this.jmxConnector = jmxc;
        try {
            // If obtaining the connection fails, the connector is closed before rethrowing so no
            // socket is left open.
            return jmxc.getMBeanServerConnection();
        } catch (IOException | RuntimeException e) {
            jmxc.close();
            throw e;
        }
    }

    /**
     * Written by closeThread from another thread and read by the loop, hence volatile.
     */
    private volatile boolean isCancel = false;

    /**
     * Does not interrupt; the loop sees the flag only after the current round and its 30-second
     * sleep.
     */
    public void closeThread() {
        this.isCancel = true;
    }

    /**
     * Close errors are only logged so that the original exception or the result still reaches the
     * caller.
     */
    private void closeJmxConnector() {
        try {
            this.jmxConnector.close();
        } catch (IOException e) {
            log.warn("Close JMX connector failed: " + e.getMessage());
        }
    }

    /**
     * Static, so it is shared by every instance. Keyed by connector name, the inner map holds, per
     * CES total-metric name, the cumulative value already accounted for.
     */
    private final static Map<String, HashMap<String, Double>> CONNECTOR_LAST_METRICS = new ConcurrentHashMap<>();

    @Override
    public String call() throws Exception {
        while (!this.isCancel) {
            List<MetricData> metricDataList = new ArrayList<>();

            try {
                if (this.connectorType.equals("source")) {
                    //任务数，理论是一个数据
                    String sourceCountIndex = CommonConfiguration.SOURCE_TASK_METRICS_INDEX;
                    // The format arguments are the connector name and 0, so only the MBean of task
                    // 0 is queried.
                    sourceCountIndex = String.format(sourceCountIndex, this.connectorName, 0);
                    log.info("Source task count index: " + sourceCountIndex);
                    ObjectName sourceCountObj = new ObjectName(sourceCountIndex);

                    //source 总记录数
                    Double sourceRecordPollTotal = (Double) connectorJmxConnection.getAttribute(sourceCountObj,
                            MetricsConstants.SOURCE_RECORD_POLL_TOTAL);
                    // The attribute is cast to Double, so any other attribute type fails the cast
                    // and ends the call.
                    metricDataList.add(processTheData(this.connectorName, MetricsConstants.SOURCE_RECORD_POLL_TOTAL_CES, sourceRecordPollTotal, MetricsConstants.UNIT_COUNT));

                    //source 记录产生速率
                    Double sourceRecordPollRate = (Double) connectorJmxConnection
                            .getAttribute(sourceCountObj, MetricsConstants.SOURCE_RECORD_POLL_RATE);
                    metricDataList.add(processTheData(this.connectorName, MetricsConstants.SOURCE_RECORD_POLL_RATE_CES, sourceRecordPollRate, MetricsConstants.UNIT_COUNT_RATE));
                }

                // A separate check, not an else, so a type other than "source" or "sink" matches
                // neither and uploads nothing.
                if (this.connectorType.equals("sink")) {
                    //任务数，理论是一个数据
                    String sinkCountIndex = CommonConfiguration.SINK_TASK_METRICS_INDEX;
                    sinkCountIndex = String.format(sinkCountIndex, this.connectorName, 0);
                    log.info("Sink task count index: " + sinkCountIndex);
                    ObjectName sinkCountObj = new ObjectName(sinkCountIndex);

                    //sink send 总记录数
                    Double sinkRecordSendTotal = (Double) connectorJmxConnection
                            .getAttribute(sinkCountObj, MetricsConstants.SINK_RECORD_SEND_TOTAL);
                    metricDataList.add(processTheData(this.connectorName, MetricsConstants.SINK_RECORD_SEND_TOTAL_CES, sinkRecordSendTotal, MetricsConstants.UNIT_COUNT));

                    //sink 记录发送速率
                    Double sinkRecordSendRate = (Double) connectorJmxConnection
                            .getAttribute(sinkCountObj, MetricsConstants.SINK_RECORD_SEND_RATE);
                    metricDataList.add(processTheData(this.connectorName, MetricsConstants.SINK_RECORD_SEND_RATE_CES, sinkRecordSendRate, MetricsConstants.UNIT_COUNT_RATE));
                }

                //上报CES
                CesService cesService = new CesService();
                // The last values are updated only after the upload returns. If the upload throws
                // ConnectException, the next round's increment covers both rounds.
                cesService.uploadToCes(metricDataList);
                //更新上一次记录值
                updateLastData(metricDataList);
            } catch (InstanceNotFoundException | ConnectException e) {
                // Logged only; the task sleeps and retries next round.
                log.warn(e.getMessage());
            } catch (Exception ex) {
                log.error("Get task metrics failed:" + ex.getMessage(), ex);
                closeJmxConnector();
                // Rethrowing ends call(), so the future completes exceptionally.
                throw ex;
            }

            try {
                // Fixed 30-second interval between rounds.
                Thread.sleep(30 * 1000L);
            } catch (InterruptedException e) {
                closeJmxConnector();
                throw e;
            }
        }

        // Reached only after closeThread set the flag.
        closeJmxConnector();
        return "call(): " + this.connectorName + "    " + Thread.currentThread().getName();
    }

    /**
     * For the two total metrics, this reports the value minus the last recorded cumulative. On a
     * connector's first round it stores 0.0 and reports 0.0. Trace: round one reads 500 and
     * reports 0. Round two reads 500 again and reports 500 − 0 = 500, after which the record
     * becomes 500. Round three reads 800 and reports 300. Rates pass through unchanged.
     */
    private MetricData processTheData(String connectorName, String metricsName, Double metricsValue, String unit) {
        Double currentMetricsValue = 0.0;
        // 总数类指标上报与上一次记录值的差值
        if (metricsName.equals(MetricsConstants.SOURCE_RECORD_POLL_TOTAL_CES) || metricsName.equals(MetricsConstants.SINK_RECORD_SEND_TOTAL_CES)) {
            if (CONNECTOR_LAST_METRICS.containsKey(connectorName)) {
                HashMap<String, Double> lastMetrics = CONNECTOR_LAST_METRICS.get(connectorName);
                Double lastMetricsValue = lastMetrics.get(metricsName);
                currentMetricsValue = metricsValue - lastMetricsValue;
            } else {
                HashMap<String, Double> lastMetrics = new HashMap<>();
                lastMetrics.put(metricsName, 0.0);
                CONNECTOR_LAST_METRICS.put(connectorName, lastMetrics);
            }
        } else {
            currentMetricsValue = metricsValue;
        }

        MetricData metricData = new MetricData();
        metricData.setTtl(MetricsConstants.MONITOR_CES_TTL);
        // Truncates to whole seconds while keeping milliseconds, so 12345 becomes 12000.
        metricData.setCollectTime((System.currentTimeMillis() / 1000 * 1000));
        metricData.setType(MetricsConstants.TYPE_FLOAT);
        metricData.setValue(currentMetricsValue);
        metricData.setUnit(unit);

        Metric metric = new Metric();
        metric.setNamespace(MetricsConstants.MONITOR_CES_NAMESPACE_CDL);
        metric.setMetricName(metricsName);

        Dimension dimension = new Dimension();
        dimension.setName(MetricsConstants.MONITOR_CES_DIMENSION_STREAM_ID);
        dimension.setValue(connectorName);
        List<Dimension> dimensionList = new ArrayList<>();
        dimensionList.add(dimension);

        metric.setDimensions(dimensionList);
        metricData.setMetric(metric);
        return metricData;
    }

    /**
     * Adds each reported increment to the stored value, so the stored value again equals the total
     * just read: 500 + 300 = 800. Metrics absent from the inner map, that is the rates, are
     * skipped.
     */
    private void updateLastData(List<MetricData> toCesMetricList) {
        if (CONNECTOR_LAST_METRICS.containsKey(this.connectorName)) {
            HashMap<String, Double> lastMetrics = CONNECTOR_LAST_METRICS.get(this.connectorName);
            for (MetricData metricData: toCesMetricList) {
                String metricsName = metricData.getMetric().getMetricName();
                if (! lastMetrics.containsKey(metricsName)) {
                    continue;
                }
                Double value = (Double) metricData.getValue();
                Double lastValue = lastMetrics.get(metricsName);
                lastMetrics.put(metricsName, lastValue + value);
            }
        }
    }

}
