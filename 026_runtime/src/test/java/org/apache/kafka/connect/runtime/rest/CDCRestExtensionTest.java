/*
 * Runs the REST endpoints added by CDCRestExtension end to end. start brings up a JMX connector
 * server, the MetadataService and a two-worker embedded Connect cluster whose workers load the
 * extension, hands their locations over as system properties, and starts a source connector whose
 * topic feeds a sink connector. Tests call endpoints over HTTP through call and json, seed topics
 * with a producer, and read static caches directly, which works because the embedded workers run
 * in this JVM. All tests share one cluster and one connector pair, so connector state and cache
 * entries carry over between them.
 */
package org.apache.kafka.connect.runtime.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.SourceTaskInfoCache;
import com.huawei.cdc.common.util.ConnectorStatusUtil;

import stubs.cdc.MetadataService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.connect.integration.TestableSinkConnector;
import org.apache.kafka.connect.integration.TestableSourceConnector;
import org.apache.kafka.connect.storage.StringConverter;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.apache.kafka.connect.util.clusters.WorkerHandle;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The endpoints of both resources, through the REST server of a two-worker Connect cluster that loads
 * CDCRestExtension, with a source and a sink connector of Connect's test jar and the metadata stand-in.
 */
class CDCRestExtensionTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static JMXConnectorServer jmx;
    private static MetadataService metadata;
    private static EmbeddedConnectCluster connect;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        // The JMX connector server exposes the platform MBean server of this JVM, and its address
        // is handed to the workers below as cdc.jmx.url.
        jmx = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://localhost"), null,
                ManagementFactory.getPlatformMBeanServer());
        jmx.start();
        metadata = new MetadataService(0);
        // The JMX, metadata and log-path locations reach the workers only as system properties,
        // which they can read because they share this JVM. The properties are set before the
        // cluster starts.
        System.setProperty("cdc.jmx.url", jmx.getAddress().toString());
        System.setProperty("cdc.metadata.url", "http://localhost:" + metadata.port());
        System.setProperty("cdc.connector.log.path", new File("target/test-connect-logs/connect.log").getAbsolutePath());
        connect = new EmbeddedConnectCluster.Builder().name("cdc").numWorkers(2)
                .workerProps(new HashMap<>(Map.of("rest.extension.classes", CDCRestExtension.class.getName()))).build();
        connect.start();
        // This property is set only after start, because the embedded broker's address exists only
        // once the cluster is up.
        System.setProperty("cdc.cache.bootstrap.servers", connect.kafka().bootstrapServers());
        // Requests go to the first worker. The trailing slash is stripped so that paths beginning
        // with / can be appended.
        url = connect.workers().iterator().next().url().toString().replaceAll("/$", "");

        connect.kafka().createTopic("src-topic");
        Map<String, String> source = new HashMap<>();
        source.put("connector.class", TestableSourceConnector.class.getName());
        source.put("tasks.max", "1");
        source.put("topic", "src-topic");
        source.put("throughput", "20");
        source.put("key.converter", StringConverter.class.getName());
        source.put("value.converter", StringConverter.class.getName());
        // schema is what task_status and the source task metrics later report as the schema name.
        source.put("schema", "inventory");
        // These topic names are the ones the dlq_events and dlq_replay endpoints use. The topics
        // themselves are created only in the dead-letter test.
        source.put("errors.deadletterqueue.topic.name", "dlq");
        source.put("errors.deadletterqueue.replay.topic.name", "replay");
        connect.configureConnector("src", source);
        connect.configureConnector("snk", Map.of("connector.class", TestableSinkConnector.class.getName(),
                "tasks.max", "1", "topics", "src-topic",
                "key.converter", StringConverter.class.getName(), "value.converter", StringConverter.class.getName()));
        // Every test assumes both connectors have their one task running before it begins.
        connect.assertions().assertConnectorAndExactlyNumTasksAreRunning("src", 1, "source not running");
        connect.assertions().assertConnectorAndExactlyNumTasksAreRunning("snk", 1, "sink not running");
    }

    @AfterAll
    static void stop() throws Exception {
        // Teardown runs in the reverse order of start, so the cluster stops while the services it
        // was given are still up.
        connect.stop();
        metadata.stop();
        jmx.stop();
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // An absolute URL is used unchanged, which lets tests reach the MetadataService or one
        // chosen worker directly.
        String target = path.startsWith("http") ? path : url + path;
        HttpRequest request = HttpRequest.newBuilder(URI.create(target)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(String method, String path, String body) throws Exception {
        HttpResponse<String> response = call(method, path, body);
        // Any status other than 200 fails with the path and body in the message, so json is only
        // for calls expected to succeed. Error codes are checked through call.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return JSON.readTree(response.body());
    }

    private static KafkaProducer<String, String> producer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", connect.kafka().bootstrapServers());
        return new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
    }

    @Test
    void taskLogsComeFromTheWorkersLogFileWithTheDateFilter() throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss");
        String range = "?start_date=" + LocalDateTime.now().minusHours(1).format(format)
                + "&end_date=" + LocalDateTime.now().plusHours(1).format(format);
        // The task's lines may not be in the log file yet, so the test polls the unfiltered
        // endpoint until it returns any.
        TestUtils.waitForCondition(() -> json("GET", "/connectors/src/tasks/0/viewlogs", null).size() > 0,
                "no log lines of the task");
        // Both the viewlogs path and the /api/v1/cdl logs path must return lines for a range of an
        // hour either side of now.
        for (String path : List.of("/connectors/src/tasks/0/viewlogs" + range, "/api/v1/cdl/connectors/src/tasks/0/logs" + range)) {
            JsonNode lines = json("GET", path, null);
            assertTrue(lines.size() > 0, path);
            // The pattern accepts [src|task-0] and [src|task-0|...], but not task-00 or another
            // connector's tag.
            lines.forEach(line -> assertTrue(line.asText().matches(".*\\[src\\|task-0[]|].*"), line.asText()));
        }
        // A range long before the cluster existed still answers 200, with an empty list.
        assertEquals(0, json("GET", "/api/v1/cdl/connectors/src/tasks/0/logs?start_date=2001-01-01-00:00:00"
                + "&end_date=2001-01-02-00:00:00", null).size());
        // A task id that is not a number is a bad request.
        assertEquals(400, call("GET", "/api/v1/cdl/connectors/src/tasks/x/logs", null).statusCode());
    }

    @Test
    void deadLetterQueueIsPagedAndReplayed() throws Exception {
        connect.kafka().createTopic("dlq");
        connect.kafka().createTopic("replay");
        try (KafkaProducer<String, String> producer = producer()) {
            for (int i = 0; i < 3; i++) {
                // Records go out with a null key. The header carries the text that the endpoint
                // returns as error_message.
                ProducerRecord<String, String> record = new ProducerRecord<>("dlq", null, "{\"n\":" + i + "}");
                record.headers().add("__connect.errors.exception.message", ("bad " + i).getBytes(StandardCharsets.UTF_8));
                producer.send(record).get();
            }
        }
        // Three events at two per page leave one event on page 2, the third one sent.
        String page2 = "/api/v1/cdl/connectors/src/dlq_events?page_number=2&page_size=2";
        // Events reach the endpoint only after they are produced and read back, so the test waits
        // for the page to fill.
        TestUtils.waitForCondition(() -> json("GET", page2, null).size() == 1, "second page never came");
        // The page is a JSON object keyed by position, not an array. Its single event sits under
        // key 1 and carries the value with n equal to 2.
        JsonNode event = json("GET", page2, null).get("1");
        assertEquals("{\"n\":2}", event.get("value").get("payload").asText());
        assertEquals("bad 2", event.get("error_message").asText());
        // Page 1 must hold the other two events.
        TestUtils.waitForCondition(() -> json("GET", page2.replace("page_number=2", "page_number=1"), null).size() == 2,
                "first page never came");

        // The replay call answers with the number of events it wrote, and both events must then be
        // readable from the replay topic.
        assertEquals(2, json("POST", "/api/v1/cdl/connectors/src/dlq_replay",
                "{\"events\":[{\"payload\":\"{\\\"n\\\":0}\"},{\"payload\":\"{\\\"n\\\":1}\"}]}").asInt());
        assertEquals(2, connect.kafka().consume(2, 30_000, "replay").count());
        // snk was configured without dead-letter topics, and asking for its events gives 404.
        assertEquals(404, call("GET", "/api/v1/cdl/connectors/snk/dlq_events?page_number=1&page_size=2", null).statusCode());
    }

    @Test
    void cdlFlagsAreSetPerConnector() throws Exception {
        // cdlstart and cdlstop write into the static map read here. cdlstop removes the entry
        // instead of setting it to false.
        assertEquals(200, call("POST", "/api/v1/cdl/connectors/src/cdlstart", "{}").statusCode());
        assertEquals(Boolean.TRUE, ConnectorStatusUtil.CONNECTOR_STATUS.get("src"));
        assertEquals(200, call("POST", "/api/v1/cdl/connectors/src/cdlstop", "{}").statusCode());
        assertFalse(ConnectorStatusUtil.CONNECTOR_STATUS.containsKey("src"));
        // The auto-schema status is stored as the plain string sent in the body.
        assertEquals(200, call("PUT", "/api/v1/cdl/connectors/src/auto_schema/status", "{\"status\":\"enabled\"}").statusCode());
        assertEquals("enabled", ConnectorStatusUtil.SCHEMA_CREATION_STATUS.get("src"));
        // A connector name containing a space, sent URL-encoded, is refused with 400.
        assertEquals(400, call("POST", "/api/v1/cdl/connectors/s%20rc/cdlstart", "{}").statusCode());
    }

    @Test
    void tasksRestartFromTheRepositoryRecordOrAnIdentifierOrATime() throws Exception {
        String failed = "{\"file\":\"bin.000003\",\"pos\":\"154\",\"gtid\":\"3e11fa47-71ca-11e1-9e33-c80aa9429562:1-5\"}";
        // The PUT goes straight to the MetadataService and stores a mysql failed-record identifier
        // for task 0 of src. The identifier travels as a JSON string inside the JSON body.
        HttpResponse<String> put = call("PUT", "http://localhost:" + metadata.port() + "/connectors/src/tasks/0/identifiers",
                JSON.writeValueAsString(Map.of("type", "mysql", "failedRecordIdentifier", failed)));
        assertEquals(200, put.statusCode());
        // The pos value fills the %s slot, so one three-field mysql body serves every case: 154
        // matches the stored identifier, 155 does not, and x is malformed.
        String body = "{\"start_record_identifier\":[{\"name\":\"file\",\"value\":\"bin.000003\"},{\"name\":\"pos\",\"value\":\"%s\"},"
                + "{\"name\":\"gtid\",\"value\":\"3e11fa47-71ca-11e1-9e33-c80aa9429562:1-5\"}]}";
        HttpResponse<String> restarted = call("POST", "/connectors/src/tasks/0/restart_task", String.format(body, "154"));
        assertEquals("Task 0 of connector src has successfully restarted", restarted.body());
        // Another identifier than the stored failed one is refused for mysql; a malformed one is a bad request.
        HttpResponse<String> other = call("POST", "/connectors/src/tasks/0/restart_task", String.format(body, "155"));
        assertEquals(500, other.statusCode());
        assertTrue(other.body().contains("Invalid Request Body"), other.body());
        assertEquals(400, call("POST", "/connectors/src/tasks/0/restart_task", String.format(body, "x")).statusCode());

        // Each worker takes the internal restart; the one that does not run the task forwards it.
        for (WorkerHandle worker : connect.workers()) {
            // worker.url() already ends with a slash, so the path is appended without one. The
            // request is stored under the connector|task key, so the cache check holds after each
            // worker.
            JsonNode status = json("POST", worker.url() + "connectors/src/tasks/0/restart_internal_task",
                    "{\"type\":\"oracle\",\"identifierJson\":\"{\\\"SCN\\\":\\\"42\\\"}\"}");
            assertEquals("STARTED", status.get("status").asText());
            assertEquals("{\"SCN\":\"42\"}", SourceTaskInfoCache.RESTART_REQUESTS.get("src|0"));
        }
        // An end time earlier than the start time fails with 500. A later end time restarts the
        // task, and the reply echoes the start time.
        HttpResponse<String> byTime = call("POST", "/connectors/src/tasks/0/restartByTime",
                "{\"start.time\":\"01-02-2024 10.00.00 AM\",\"end.time\":\"01-02-2024 11.30.00 AM\"}");
        assertEquals("Task 0 of connector src has successfully restarted at start time 01-02-2024 10.00.00 AM.", byTime.body());
        assertEquals(500, call("POST", "/connectors/src/tasks/0/restartByTime",
                "{\"start.time\":\"01-02-2024 10.00.00 AM\",\"end.time\":\"01-02-2024 09.00.00 AM\"}").statusCode());
        // The restarts must leave the one source task running for the tests that follow.
        connect.assertions().assertConnectorAndExactlyNumTasksAreRunning("src", 1, "source not running after restarts");
    }

    @Test
    void taskStatusCarriesTheCachedIdentifiers() throws Exception {
        // The cached value is the identifier JSON, a tilde, then the transaction timestamp.
        // task_status splits it into current_record_identifier and current_transaction_timestamp.
        SourceTaskInfoCache.IDENTIFIERS.put("src|0", "{\"SCN\":\"77\"}~2024-02-01 10:00:00");
        JsonNode status = json("GET", "/connectors/src/tasks/0/task_status", null);
        assertEquals("RUNNING", status.get("state").asText());
        assertEquals("inventory", status.get("schema").asText());
        assertEquals("2024-02-01 10:00:00", status.get("current_transaction_timestamp").asText());
        assertEquals("SCN", status.get("current_record_identifier").get(0).get("name").asText());
        assertEquals("77", status.get("current_record_identifier").get(0).get("value").asText());
        // Nothing has filled the last processed identifier, so it comes back as an empty array.
        assertEquals(0, status.get("last_processed_record_identifier").size());
        // worker_id is used as host and port of the worker running the task. That worker's
        // internal status endpoint must give exactly the same JSON as the public one.
        assertEquals(status, json("GET", "http://" + status.get("worker_id").asText()
                + "/connectors/src/tasks/0/task_internal_status", null));
        // cache_details is a POST without a body and reports type oracle for this task.
        assertEquals("oracle", json("POST", "/connectors/src/tasks/0/cache_details", null).get("type").asText());
        assertEquals(400, call("GET", "/connectors/src/tasks/x/task_status", null).statusCode());
    }

    @Test
    void metricsComeFromJmxAndTheExecutionCache() throws Exception {
        // Without metricType the worker metrics include connector-count, which counts at least one
        // connector here. rebalance selects another set with a non-empty leader-name, and an
        // unknown type such as cpu is a bad request.
        assertTrue(json("GET", "/connectors/worker/metrics", null).get("connector-count").asDouble() >= 1);
        assertFalse(json("GET", "/connectors/worker/metrics?metricType=rebalance", null).get("leader-name").asText().isEmpty());
        assertEquals(400, call("GET", "/connectors/worker/metrics?metricType=cpu", null).statusCode());

        // The count endpoints expose the task's own poll and read totals. Waiting until both are
        // above zero shows that records have flowed from the source to the sink.
        TestUtils.waitForCondition(() -> json("GET", "/connectors/src/tasks/0/source_task_count", null)
                .get("source-record-poll-total").asDouble() > 0, "source task polled nothing");
        // The source task metrics carry schema-name, taken from the connector's schema property,
        // next to Connect's own source-record-write-rate.
        JsonNode source = json("GET", "/connectors/source/src/tasks/0/metrics", null);
        assertEquals("inventory", source.get("schema-name").asText());
        assertTrue(source.has("source-record-write-rate"));
        assertEquals(400, call("GET", "/connectors/source/src/tasks/x/metrics", null).statusCode());
        TestUtils.waitForCondition(() -> json("GET", "/connectors/snk/tasks/0/sink_task_count", null)
                .get("sink-record-read-total").asDouble() > 0, "sink task read nothing");
        assertTrue(json("GET", "/connectors/sink/snk/tasks/0/metrics", null).has("partition-count"));

        // The submission number 7 in the path selects the topic cdc_submission_7.
        connect.kafka().createTopic("cdc_submission_7");
        try (KafkaProducer<String, String> producer = producer()) {
            for (String[] kv : new String[][] {{"cdc-records-0", "10"}, {"cdc-records-1", "5"}, {"cdc-records-0", "12"},
                {"cdc-tables-0", "3"}, {"other-0", "9"}}) {
                producer.send(new ProducerRecord<>("cdc_submission_7", kv[0], kv[1])).get();
            }
        }
        JsonNode stats = json("GET", "/connectors/src/submissions/7", null);
        // For each key only the latest value counts, and the counts are summed by key prefix.
        // cdc-records-0 ends at 12 and cdc-records-1 at 5, giving 17 records, and cdc-tables-0
        // gives 3 tables. other-0 matches neither prefix, so the result has exactly two fields.
        assertEquals(17, stats.get("Records Count").asLong());
        assertEquals(3, stats.get("Replicated Tables Count").asLong());
        assertEquals(2, stats.size());
        // delete_cache answers 204 with no body. The stats call afterwards returns an error_code
        // field instead of the counts, and the test waits for it because the change may not be
        // immediate.
        assertEquals(204, call("DELETE", "/connectors/src/submissions/7/delete_cache", null).statusCode());
        TestUtils.waitForCondition(() -> json("GET", "/connectors/src/submissions/7", null).get("error_code") != null,
                "cache not deleted");
        // A submission number that is not numeric is a bad request.
        assertEquals(400, call("GET", "/connectors/src/submissions/x7", null).statusCode());
    }
}
