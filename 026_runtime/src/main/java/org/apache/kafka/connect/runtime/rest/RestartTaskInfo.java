/*
 * Restarts one connector task by sending a POST to the worker that runs it, with restart data
 * about the task's failed record. restartTask asks the herder which worker holds the task, then
 * loads stored identifiers through the connector client. If that reply carries no id, it falls
 * back to the worker's cache_details endpoint. A request body, when given, is validated and used
 * as the restart data instead, and for mysql or postgresql types its identifier must equal the
 * stored failed identifier. The worker's reply becomes a success or failure message.
 */
package org.apache.kafka.connect.runtime.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.metadata.models.ConnectorTaskData;
import com.huawei.cdc.common.task.RestartTaskResponse;
import com.huawei.cdc.common.util.RestartTaskUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.runtime.Herder;
import org.apache.kafka.connect.runtime.model.task.RestartTaskRequestValidator;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorStateInfo;
import org.apache.kafka.connect.util.ConnectorTaskId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestartTaskInfo {

    private final Herder herder;
    /**
     * Replaced by a fresh, initialized client on each restartTask call; restartTaskResponse and
     * getCacheDetails read this field, so they only work after restartTask has set it.
     */
    private ConnectorClient connectorClient;

    public RestartTaskInfo(Herder herder) {
        this.herder = herder;
    }

    public static final Logger log = LoggerFactory.getLogger(RestartTaskInfo.class);

    /**
     * A rejected restart comes back as a message, not an exception. ConfigException is thrown when
     * the body's identifier does not match the stored one for mysql or postgresql, and IOException
     * when the body cannot be read as a JSON object.
     */
    public String restartTask(String connector, Integer taskId, HttpHeaders headers, byte[] requestBody) throws IOException {
        connectorClient = new ConnectorClient();
        connectorClient.init();

        //Get the worker running the task, then the task details from the repository
        ConnectorStateInfo.TaskState state = herder.taskStatus(new ConnectorTaskId(connector, taskId));
        String workerId = state.workerId();
        // The repository lookup takes the task id as a string, for example 3 becomes "3".
        RestartTaskResponse restartTaskResponseData = getTaskDetailsFromRepository(connectorClient, connector, String.valueOf(taskId));

        //Updating Restart Data based on Repository
        ConnectorTaskData restartData = updateRestartTaskData(restartTaskResponseData, workerId, connector, taskId);

        // Stays null when there is no body and no stored or cached data, and the restart call then
        // sends no body.
        ConnectorTaskData restartDataBody = null;

        // An empty array means the caller sent no body; the array itself must not be null.
        if (requestBody.length > 0) {
            Map<String, Object> identifierMap = new ObjectMapper ().readValue(requestBody, new TypeReference<Map<String, Object>>(){});
            RestartTaskRequestValidator.validateBasicParameters(identifierMap);
            restartDataBody = RestartTaskUtils.parseIdentifierMap(identifierMap);
            // The type check ignores case. Example: stored type "MySQL" with failed identifier X
            // and a body whose identifier is Y is rejected. For other types, or when no stored
            // data exists, the parsed body is used unchecked.
            if (restartData != null
                    && (restartData.getType().equalsIgnoreCase("mysql") || restartData.getType().equalsIgnoreCase("POSTGRESQL"))
                    && !restartData.getFailedRecordIdentifier().equals(restartDataBody.getIdentifierJson())) {
                throw new ConfigException("Cannot start task :" + taskId + " of Connector " + connector + " , Invalid Request Body");
            }
        } else if (restartData != null) {
            // Without a body, the stored failed identifier is sent back as the identifier,
            // together with the stored type.
            restartDataBody = new ConnectorTaskData();
            restartDataBody.setType(restartData.getType());
            restartDataBody.setIdentifierJson(restartData.getFailedRecordIdentifier());
        }

        Response restartTaskResponse = restartTaskResponse(workerId, connector, taskId, restartDataBody);

        // A non-200 reply leaves this map empty. Any reply without the status STARTED reaches the
        // last return, which reports a failed restart.
        Map responseCall = new LinkedHashMap<>();
        if (restartTaskResponse.getStatus() == 200) {
            responseCall = restartTaskResponse.readEntity(Map.class);
        }
        if (responseCall.containsKey("status")) {
            if (responseCall.get("status").toString().equalsIgnoreCase("STARTED")) {
                return "Task " +taskId + " of connector " + connector + " has successfully restarted";
            }
        }
        return "Task " +taskId + " of connector " + connector + " has failed to restart . Please check task status for more details.";
    }

    /**
     * Posts to the worker's restart_internal_task endpoint, using the JSON from getJSONString, or
     * a null body when there is no restart data.
     */
    private Response restartTaskResponse(String workerId, String connector, Integer taskId, ConnectorTaskData restartDataBody) {
        String body = null;
        if (restartDataBody != null) {
            body = restartDataBody.getJSONString();
        }
        String url = "/connectors/" + connector + "/tasks/" + taskId + "/restart_internal_task";
        String server = "http://" + workerId;
        return connectorClient.makeRestCall(url, "POST", body, server);
    }

    /**
     * The reply is always read as RestartTaskResponse; no status code is checked here.
     */
    private RestartTaskResponse getTaskDetailsFromRepository(ConnectorClient connectorClient, String connector, String taskId) {
        return connectorClient.getLastProcessedIdentifiers(connector, taskId).readEntity(RestartTaskResponse.class);
    }

    private ConnectorTaskData updateRestartTaskData(RestartTaskResponse restartTaskResponse, String workerId,  
            String connector, Integer taskId) {
        // Updating Restart Data based on Repository, falling back to the worker's cache
        ConnectorTaskData restartData = null;
        // A non-null id marks a stored record, whose type and both identifiers are copied over.
        if (restartTaskResponse.getId() != null) {
            restartData = new ConnectorTaskData();
            restartData.setType(restartTaskResponse.getType());
            restartData.setLastProcessedRecordIdentifier(restartTaskResponse.getLastProcessedRecordIdentifier());
            restartData.setFailedRecordIdentifier(restartTaskResponse.getFailedRecordIdentifier());
        } else {
            // When the cache call does not return 200, the map stays empty and getRestartData
            // yields null.
            Response cacheResponse = getCacheDetails(workerId, connector, taskId);
            Map cacheResponseCall = new LinkedHashMap<>();
            if (cacheResponse.getStatus() == 200) {
                cacheResponseCall = cacheResponse.readEntity(Map.class);
            }
            restartData = getRestartData(cacheResponseCall);
        }
        return restartData;

    }

    /**
     * Returns null unless both identifier entries are present. Each identifier is cut at its first
     * "~", so "abc~5" becomes "abc". A missing type entry becomes the string "null" through
     * String.valueOf.
     */
    private ConnectorTaskData getRestartData(Map cacheResponseCall) {
        ConnectorTaskData restartData = null;
        if (cacheResponseCall != null && cacheResponseCall.get("failed_identifier") != null && cacheResponseCall.get("last_identifier") != null) {
            restartData = new ConnectorTaskData();
            restartData.setLastProcessedRecordIdentifier(cacheResponseCall.get("failed_identifier").toString().split("~")[0]);
            restartData.setFailedRecordIdentifier(cacheResponseCall.get("last_identifier").toString().split("~")[0]);
            restartData.setType(String.valueOf(cacheResponseCall.get("type")));
        }
        return restartData;
    }

    /**
     * Asks the worker for its cached identifiers for the task with a bodyless POST.
     */
    private Response getCacheDetails(String workerId, String connector, Integer taskId) {
        String url = "/connectors/" + connector + "/tasks/" + taskId + "/cache_details";
        String server = "http://" + workerId;
        return connectorClient.makeRestCall(url, "POST", null, server);
    } 
}
