/*
 * Serves extra REST endpoints under /connectors that restart single connector tasks, read their
 * cached identifiers, status, metrics and logs, and clear per-execution caches. Each handler
 * checks its path parameters with EndpointInputValidator or validateNumeric before doing any work.
 * It then either reads from SourceTaskInfoCache and the helpers built in the constructor, or asks
 * the Herder to act. Restart handlers first store restart hints in SourceTaskInfoCache, then call
 * herder.restartTask and block in completeOrForwardRequest, which forwards to the leader when the
 * herder names another target. Two of them then poll the cache through awaitStatusLeavingNew to
 * report whether the restart started or failed.
 */
package org.apache.kafka.connect.runtime.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.SourceTaskInfoCache;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.common.task.RestartTaskResponse;
import com.huawei.cdc.common.util.RestartTaskUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.runtime.Herder;
import org.apache.kafka.connect.runtime.WorkerConfig;
import org.apache.kafka.connect.runtime.distributed.RebalanceNeededException;
import org.apache.kafka.connect.runtime.distributed.RequestTargetException;
import org.apache.kafka.connect.runtime.logutil.LogParser;
import org.apache.kafka.connect.runtime.model.metrics.SinkTaskAndTableMetrics;
import org.apache.kafka.connect.runtime.model.metrics.SourceTaskAndTableMetrics;
import org.apache.kafka.connect.runtime.model.task.IdentifierInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorStateInfo;
import org.apache.kafka.connect.runtime.rest.errors.ConnectRestException;
import org.apache.kafka.connect.util.ConnectorTaskId;
import org.apache.kafka.connect.util.FutureCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConnectorsResourceExtension provides a REST API to list and fetch detailed information about tasks.
 */
