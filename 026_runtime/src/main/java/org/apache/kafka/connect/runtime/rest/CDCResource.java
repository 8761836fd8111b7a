/*
 * Adds REST endpoints under /api/v1/cdl to a Kafka Connect worker: fetching a task's logs from the
 * worker that runs it, paging through a connector's dead letter queue topic, replaying records
 * into a replay topic, and setting per-connector status entries. Every handler first passes the
 * connector name to EndpointInputValidator. The DLQ read and replay handlers then look the
 * connector up through the Herder, read bootstrap servers from the WorkerConfig, and open a
 * short-lived Kafka consumer or producer for that one request. Most error responses use the map
 * from getResponseData, with error_code and message keys.
 */
package org.apache.kafka.connect.runtime.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.common.util.ConnectorStatusUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.connect.errors.NotFoundException;
import org.apache.kafka.connect.runtime.Herder;
import org.apache.kafka.connect.runtime.WorkerConfig;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorStateInfo;
import org.apache.kafka.connect.util.ConnectorTaskId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v1/cdl")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CDCResource {

    private static final Logger log = LoggerFactory.getLogger(CDCResource.class);

    /**
     * Sentinel message, like CONNECTOR_UNAVAILABLE below, that getResponse compares against to
     * choose which 404 body to return.
     */
    private static final String BOOTSTRAP_EMPTY = "BOOTSTRAP EMPTY";
    private static final String BOOTSTRAP_SERVERS_CONFIG = CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;
    /**
     * Consumer group shared by every DLQ read request. Auto-commit is off and the start offset is
     * set by seek, so the group is there because subscribe needs a group id.
     */
    private static final String GROUP_ID_CONFIG_DLQ_READER = "connect-cluster-dlq-reader";
    /**
     * Header keys that Kafka Connect writes on dead-letter records to describe the failure and the
     * source topic, partition and offset; the DLQ reader copies them into each result entry.
     */
    private static final String CONNECT_ERROR_EXCEPTION_MESSAGE = "__connect.errors.exception.message";
    private static final String CONNECT_ERROR_TOPIC = "__connect.errors.topic";
    private static final String CONNECT_ERROR_TOPIC_PARTITION = "__connect.errors.partition";
    private static final String CONNECT_ERROR_TOPIC_OFFSET = "__connect.errors.offset";
    /**
     * Leading byte that getSchemaId checks before reading a four-byte schema id from a payload.
     */
    private static final byte MAGIC_BYTE = 0x0;
    private static final String CONNECTOR_UNAVAILABLE = "CONNECTOR UNAVAILABLE";

    /**
     * Used to look up connector configs and task status; the connector's own config supplies the
     * DLQ and replay topic names.
     */
    private final Herder herder;
    private final WorkerConfig config;

    public CDCResource(Herder herder, WorkerConfig config) throws IOException {
        this.herder = herder;
        this.config = config;
    }

    /**
     * Finds the worker that runs the task, unless worker_id is given, and proxies a GET to that
     * worker's viewlogs endpoint. The body is passed through only on HTTP 200.
     */
    @GET
    @Path("/connectors/{connector_name}/tasks/{task_id}/logs")
    public Response getLogsForATask(@PathParam("connector_name") String connectorName,
                                    @PathParam("task_id") String taskID, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate,
                                    @Context HttpHeaders headers, @QueryParam("worker_id") String workerID) {

        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put("connector_name", connectorName);

        // Only the connector name goes through the validator; task_id is checked separately below
        // because it must be numeric.
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

        // Rejects task ids with non-digit characters, such as "-1" or "2a", before
        // Integer.parseInt runs on them.
        if (!StringUtils.isNumeric(taskID)) {
            return buildResponse(EndpointInputValidator.getNumericViolationMessage("task_id", taskID));
        }

        try {
            // An unknown connector or task surfaces as NotFoundException and becomes a 404. This
            // lookup runs even when worker_id is supplied, so a missing task is reported either
            // way.
            ConnectorStateInfo.TaskState state = herder.taskStatus(new ConnectorTaskId(connectorName, Integer.parseInt(taskID)));
            // A worker_id query parameter overrides the worker recorded in the task state.
            if (workerID == null || workerID.isEmpty()) {
                workerID = state.workerId();
            }

        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Logs Not found for Connector: " + connectorName + ", Task: " + taskID + ", Reason: Task not found")
                    .build();
        }

        String url;
        // The date range is forwarded only when both dates are non-empty; a single date on its own
        // is dropped and the unfiltered URL is used.
        if (startDate != null && !startDate.isEmpty() && endDate != null && !endDate.isEmpty()) {
            url = "http://" + workerID + "/connectors/" + connectorName + "/tasks/" + taskID + "/viewlogs?start_date="
                    + URLEncoder.encode(startDate, StandardCharsets.UTF_8) + "&end_date=" + URLEncoder.encode(endDate, StandardCharsets.UTF_8);
        } else {
            url = "http://" + workerID + "/connectors/" + connectorName + "/tasks/" + taskID + "/viewlogs";
        }

        // The caller's HTTP headers are forwarded to the target worker through RestClient.
        RestClient.HttpResponse<Object> response = new RestClient(config).httpRequest(url, "GET", headers, null,
                new TypeReference<Object>() {
                });

        // Any non-200 status from the remote worker still yields 200 here, with an empty object as
        // the body.
        Object logs = new Object();
        if (response.status() == 200) {
            logs = response.body();
        }

        return Response.status(Response.Status.OK)
                .entity(logs)
                .build();
    }

    /**
     * Wraps a validation message in a 400 response; only the numeric task_id check uses it.
     */
    private Response buildResponse(String errorMsg) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(errorMsg)
                .build();
    }

    /*
     * API Path    : /api/v1/cdl/connectors/{connector_name}/dlq_events?page_number=1&page_size=5
     * Example Path: http://ip:port/api/v1/cdl/connectors/source-oracle-postgres/dlq_events?page_number=1&page_size=5
     * */

    @GET
    @Path("/connectors/{connector_name}/dlq_events")
    public Response getErrorQueueEvents(@PathParam("connector_name") String connectorName,
                                        @QueryParam("page_size") int pageSize, @QueryParam("page_number") int pageNumber) {
        // Basic validation runs first, but its result is returned only after the page checks. A
        // negative page_size or page_number therefore throws BadRequestException even when the
        // connector is missing.
        Response response = performBasicValidations(connectorName);
        if(pageSize < 0){
            throw new BadRequestException("page_size must not be negative");
        }
        if(pageNumber < 0){
            throw new BadRequestException("page_number must not be negative");
        }
        if (response != null) {
            return response;
        }
        Map<Integer, Map<String, Object>> logs = new HashMap<>();
        List<String> bootstrap = config.getList(BOOTSTRAP_SERVERS_CONFIG);
        String topic = herder.connectorInfo(connectorName)
                .config().get("errors.deadletterqueue.topic.name");
        Properties consumerConfigProps = new Properties();
        initConsumerConfigs(consumerConfigProps, bootstrap, pageSize);
        // Start offset of the requested page on partition 0. For example, page_size 5 with
        // page_number 3 gives 5 * (3 - 1) = 10; page_number 0 or 1 gives 0. Multiplying by 1L
        // keeps the product in long range.
        long offsetBegin = 1L *pageSize * (Math.max(pageNumber, 1) - 1);
        try (Consumer<String, String> consumer =
                    new KafkaConsumer(consumerConfigProps)) {
            // Only partition 0 of the DLQ topic has a start offset. Other assigned partitions are
            // read from wherever the consumer would otherwise start.
            Map<TopicPartition, Long> partitionOffsetMap = new HashMap<TopicPartition, Long>() {{
                put(new TopicPartition(topic, 0), offsetBegin);
            }};
            // The seek is done in onPartitionsAssigned because partitions are assigned only inside
            // poll. Seeking before the first poll would hit a partition the consumer does not yet
            // own.
            consumer.subscribe(Collections.singletonList(topic), new ConsumerRebalanceListener() {
                @Override
                public void onPartitionsRevoked(Collection<TopicPartition> collection) {
                }
                @Override
                public void onPartitionsAssigned(Collection<TopicPartition> collection) {
                    for (TopicPartition tp: collection) {
                        Long offset = partitionOffsetMap.get(tp);
                        if (offset != null) {
                            consumer.seek(tp, offset);
                        }
                    }
                }
            });
            // A single poll with a one-second timeout makes up the whole page. max.poll.records
            // caps it at page_size when that is positive, and it may hold fewer records if data
            // arrives slowly.
            ConsumerRecords<String, String> consumerRecords = consumer.poll(Duration.ofMillis(1000L));
            consumerRecords.forEach(record -> {
                // Null or empty values are skipped, so getSchemaId always gets at least one byte.
                if (null == record.value() || record.value().isEmpty()) {
                    return;
                }
                Map<String, Object> recordMap = new HashMap<>();
                // The schemaId entry is added only when the payload starts with MAGIC_BYTE;
                // otherwise the value map holds just the payload.
                int id = getSchemaId(record.value());
                Map<String, String> data = new HashMap<>();
                if(id != -1) {
                    data.put("schemaId", id+"");
                }
                data.put("payload", record.value());
                recordMap.put("value", data);
                // Header bytes are decoded with the platform default charset; only the four
                // error-context keys are copied into the entry.
                record.headers().forEach(header -> {
                    if(header.key().equals(CONNECT_ERROR_EXCEPTION_MESSAGE)){
                        recordMap.put("error_message", new String(header.value()));
                    }
                    if(header.key().equals(CONNECT_ERROR_TOPIC)){
                        recordMap.put("topic", new String(header.value()));
                    }
                    if(header.key().equals(CONNECT_ERROR_TOPIC_PARTITION)){
                        recordMap.put("topic_partition", new String(header.value()));
                    }
                    if(header.key().equals(CONNECT_ERROR_TOPIC_OFFSET)){
                        recordMap.put("topic_offset", new String(header.value()));
                    }
                });
                // Keys run 1, 2, 3, … in poll order, so the first record in the page has key 1.
                logs.put(logs.size() + 1, recordMap);
            });
            consumer.close();
        } catch (Exception e) {
            log.error("Failed to replay dlq messages: {}", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(getResponseData(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage()))
                .build();
        }
        return Response.status(Response.Status.OK)
                .entity(logs)
                .build();
    }

    /**
     * Returns a ready 404 response for the first failing check (unknown connector, empty bootstrap
     * list, blank DLQ topic), or null when the DLQ can be read.
     */
    private Response performBasicValidations(String connectorName) {
        Map<String, String> paramToValue = new HashMap<>();
        paramToValue.put("connector_name", connectorName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValue);
        ConnectorInfo connectorInfo = herder.connectorInfo(connectorName);

        if (connectorInfo == null) {
            return getResponse(CONNECTOR_UNAVAILABLE);
        }

        List<String> bootstrap = config.getList(BOOTSTRAP_SERVERS_CONFIG);
        if (bootstrap.isEmpty()) {
            return getResponse(BOOTSTRAP_EMPTY);
        }

        String topic = connectorInfo.config().get("errors.deadletterqueue.topic.name");
        if (StringUtils.isBlank(topic)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(getResponseData(Response.Status.NOT_FOUND,
                            "Dead Letter Queue is not configured for the connector: " + connectorName))
                    .build();
        }

        return null;
    }

    /**
     * Fills the consumer properties: string deserializers, the shared group id and no auto-commit.
     * Offsets are never committed, so each request positions itself by seek.
     */
    private void initConsumerConfigs(Properties consumerConfigProps, List<String> bootstrap, int pageSize) {
        consumerConfigProps.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap.stream().collect(Collectors.joining(",")));
        consumerConfigProps.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        consumerConfigProps.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        consumerConfigProps.put(ConsumerConfig.GROUP_ID_CONFIG, GROUP_ID_CONFIG_DLQ_READER);
        consumerConfigProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        // When page_size is 0, max.poll.records keeps the Kafka default, and offsetBegin is 0
        // because the multiplier is 0.
        if (pageSize > 0) {
            consumerConfigProps.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, pageSize);
        }
        // The Kerberos domain is taken from the environment only when it is set and non-blank,
        // matching the producer setup in replay.
        String kerbDomainName = System.getenv("KERBEROS_DOMAIN_NAME");
        if (StringUtils.isNotBlank(kerbDomainName)) {
            consumerConfigProps.put("kerberos.domain.name", kerbDomainName);
        }
    }

    /**
     * Sends each submitted record's value to the connector's replay topic and returns how many
     * sends the broker acknowledged. The payload groups are keyed by arbitrary names, and each
     * group holds a list of single-value maps.
     */
    @POST
    @Path("/connectors/{connector_name}/dlq_replay")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response replay(@PathParam("connector_name") String connectorName,
                           Map<String, List<Map<String, String>>> payloads) {
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put("connector_name", connectorName);

        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

        ConnectorInfo connectorInfo = herder.connectorInfo(connectorName);

        if (connectorInfo == null) {
            return getResponse(CONNECTOR_UNAVAILABLE);
        }

        List<String> bootstrap = config.getList(BOOTSTRAP_SERVERS_CONFIG);
        if (bootstrap.isEmpty()) {
            return getResponse(BOOTSTRAP_EMPTY);
        }

        // Replay writes to errors.deadletterqueue.replay.topic.name, a different key from the DLQ
        // topic that getErrorQueueEvents reads.
        String topic = connectorInfo.config().get("errors.deadletterqueue.replay.topic.name");
        if (StringUtils.isBlank(topic)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(getResponseData(Response.Status.NOT_FOUND,
                            "Dead Letter Queue is not configured for the connector: " + connectorName))
                    .build();
        }
        Properties producerConfigProps = new Properties();

        producerConfigProps.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap.stream().collect(Collectors.joining(",")));
        producerConfigProps.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        producerConfigProps.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        String kerbDomainName = System.getenv("KERBEROS_DOMAIN_NAME");
        if (StringUtils.isNotBlank(kerbDomainName)) {
            producerConfigProps.put("kerberos.domain.name", kerbDomainName);
        }
        // A new producer is created for each request and closed in the finally block, even if a
        // send throws.
        Producer<String, String> producer = new KafkaProducer<>(producerConfigProps);
        AtomicInteger processCounter = new AtomicInteger(0);

        try {
            payloads.values().forEach(group -> {
                group.forEach((record) -> {
                    // Only the first value of each record map is sent, with a null key. For a map
                    // with more than one entry, which value is first depends on the map's
                    // iteration order.
                    producer.send(new ProducerRecord<>(topic, null, (String) record.values().toArray()[0]),
                            (metadata, exception) -> {
                                if (exception == null) {
                                    processCounter.incrementAndGet();
                                } else {
                                    log.error("Failed to replay dlq message: {}", exception.getMessage());
                                }
                            });
                });
            });
        } finally {
            // KafkaProducer.close waits for outstanding sends to finish, so the callbacks have run
            // and the counter is final before it is read below.
            producer.close();
        }
        // The body counts only acknowledged sends. If 3 of 5 records fail, the response is 200
        // with body 2, and the failures are only logged.
        return Response.status(Response.Status.OK).entity(processCounter.get()).build();
    }

    /**
     * Builds the error body used across this resource, with error_code holding the numeric status
     * as a string (for example "404") and message holding the text.
     */
    private Map<String,String> getResponseData(Response.Status statusCode, String message) {
        Map<String,String> response = new HashMap<>();
        response.put("error_code", String.valueOf(statusCode.getStatusCode()));
        response.put("message", message);
        return response;
    }

    /**
     * Reads the schema id from a payload that starts with MAGIC_BYTE by taking the next four bytes
     * as a big-endian int. For example, bytes 00 00 00 00 07 give 7. Any other first byte returns
     * -1.
     */
    private int getSchemaId(String payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload.getBytes());
        int id = -1;
        // capture the first 5 bytes of the Avro
        if (buffer.get() == MAGIC_BYTE) {
            id = buffer.getInt();
        }
        return id;
    }

    /**
     * Only CONNECTOR_UNAVAILABLE (compared ignoring case) gets the unknown-connector text; every
     * other message falls through to the bootstrap-empty text. Both cases return 404.
     */
    private Response getResponse(String errMsg) {
        if (errMsg.equalsIgnoreCase(CONNECTOR_UNAVAILABLE)) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(getResponseData(Response.Status.NOT_FOUND,
                            "Not Such Connector is present, Please check connector name"))
                    .build();
        }
        return Response.status(Response.Status.NOT_FOUND)
                .entity(getResponseData(Response.Status.NOT_FOUND,
                        "Bootstrap Server config is Empty"))
                .build();
    }


    /**
     * Removes the connector's entry from ConnectorStatusUtil. The request body is accepted but not
     * read.
     */
    @POST
    @Path("/connectors/{connector_name}/cdlstop")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response connectorStop(@PathParam("connector_name") String connectorName,
                                  Map<String, String> payloads) {
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put("connector_name", connectorName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
        //call function to change status
        ConnectorStatusUtil.removeData(connectorName);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Stores true for the connector in ConnectorStatusUtil; as with cdlstop, the body is ignored.
     */
    @POST
    @Path("/connectors/{connector_name}/cdlstart")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response connectorStart(@PathParam("connector_name") String connectorName
                     , Map<String, String> payloads){
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put("connector_name", connectorName);
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);
        //call function to change status
        ConnectorStatusUtil.putData(connectorName,true);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Stores the body's "status" value against the connector name as given; a body without that
     * key stores null.
     */
    @PUT
    @Path("/connectors/{connector_name}/auto_schema/status")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateSchemaAutoCreationStatus(@PathParam("connector_name") String connectorName,
                                                   Map<String, String> payloads) {
        Map<String, String> paramToValueMap = new HashMap<>();
        paramToValueMap.put("connector_name", connectorName);

        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(paramToValueMap);

        //call function to change status
        ConnectorStatusUtil.SCHEMA_CREATION_STATUS.put(connectorName, payloads.get("status"));
        return Response.status(Response.Status.OK).build();

    }
}
