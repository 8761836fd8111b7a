/*
 * Exercises the API gateway connectors against a local HTTP server: one path records the token
 * header and returns a fixed JSON body, and another counts calls. A standalone embedded Connect
 * worker, started once, runs the source and sink connectors end to end. The last two tests call
 * the task and connector classes directly to check failure handling and the topic rule. The static
 * token and counter are shared by all tests, but only the source test reads the token and only the
 * sink test reads the counter.
 */
package org.apache.kafka.connect.apigw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.storage.StringConverter;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectStandalone;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GwConnectorsTest {
    private static HttpServer http;
    private static EmbeddedConnectStandalone connect;
    private static String base;
    private static final AtomicReference<String> seenToken = new AtomicReference<>();
    private static final AtomicInteger hits = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port, and base is built from the port actually bound.
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/data", ex -> {
            seenToken.set(ex.getRequestHeaders().getFirst("X-Auth-Token"));
            reply(ex, "{\"state\":\"up\"}");
        });
        http.createContext("/hit", ex -> {
            hits.incrementAndGet();
            reply(ex, "ok");
        });
        http.start();
        base = "http://localhost:" + http.getAddress().getPort();
        // With plugin.discovery set to service_load, the worker finds plugins only through
        // ServiceLoader registrations, so the gateway connectors must be registered as services.
        connect = (EmbeddedConnectStandalone) new EmbeddedConnectStandalone.Builder()
                .workerProps(new HashMap<>(Map.of("plugin.discovery", "service_load"))).build();
        connect.start();
    }

    @AfterAll
    static void stop() {
        if (connect != null)
            connect.stop();
        if (http != null)
            http.stop(0);
    }

    private static void reply(HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Sending the exact length gives a fixed-length body, and ex.close() ends the exchange so
        // the client receives the whole response.
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Test
    void sourcePublishesBodyFetchedWithToken() throws Exception {
        connect.kafka().createTopic("gw-in", 1);
        Map<String, String> props = new HashMap<>();
        props.put("connector.class", GwSourceConnector.class.getName());
        props.put("tasks.max", "1");
        props.put("value.converter", StringConverter.class.getName());
        props.put("url", base + "/data");
        props.put("topic", "gw-in");
        props.put("token", "t0k3n");
        // With a 100 ms interval the task waits that long before each GET, so two records arrive
        // well within the 60 second consume timeout.
        props.put("pollinterval", "100");
        connect.configureConnector("gw-source", props);

        // Both consumed values must equal the body the /data handler returns, and the header it
        // recorded must equal the configured token.
        for (ConsumerRecord<byte[], byte[]> r : connect.kafka().consume(2, 60_000, "gw-in"))
            assertEquals("{\"state\":\"up\"}", new String(r.value(), StandardCharsets.UTF_8));
        assertEquals("t0k3n", seenToken.get());
        connect.deleteConnector("gw-source");
    }

    @Test
    void sinkCallsUrlOncePerRecord() throws Exception {
        connect.kafka().createTopic("gw-out", 1);
        // These five records exist before the connector starts; Connect sink consumers start from
        // the earliest offset by default, so they are still delivered.
        for (int i = 0; i < 5; i++)
            connect.kafka().produce("gw-out", "record-" + i);
        Map<String, String> props = new HashMap<>();
        props.put("connector.class", GwSinkConnector.class.getName());
        props.put("tasks.max", "1");
        props.put("value.converter", StringConverter.class.getName());
        props.put("topics", "gw-out");
        props.put("url", base + "/hit");
        connect.configureConnector("gw-sink", props);

        TestUtils.waitForCondition(() -> hits.get() >= 5, 60_000, "sink did not call the url for each record");
        connect.kafka().produce("gw-out", "record-5");
        TestUtils.waitForCondition(() -> hits.get() >= 6, 60_000, "sink did not call the url for a new record");
        // The pause after reaching six gives any repeated call time to show up; an exact count of
        // 6 means one call per record.
        Thread.sleep(500);
        assertEquals(6, hits.get());
        connect.deleteConnector("gw-sink");
    }

    @Test
    void failedCallIsRetriableForTheSourceAndFatalForTheSink() {
        GwSourceTask source = new GwSourceTask();
        // The tasks run without a worker; /missing has no handler, so the JDK server answers 404
        // and the GET fails.
        source.start(Map.of("url", base + "/missing", "topic", "t", "token", "x", "pollinterval", "1"));
        // A pollinterval of 1 keeps the wait short; the source task wraps the failure as
        // RetriableException, while the sink task is expected to let ConnectException through.
        assertThrows(RetriableException.class, source::poll);
        GwSinkTask sink = new GwSinkTask();
        sink.start(Map.of("url", base + "/missing"));
        assertThrows(ConnectException.class, () -> sink.put(List.of(new SinkRecord("t", 0, null, null, null, "v", 0))));
    }

    @Test
    void sourceConnectorTakesExactlyOneTopic() {
        // A missing topic, an empty topic and a comma-separated pair are each expected to be
        // refused by the connector's start.
        for (String topic : new String[] {null, "", "a,b"}) {
            Map<String, String> props = new HashMap<>();
            props.put("url", base + "/data");
            if (topic != null)
                props.put("topic", topic);
            assertThrows(ConnectException.class, () -> new GwSourceConnector().start(props), "topic " + topic);
        }
    }
}
