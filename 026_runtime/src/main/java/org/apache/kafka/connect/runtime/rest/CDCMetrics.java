/*
 * Reads Kafka Connect metrics from a JMX server over one remote connection opened when the object
 * is built, and copies named MBean attributes into metric beans for source tasks, sink tasks, the
 * worker and worker rebalancing. Each public getter builds an ObjectName from a configured pattern
 * and hands it, with the shared connection, to a private helper that fills a fresh bean attribute
 * by attribute; the getter logs and rethrows any failure. Task status is instead fetched over REST
 * from whichever worker the herder reports as running the task. A static helper turns an
 * identifier JSON object into a list of name-value pairs.
 */
package org.apache.kafka.connect.runtime.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.metadata.client.ConnectorClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.apache.kafka.connect.runtime.Herder;
import org.apache.kafka.connect.runtime.WorkerConfig;
import org.apache.kafka.connect.runtime.model.metrics.ConnectWorkerMetrics;
import org.apache.kafka.connect.runtime.model.metrics.SinkTaskMetrics;
import org.apache.kafka.connect.runtime.model.metrics.SourceTaskMetrics;
import org.apache.kafka.connect.runtime.model.metrics.WorkerMetrics;
import org.apache.kafka.connect.runtime.model.metrics.WorkerRebalanceMetrics;
import org.apache.kafka.connect.runtime.model.task.IdentifierInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorStateInfo;
import org.apache.kafka.connect.util.ConnectorTaskId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDCMetrics {

    public static final Logger log = LoggerFactory.getLogger(CDCMetrics.class);

    /**
     * The herder is used only to find the worker running a task. The two JMX fields are set once
     * in the constructor and shared by every metric read.
     */
    private final Herder herder;
    private final JMXConnector jmxConnector;
    private final MBeanServerConnection mBeanServerConnection;


    /**
     * Opens the JMX connection eagerly, so construction fails with an IOException when the
     * configured endpoint cannot be reached. The connector must exist before its
     * MBeanServerConnection can be requested.
     */
    CDCMetrics(Herder herder) throws IOException {
        this.herder = herder;
        jmxConnector = getJmxConnector(CommonConfiguration.CONNECTOR_JMX_REST_URL);
        mBeanServerConnection = jmxConnector.getMBeanServerConnection();
    }

    private JMXConnector getJmxConnector(String jmxURL) throws IOException {
        JMXServiceURL url = new JMXServiceURL(jmxURL);
        // No environment map is passed, so the connection uses default settings with no
        // credentials.
        return JMXConnectorFactory.connect(url, null);
    }

    /**
     * Method to fetch SourceTask Metrics.
     *
     * @param connector
     * @param taskId
     * @return
     */
    public SourceTaskMetrics getSourceTaskMetrics(String connector, String taskId) throws Exception {
        // Stays null only if an exception occurs, and in that case the method throws instead of
        // returning it.
        SourceTaskMetrics resultSourceTaskMetrics = null;

        try {
           String taskCountIndex = CommonConfiguration.SOURCE_TASK_METRICS_INDEX;
           // The configured pattern takes the connector name and then the task id as its two
           // format arguments. A result that is not a valid object name makes the ObjectName
           // constructor throw, and that exception is logged and rethrown below.
           taskCountIndex = String.format(taskCountIndex, connector, taskId);
           ObjectName messageCountObj = new ObjectName(taskCountIndex);
           resultSourceTaskMetrics = getSourceTaskDetails(mBeanServerConnection, messageCountObj);
        } catch (Exception ex) {
           // Logged here with the stack trace and rethrown unchanged. Failures inside the helper
           // are therefore logged twice, the first time without the trace.
           log.error("Get SourceTaskMetrics Failed:" + ex.getMessage(), ex);
           throw ex;
        }
        return resultSourceTaskMetrics;
     }
 
     /**
      * helper method to read the source task attributes of the given MBean
      *
      * @param connectorJmxConnection
      * @param objectName
      * @return
     */
     private SourceTaskMetrics getSourceTaskDetails(MBeanServerConnection connectorJmxConnection, ObjectName objectName)
                throws AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException, IOException {
        // Each getAttribute is a separate remote call, and each value is cast to Double. A missing
        // attribute or a value of another type aborts the whole read, so a partly filled bean is
        // never returned.
        try {
           SourceTaskMetrics resultSourceTaskMetrics = new SourceTaskMetrics();

           resultSourceTaskMetrics.setPollBatchAvgTimeMs((Double) connectorJmxConnection.getAttribute(objectName, "poll-batch-avg-time-ms"));
           resultSourceTaskMetrics.setPollBatchMaxTimeMs((Double) connectorJmxConnection.getAttribute(objectName, "poll-batch-max-time-ms"));
           resultSourceTaskMetrics.setSourceRecordActiveCount((Double) connectorJmxConnection.getAttribute(objectName, "source-record-active-count"));
           resultSourceTaskMetrics.setSourceRecordActiveCountAvg((Double) connectorJmxConnection.getAttribute(objectName, "source-record-active-count-avg"));
           resultSourceTaskMetrics.setSourceRecordActiveCountMax((Double) connectorJmxConnection.getAttribute(objectName, "source-record-active-count-max"));
           resultSourceTaskMetrics.setSourceRecordPollRate((Double) connectorJmxConnection.getAttribute(objectName, "source-record-poll-rate"));
           resultSourceTaskMetrics.setSourceRecordPollTotal((Double) connectorJmxConnection.getAttribute(objectName, "source-record-poll-total"));
           resultSourceTaskMetrics.setSourceRecordWriteRate((Double) connectorJmxConnection.getAttribute(objectName, "source-record-write-rate"));
           resultSourceTaskMetrics.setSourceRecordWriteTotal((Double) connectorJmxConnection.getAttribute(objectName, "source-record-write-total"));

           return resultSourceTaskMetrics;
        } catch (Exception e) {
            log.error("Error copying values from MBeans to CDC objects : " + e.getMessage());
			// Rethrowing the caught Exception compiles under the narrower throws clause because
			// the variable is never reassigned, so Java treats it as only the checked types the
			// try block can throw.
			throw e;
        }
     }
     
    /**
     * Method to fetch SinkTask Metrics.
     *
     * @param connector
     * @param taskId
     * @return
     */
    public SinkTaskMetrics getSinkTaskMetrics(String connector, String taskId) throws Exception {
        SinkTaskMetrics sinkTaskMetrics = null;

        try {
           String taskCountIndex = CommonConfiguration.SINK_TASK_METRICS_INDEX;
           // Same pattern shape and argument order as the source task lookup, but using the sink
           // task pattern.
           taskCountIndex = String.format(taskCountIndex, connector, taskId);
           ObjectName messageCountObj = new ObjectName(taskCountIndex);
           sinkTaskMetrics = getSinkTaskDetails(mBeanServerConnection, messageCountObj);
        } catch (Exception ex) {
           log.error("Get SinkTaskMetrics Failed:" + ex.getMessage(), ex);
           throw ex;
        }
        return sinkTaskMetrics;
     }
 
     /**
      * helper method to read the sink task attributes of the given MBean
      *
      * @param jmxConnection
      * @param objectName
      * @return
     */
     private SinkTaskMetrics getSinkTaskDetails(MBeanServerConnection jmxConnection, ObjectName objectName)
                throws AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException, IOException {
        // Fourteen attributes are read, one remote call each; as in the source helper, any failure
        // ends the read and propagates.
        try {
           SinkTaskMetrics resultSinkTaskMetrics = new SinkTaskMetrics();

           resultSinkTaskMetrics.setSinkRecordSendRate((Double) jmxConnection.getAttribute(objectName, "sink-record-send-rate"));
           resultSinkTaskMetrics.setSinkRecordSendTotal((Double) jmxConnection.getAttribute(objectName, "sink-record-send-total"));
           resultSinkTaskMetrics.setSinkRecordReadRate((Double) jmxConnection.getAttribute(objectName, "sink-record-read-rate"));
           resultSinkTaskMetrics.setSinkRecordReadTotal((Double) jmxConnection.getAttribute(objectName, "sink-record-read-total"));
           resultSinkTaskMetrics.setSinkRecordActiveCount((Double) jmxConnection.getAttribute(objectName, "sink-record-active-count"));
           resultSinkTaskMetrics.setSinkRecordActiveCountMax((Double) jmxConnection.getAttribute(objectName, "sink-record-active-count-max"));
           resultSinkTaskMetrics.setSinkRecordActiveCountAvg((Double) jmxConnection.getAttribute(objectName, "sink-record-active-count-avg"));
           resultSinkTaskMetrics.setPartitionCount((Double) jmxConnection.getAttribute(objectName, "partition-count"));
           resultSinkTaskMetrics.setOffsetCommitSeqNo((Double) jmxConnection.getAttribute(objectName, "offset-commit-seq-no"));
           resultSinkTaskMetrics.setOffsetCommitCompletionRate((Double) jmxConnection.getAttribute(objectName, "offset-commit-completion-rate"));
           resultSinkTaskMetrics.setOffsetCommitCompletionTotal((Double) jmxConnection.getAttribute(objectName, "offset-commit-completion-total"));
           resultSinkTaskMetrics.setOffsetCommitSkipRate((Double) jmxConnection.getAttribute(objectName, "offset-commit-skip-rate"));
           resultSinkTaskMetrics.setOffsetCommitSkipTotal((Double) jmxConnection.getAttribute(objectName, "offset-commit-skip-total"));
           resultSinkTaskMetrics.setPutBatchMaxTimeMs((Double) jmxConnection.getAttribute(objectName, "put-batch-max-time-ms"));

           return resultSinkTaskMetrics;
        } catch (Exception e) {
            log.error("Error copying values from MBeans to CDC objects : " + e.getMessage());
			throw e;
        }
     }

    /**
     * Method to fetch Worker Rebalance Metrics for metric type "rebalance", otherwise Worker Metrics
     * @return
     */

    public ConnectWorkerMetrics getWorkerRebalanceMetrics(String metricType) throws Exception {
        // The type is compared case-insensitively, so "Rebalance" selects rebalance metrics. Null
        // or any other text, such as "worker", falls through to general worker metrics, and both
        // results share the ConnectWorkerMetrics type.
        if(metricType != null && metricType.equalsIgnoreCase("rebalance")){
            WorkerRebalanceMetrics resultWorkerRebalanceMetrics = null;
            try {
                // Used as is with no formatting, because these metrics belong to the worker rather
                // than to a connector or task. This call therefore takes no connector or task
                // arguments.
                String taskCountIndex = CommonConfiguration.CONNECT_WORKER_REBALANCE_METRICS_INDEX;
                ObjectName messageCountObj = new ObjectName(taskCountIndex);
                resultWorkerRebalanceMetrics = getWorkerRebalanceDetails(mBeanServerConnection, messageCountObj);
            } catch (Exception ex) {
                log.error("Get WorkerRebalanceMetrics Failed:" + ex.getMessage(), ex);
                throw ex;
            }
            // Returned as the common interface, so callers that need the rebalance fields must
            // cast to WorkerRebalanceMetrics.
            return resultWorkerRebalanceMetrics;
        }else{
            WorkerMetrics resultWorkerMetrics = null;
            try {
                String taskCountIndex = CommonConfiguration.CONNECT_WORKER_METRICS_INDEX;
                ObjectName messageCountObj = new ObjectName(taskCountIndex);
                resultWorkerMetrics = getWorkerDetails(mBeanServerConnection, messageCountObj);
            } catch (Exception ex) {
                log.error("Get WorkerMetrics Failed:" + ex.getMessage(), ex);
                throw ex;
            }
            return resultWorkerMetrics;
        }
    }
    
        /**
         * helper method to read the worker rebalance attributes of the given MBean
         *
         * @param connectorJmxConnection
         * @param objectName
         * @return
        */
    private WorkerRebalanceMetrics getWorkerRebalanceDetails(MBeanServerConnection connectorJmxConnection, ObjectName objectName)
            throws AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException, IOException {
        try {
            WorkerRebalanceMetrics resultWorkerRebalanceMetrics = new WorkerRebalanceMetrics();

            // The leader name is the one attribute read as a String; every other value is cast to
            // Double.
            resultWorkerRebalanceMetrics.setLeaderName((String) connectorJmxConnection.getAttribute(objectName, "leader-name"));
            resultWorkerRebalanceMetrics.setEpoch((Double) connectorJmxConnection.getAttribute(objectName, "epoch"));
            resultWorkerRebalanceMetrics.setCompletedRebalancesTotal((Double) connectorJmxConnection.getAttribute(objectName, "completed-rebalances-total"));
            resultWorkerRebalanceMetrics.setRebalancing((Double) connectorJmxConnection.getAttribute(objectName, "rebalancing"));
            resultWorkerRebalanceMetrics.setRebalanceMaxTimeMs((Double) connectorJmxConnection.getAttribute(objectName, "rebalance-max-time-ms"));
            resultWorkerRebalanceMetrics.setRebalanceAvgTimeMs((Double) connectorJmxConnection.getAttribute(objectName, "rebalance-avg-time-ms"));
            resultWorkerRebalanceMetrics.setTimeSinceLastRebalanceMs((Double) connectorJmxConnection.getAttribute(objectName, "time-since-last-rebalance-ms"));

            return resultWorkerRebalanceMetrics;
        } catch (Exception e) {
            log.error("Error copying values from MBeans to CDC objects : " + e.getMessage());
			throw e;
        }
    }
 
     /**
      * helper method to read the worker attributes of the given MBean
      *
      * @param connectorJmxConnection
      * @param objectName
      * @return
     */
     private WorkerMetrics getWorkerDetails(MBeanServerConnection connectorJmxConnection, ObjectName objectName)
                throws AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException, IOException {
        // Reads twelve attributes covering connector and task counts and startup attempts,
        // successes and failures, each with its own remote call.
        try {
           WorkerMetrics resultWorkerMetrics = new WorkerMetrics();
           
           resultWorkerMetrics.setConnectorCount((Double) connectorJmxConnection.getAttribute(objectName, "connector-count"));
	          resultWorkerMetrics.setConnectorStartupAttemptsTotal((Double) connectorJmxConnection.getAttribute(objectName, "connector-startup-attempts-total"));
	          resultWorkerMetrics.setConnectorStartupFailurePercentage((Double) connectorJmxConnection.getAttribute(objectName, "connector-startup-failure-percentage"));
	          resultWorkerMetrics.setConnectorStartupFailureTotal((Double) connectorJmxConnection.getAttribute(objectName, "connector-startup-failure-total"));
	          resultWorkerMetrics.setConnectorStartupSuccessPercentage((Double) connectorJmxConnection.getAttribute(objectName, "connector-startup-success-percentage"));
	          resultWorkerMetrics.setConnectorStartupSuccessTotal((Double) connectorJmxConnection.getAttribute(objectName, "connector-startup-success-total"));
	          resultWorkerMetrics.setTaskCount((Double) connectorJmxConnection.getAttribute(objectName, "task-count"));
	          resultWorkerMetrics.setTaskStartupAttemptsTotal((Double) connectorJmxConnection.getAttribute(objectName, "task-startup-attempts-total"));
	          resultWorkerMetrics.setTaskStartupFailurePercentage((Double) connectorJmxConnection.getAttribute(objectName, "task-startup-failure-percentage"));
	          resultWorkerMetrics.setTaskStartupFailureTotal((Double) connectorJmxConnection.getAttribute(objectName, "task-startup-failure-total"));
	          resultWorkerMetrics.setTaskStartupSuccessPercentage((Double) connectorJmxConnection.getAttribute(objectName, "task-startup-success-percentage"));
	          resultWorkerMetrics.setTaskStartupSuccessTotal((Double) connectorJmxConnection.getAttribute(objectName, "task-startup-success-total"));

           return resultWorkerMetrics;
        } catch (Exception e) {
            // Logged without the stack trace; the public getter logs again with it before
            // rethrowing.
            log.error("Error copying values from MBeans to CDC objects : " + e.getMessage());
			throw e;
        }
     }

    /**
     * Looks up the task's current status only to learn which worker runs it, then calls that
     * worker's task_internal_status endpoint over plain HTTP, using the worker id as the URL
     * authority. For connector c1 and task 0 the path is
     * /connectors/c1/tasks/0/task_internal_status. A 200 response is returned as is; any other
     * status yields null, so callers must handle null.
     */
    public Response getSourceTaskStatus(String connector, Integer taskId, HttpHeaders headers, WorkerConfig config) {
        //Find out which worker.
        ConnectorStateInfo.TaskState state = herder.taskStatus(new ConnectorTaskId(connector,taskId));
        String workerId = state.workerId();
        String url = "/connectors/"+connector+"/tasks/"+taskId+"/task_internal_status";
        String server = "http://"+workerId;
        // A new client is created and initialised for each call and shut down on both return
        // paths.
        ConnectorClient connectorClient = new ConnectorClient();
        connectorClient.init();
        // The request body is null for this GET, and the call goes to the owning worker's address
        // rather than to the local one.
        Response response = connectorClient.makeRestCall(url, "GET", null , server);
        if(response.getStatus() == 200) {
            connectorClient.shutdown();
            return response;
        }
        connectorClient.shutdown();
        return null;
    }

    /**
     * Turns a JSON object of identifier names and values into IdentifierInfo entries. The input
     * must not be null; the text "null", in any letter case, yields an empty list.
     */
    public static List<IdentifierInfo> getIdentifierList(String json) {
        List<IdentifierInfo> identifierInfoListData = new ArrayList<IdentifierInfo>(); 
        if (!json.equalsIgnoreCase("null")) {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> map = new HashMap<String, String>();
            try {
                // A parse failure is only logged, so the map stays empty and an empty list is
                // returned. Jackson's default map keeps the JSON key order, so the list follows
                // that order.
                map = mapper.readValue(json, Map.class);
            } catch (JsonProcessingException e) {
                log.error("Error Processing json Identifier String for Task Status " + e.getMessage());
            }

            // Each entry becomes one IdentifierInfo in iteration order, so an empty JSON object {}
            // gives an empty list.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                IdentifierInfo identifierInfo = new IdentifierInfo();
                identifierInfo.setName(entry.getKey());
                // The raw Map may hold numbers or other JSON types despite its declared value
                // type. String.valueOf renders each as text, so {"scn": 42} gives the value "42".
                identifierInfo.setValue(String.valueOf(entry.getValue()));
                identifierInfoListData.add(identifierInfo);
            }
        }
        return identifierInfoListData;
    }
}