@Path("/connectors")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConnectorsResourceExtension {

  /**
   * 90 seconds. This bounds the wait on the herder callback in completeOrForwardRequest and the wait
   * for a restart status to leave NEW.
   */
  public static final long REQUEST_TIMEOUT_MS = 90 * 1000;
  private static final Logger log = LoggerFactory.getLogger(ConnectorsResourceExtension.class);
  /**
   * Shared with the helpers built in the constructor, and used directly for task restarts, task
   * state and connector config lookups.
   */
  private final Herder herder;
  /**
   * Worker settings, used to build the RestClient when a request is forwarded and passed to the
   * source task status lookup.
   */
  private final WorkerConfig config;
  private final JobExecutionStats jobExecutionStats;
  private final CDCMetrics cdcMetrics;
  private final RestartTaskInfo restartTaskInfo;

  /**
   * Builds all three helpers from the same herder, so they act on the same cluster view as this
   * resource.
   */
  public ConnectorsResourceExtension(Herder herder, WorkerConfig config) throws IOException {
    this.herder = herder;
    this.config = config;
    this.cdcMetrics = new CDCMetrics(herder);
    this.restartTaskInfo = new RestartTaskInfo(herder);
    this.jobExecutionStats = new JobExecutionStats(herder);
  }

  @POST
  @Path("/{connector}/tasks/{taskId}/restart_task")
  public String restartTask(final @PathParam("connector") String connector, final @PathParam("taskId") Integer taskId,
      final @Context HttpHeaders headers, final @QueryParam("forward") Boolean forward, byte[] requestBody)
      throws Exception {
    // The forward flag is not passed on; the task id, headers and raw body go to RestartTaskInfo,
    // whose string is returned as is.
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    return restartTaskInfo.restartTask(connector, taskId, headers, requestBody);
  }

  /**
   * Returns the failed and last successful identifiers cached for this task under
   * failed_identifier and last_identifier.
   */
  @POST
  @Path("/{connector}/tasks/{taskId}/cache_details")
  public Map<String, String> getCache(final @PathParam("connector") String connector,
      final @PathParam("taskId") Integer taskId, final @Context HttpHeaders headers,
      final @QueryParam("forward") Boolean forward)
  {
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    Map<String, String> identifierMap = new HashMap<>();
    // String.valueOf makes the cache key, so task 3 is looked up as "3".
    String failed = SourceTaskInfoCache.getIdentifier(connector, String.valueOf(taskId));
    String successful = SourceTaskInfoCache.getSuccessfulIdentifier(connector, String.valueOf(taskId));
    // The failed identifier and the map go to RestartTaskUtils.updateDatastoreType first, so any
    // entry it puts under the two keys below is overwritten by those puts.
    RestartTaskUtils.updateDatastoreType(failed, identifierMap);
    identifierMap.put("failed_identifier", failed);
    identifierMap.put("last_identifier", successful);
    return identifierMap;
  }


  /**
   * Restarts one task, optionally with a starting identifier in the JSON body. An empty body skips
   * parsing and only restarts; a non-empty body without type gets a 400 before anything is stored
   * or restarted.
   */
  @POST
  @Path("/{connector}/tasks/{taskId}/restart_internal_task")
  public String restartInternalTask(final @PathParam("connector") String connector,
      final @PathParam("taskId") Integer taskId, final @Context HttpHeaders headers,
      final @QueryParam("forward") Boolean forward, byte[] requestBody) throws Exception {

    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    // Stays null for an empty body; the check after the restart relies on that to skip the status
    // wait.
    Map<String, Object> identifierMap = null;
    if (requestBody.length > 0) {
      identifierMap = new ObjectMapper().readValue(requestBody, new TypeReference<Map<String, Object>>() {
      });
      if (identifierMap.get("type") == null) {
        throw new ConnectRestException(Response.Status.BAD_REQUEST, "type can not be blank");
      }
      // Only for the one type literal compared here, ignoring case, is identifierJson stored;
      // String.valueOf stores the text "null" if identifierJson is absent. Other types are parsed
      // and checked but store nothing.
      if (identifierMap.get("type").toString().equalsIgnoreCase("oracle")) {
        SourceTaskInfoCache.putRestartIdentifier(connector, String.valueOf(taskId),
            String.valueOf(identifierMap.get("identifierJson")));
      }
    }
    // The herder completes cb asynchronously; completeOrForwardRequest blocks on it for up to
    // REQUEST_TIMEOUT_MS, or forwards a POST to the leader's /restart path when this worker is not
    // the target.
    FutureCallback<Void> cb = new FutureCallback<>();
    ConnectorTaskId connectorTaskId = new ConnectorTaskId(connector, taskId);
    herder.restartTask(connectorTaskId, cb);
    completeOrForwardRequest(cb, "/connectors/" + connector + "/tasks/" + taskId + "/restart", "POST", headers,
        forward);
    if (identifierMap != null && identifierMap.get("type").toString().equalsIgnoreCase("oracle")) {
      // The same identifierJson string that was stored above is the lookup key for the status, so
      // both must be built the same way.
      String identifierJson = String.valueOf(identifierMap.get("identifierJson"));
      String status = awaitStatusLeavingNew(() -> SourceTaskInfoCache.getRestartStatusIdentifier(connector,
          String.valueOf(taskId), identifierJson));
      // A status still NEW when the wait ends, or any value other than FAILED, falls through to
      // the STARTED reply.
      if ("FAILED".equals(status)) {
        return RestartTaskUtils.jsonConverter("status", "FAILED");
      } else if ("STARTED".equals(status)) {
        return RestartTaskUtils.jsonConverter("status", "STARTED");
      }
    }
    return RestartTaskUtils.jsonConverter("status", "STARTED");
  }

  /**
   * Restarts a task from a start time, with an optional end time, read from the JSON body as
   * start.time and end.time. Both must match two digits, two digits and four digits joined by
   * dashes, then hh.mm.ss and AM or PM. The times are stored before the restart, and the reply
   * text depends on the status read back after it.
   */
  @POST
  @Path("/{connector}/tasks/{taskId}/restartByTime")
  public String restartByTime(final @PathParam("connector") String connector, final @PathParam("taskId") Integer taskId,
      final @Context HttpHeaders headers, final @QueryParam("forward") Boolean forward, byte[] requestBody)
      throws Exception {
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    String dateRegex = "^\\d{2}-\\d{2}-\\d{4} \\d{2}\\.\\d{2}\\.\\d{2} [A|P]M$";
    Map<String, Object> timeMap =
        new ObjectMapper().readValue(requestBody, new TypeReference<Map<String, Object>>() {
        });
    // String.valueOf turns a missing start.time into the text null, which is why that text is
    // rejected along with blank values.
    String startTime = String.valueOf(timeMap.get("start.time"));
    if (startTime.equals("null") || StringUtils.isBlank(startTime)) {
      throw new IllegalArgumentException("start.time can not be blank");
    } else if (!startTime.matches(dateRegex)) {
      throw new IllegalArgumentException("Format of start.time is wrong. Correct format is DD-MM-YYYY HH.MI.SS AM");
    }
    Object end = timeMap.get("end.time");
    // An absent end.time becomes the empty string, meaning no end bound; the format check and the
    // order check run only when it is non-blank.
    String endTime = end == null ? "" : String.valueOf(end);
    if (StringUtils.isNotBlank(endTime) && !endTime.matches(dateRegex)) {
      throw new IllegalArgumentException("Format of end.time is wrong. Correct format is DD-MM-YYYY HH.MI.SS AM");
    }
    // hh with aa reads a 12-hour clock, so 12.00.00 AM is midnight and 12.00.00 PM is noon. Only
    // an end strictly before the start is rejected, so equal times pass.
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh.mm.ss aa");
    if (StringUtils.isNotBlank(endTime)) {
      Date startDate = sdf.parse(startTime);
      Date endDate = sdf.parse(endTime);
      if (endDate.before(startDate)) {
        throw new IllegalArgumentException(
            "Error in restarting Task : " + taskId + " .Invalid input !! end time must come after start time");
      }
    }
    // The same start and end strings stored here are the key for the status lookup after the
    // restart.
    SourceTaskInfoCache.putRestartTime(connector, String.valueOf(taskId), startTime, endTime);
    FutureCallback<Void> cb = new FutureCallback<>();
    ConnectorTaskId connectorTaskId = new ConnectorTaskId(connector, taskId);
    herder.restartTask(connectorTaskId, cb);
    completeOrForwardRequest(cb, "/connectors/" + connector + "/tasks/" + taskId + "/restart", "POST", headers,
        forward);
    // A status still NEW when the wait ends is not FAILED, so the success message is returned for
    // it.
    String status = awaitStatusLeavingNew(() -> SourceTaskInfoCache.getRestartStatus(connector,
        String.valueOf(taskId), startTime, endTime));
    if ("FAILED".equals(status)) {
      return "Task " + taskId + " of connector " + connector + " has failed to restart at start time " + startTime
          + ". Please check task status for more details.";
    } else {
      return "Task " + taskId + " of connector " + connector + " has successfully restarted at start time " + startTime
          + ".";
    }
  }

  /** Reads the restart status until it leaves NEW or REQUEST_TIMEOUT_MS has passed; gives the last one read. */
  private static String awaitStatusLeavingNew(Supplier<String> readStatus) throws InterruptedException {
    // Polls every 100 ms, so a status that stays NEW for the full 90 seconds is read about 900
    // times before the loop gives up.
    long deadline = System.currentTimeMillis() + REQUEST_TIMEOUT_MS;
    // One read before the loop, so a status already past NEW returns without sleeping; an
    // interrupted sleep throws to the caller.
    String status = readStatus.get();
    while ("NEW".equals(status) && System.currentTimeMillis() < deadline) {
      TimeUnit.MILLISECONDS.sleep(100);
      status = readStatus.get();
    }
    return status;
  }

  /**
   * Only executionId is used; the connector segment of the path is matched but not read. A
   * non-numeric id is rejected before the cache topic is touched.
   */
  @DELETE
  @Path("/{connector}/submissions/{executionId}/delete_cache")
  public void deleteCache(final @PathParam("executionId") String executionId)
  {
    EndpointInputValidator.validateNumeric("executionId", executionId);
    jobExecutionStats.deleteCache(executionId);
  }

  /**
   * Returns summed metrics for one execution from JobExecutionStats; the connector name is
   * validated but plays no part in the lookup.
   */
  @GET
  @Path("/{connector}/submissions/{executionId}")
  public Map<String, Long> getConnectorMetrics(final @PathParam("connector") String connector,
      final @PathParam("executionId") String executionId)
  {
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    EndpointInputValidator.validateNumeric("executionId", executionId);
    return jobExecutionStats.getConnectorMetrics(executionId);
  }


  /**
   * taskId arrives as a string so validateNumeric can reply 400 for non-digit input before
   * Integer.valueOf parses it.
   */
  @GET
  @Path("/{connector}/tasks/{taskId}/task_status")
  public Object taskStatus(final @PathParam("connector") String connector, final @Context HttpHeaders headers,
      final @PathParam("taskId") String taskId)
  {
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    validateNumeric(taskId);
    return cdcMetrics.getSourceTaskStatus(connector, Integer.valueOf(taskId), headers, this.config);
  }

  /**
   * Builds a KafkaTaskStatusInfo from the herder's task state, the connector's schema config entry
   * and the cached table list. Timestamps and identifiers come from ConnectorClient when the task
   * is FAILED and from SourceTaskInfoCache otherwise.
   */
  @GET
  @Path("/{connector}/tasks/{taskId}/task_internal_status")
  public Object taskStatusInternal(final @PathParam("connector") String connector, final @Context HttpHeaders headers,
      final @PathParam("taskId") Integer taskId) {

    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    ConnectorStateInfo.TaskState state = herder.taskStatus(new ConnectorTaskId(connector, taskId));
    ConnectorInfo connectorInfo = herder.connectorInfo(connector);
    String schema = connectorInfo.config().get("schema");
    String tables = SourceTaskInfoCache.getTables(connector, String.valueOf(taskId));
    String currentTimestamp = null;
    String successfulTimestamp = null;
    List<IdentifierInfo> currentIdentifier = null;
    List<IdentifierInfo> lastProcessedIdentifier = null;
    // If the record fetched for a FAILED task has no id, all four timestamp and identifier values
    // stay null in the reply.
    if (state.state().equalsIgnoreCase("FAILED")) {
      final ConnectorClient client = new ConnectorClient();
      Response response = client.getLastProcessedIdentifiers(connector, String.valueOf(taskId));
      RestartTaskResponse restartTaskResponse = response.readEntity(RestartTaskResponse.class);
      if (restartTaskResponse.getId() != null) {
        currentTimestamp = restartTaskResponse.getCreateDate();
        successfulTimestamp = restartTaskResponse.getUpdateDate();
        currentIdentifier = CDCMetrics
            .getIdentifierList(restartTaskResponse.getLastProcessedRecordIdentifier());
        lastProcessedIdentifier = CDCMetrics
            .getIdentifierList(restartTaskResponse.getFailedRecordIdentifier());
      }
    } else {
      // Cached entries have the form identifier~timestamp: for a~b, index 0 (a) is parsed into the
      // identifier list and index 1 (b) becomes the timestamp.
      String[] currentOperationNew =
          SourceTaskInfoCache.getIdentifier(connector, String.valueOf(taskId)).split("~");
      String[] successfulOperationNew =
          SourceTaskInfoCache.getSuccessfulIdentifier(connector, String.valueOf(taskId)).split("~");
      currentTimestamp = currentOperationNew[1];
      successfulTimestamp = successfulOperationNew[1];
      currentIdentifier = CDCMetrics.getIdentifierList(currentOperationNew[0]);
      lastProcessedIdentifier = CDCMetrics.getIdentifierList(successfulOperationNew[0]);
    }

    // Argument order follows the KafkaTaskStatusInfo constructor, where the two timestamps come
    // before tables and schema.
    return new KafkaTaskStatusInfo(state.workerId(), state.id(), state.state(), currentTimestamp,
        successfulTimestamp, tables, schema, state.trace(), currentIdentifier, lastProcessedIdentifier);
  }

  private void validateNumeric(String taskId) {
    // StringUtils.isNumeric accepts only digit characters and is false for null, so signs, spaces
    // and decimal points all get a 400 with the shared numeric violation message.
    if (!StringUtils.isNumeric(taskId)) {
      throw new ConnectRestException(Response.Status.BAD_REQUEST,
          EndpointInputValidator.getNumericViolationMessage("taskId", taskId));
    }
  }

  /**
   * Returns log lines for one task, filtered by start_date and end_date, which are put into the
   * filter map even when null.
   */
  @GET
  @Path("/{connector_name}/tasks/{task_id}/viewlogs")
  public List<String> viewLogs(@PathParam("connector_name") String connectorName, @PathParam("task_id") String taskID,
      final @Context HttpHeaders headers, @QueryParam("start_date") String startDate,
      @QueryParam("end_date") String endDate)
  {
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector_name", connectorName);
    validateNumeric(taskID);
    Map<String,String> props = new HashMap<>();
    // Passes the directory holding the configured log file. For "/a/logs/c.log" this is "/a/logs".
    props.put("logPath", Paths.get(CommonConfiguration.CONNECTOR_LOG_PATH).getParent().toString());
    props.put("connector",connectorName);
    props.put("taskId",taskID);
    props.put("startDate",startDate);
    props.put("endDate",endDate);
    // LogParser is one shared instance whose filters are set per request, so registering, parsing
    // and resetting run under its lock. The finally clears the filters even when parsing throws,
    // so the next request starts without them.
    synchronized (LogParser.INSTANCE) {
      LogParser.INSTANCE.registerFilters(props);
      try {
        return LogParser.INSTANCE.parseLogs(props);
      } finally {
        LogParser.INSTANCE.resetFilters();
      }
    }
  }

  @GET
  @Path("/{connector}/tasks/{taskId}/source_task_count")
  public Object getSourceConnectorTaskCount(final @PathParam("connector") String connector,
      final @PathParam("taskId") String taskId) throws Exception {
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    validateNumeric(taskId);
    // taskId stays a string here after the digit check; CDCMetrics gets it unparsed.
    return this.cdcMetrics.getSourceTaskMetrics(connector, taskId);
  }

  @GET
  @Path("/{connector}/tasks/{taskId}/sink_task_count")
  public Object getSinkConnectorTaskCount(final @PathParam("connector") String connector,
      final @PathParam("taskId") String taskId) throws Exception {
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    validateNumeric(taskId);
    return this.cdcMetrics.getSinkTaskMetrics(connector, taskId);
  }

  @GET
  @Path("/worker/metrics")
  public Object getWorkerRebalanceMetrics(@QueryParam("metricType") String metricType) throws Exception {
    // A missing metricType is allowed and passed on as null; any value other than rebalance,
    // ignoring case, gets a 400.
    if (metricType != null && !metricType.equalsIgnoreCase("rebalance")) {
      throw new ConnectRestException(Response.Status.BAD_REQUEST, "Currently only rebalance metricType is supported");
    }
    return this.cdcMetrics.getWorkerRebalanceMetrics(metricType);
  }

  @GET
  @Path("/source/{connector}/tasks/{taskId}/metrics")
  public SourceTaskAndTableMetrics getSourceMetrics(final @PathParam("connector") String connector,
      final @PathParam("taskId") String taskId, final @Context HttpHeaders headers)
      throws Exception {
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    validateNumeric(taskId);
    // Combines the task metrics and the task status from CDCMetrics into one response, both for
    // the same connector and task.
    return new SourceTaskAndTableMetrics(this.cdcMetrics.getSourceTaskMetrics(connector, taskId),
        this.cdcMetrics.getSourceTaskStatus(connector, Integer.valueOf(taskId), headers, this.config));
  }

  @GET
  @Path("/sink/{connector}/tasks/{taskId}/metrics")
  public SinkTaskAndTableMetrics getSinkMetrics(final @PathParam("connector") String connector,
      final @PathParam("taskId") String taskId)
      throws Exception {
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("connector", connector);
    validateNumeric(taskId);
    // Unlike the source endpoint, it takes no headers and adds no task status, only the metrics.
    return new SinkTaskAndTableMetrics(this.cdcMetrics.getSinkTaskMetrics(connector, taskId));
  }

  /**
   * Waits on the herder callback and turns its outcome into a result or a REST error. The
   * translator maps a forwarded response with body type U to the T the caller returns.
   */
  private <T, U> T completeOrForwardRequest(FutureCallback<T> cb, String path, String method, HttpHeaders headers,
      Translator<T, U> translator, Boolean forward) throws Exception {
    try {
      return cb.get(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      Exception cause = (Exception) e.getCause();
      if (cause instanceof RequestTargetException) {
        // A null forward marks the first hop, so the forwarded request carries forward=true. That
        // second hop forwards with forward=false, and a request arriving with forward=false is
        // never forwarded again.
        if (forward == null || forward) {
          // the herder reported that this request must be forwarded to the leader
          // (possibly itself)
          boolean recursiveForward = forward == null;
          RequestTargetException targetException = (RequestTargetException) cause;
          String forwardUrl = UriBuilder.fromUri(targetException.forwardUrl()).path(path)
              .queryParam("forward", recursiveForward).build().toString();
          log.debug("Forwarding request {} {} {}", forwardUrl, method, null);
          // The forwarded request keeps the original headers but sends no body; the response is
          // read as U and given to the translator.
          return translator.translate(new RestClient(config).httpRequest(forwardUrl, method, headers, null, new TypeReference<U>() { }));
        } else {
          // we should find the right target for the query within two hops, so if
          // we don't, it probably means that a rebalance has taken place and we
          // need to re-issue the request with "forward=null"
          throw new ConnectRestException(Response.Status.CONFLICT.getStatusCode(),
              "Cannot complete request because of a conflicting operation (e.g. worker rebalance)");
        }
      } else if (cause instanceof RebalanceNeededException) {
        // RebalanceNeededException also maps to 409, the same status as a request that cannot be
        // forwarded.
        throw new ConnectRestException(Response.Status.CONFLICT.getStatusCode(),
            "Cannot complete request momentarily due to stale configuration (typically caused by a concurrent config change)");
      }
      // Any other cause is rethrown unchanged, so the herder's own exception reaches the REST
      // layer.
      throw cause;
    } catch (TimeoutException e) {
      // This timeout is for the operation itself. None of the timeout error codes are relevant, so
      // internal server error is the best option
      throw new ConnectRestException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Request timed out");
    } catch (InterruptedException e) {
      throw new ConnectRestException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Request interrupted");
    }
  }

  /**
   * Shorthand for callers whose forwarded response already has the result type; it uses
   * IdentityTranslator.
   */
  private <T> T completeOrForwardRequest(FutureCallback<T> cb, String path, String method, HttpHeaders headers,
      Boolean forward) throws Exception {
    return completeOrForwardRequest(cb, path, method, headers, new IdentityTranslator<T>(), forward);
  }

  /**
   * Returns the forwarded response body unchanged, for the case where U and T are the same type.
   */
  private static class IdentityTranslator<T> implements Translator<T, T> {
    @Override
    public T translate(RestClient.HttpResponse<T> response) {
      return response.body();
    }
  }

  /**
   * Converts a forwarded HTTP response with body type U into the type T the caller returns.
   */
  private interface Translator<T, U> {
    T translate(RestClient.HttpResponse<U> response);
  }
}
