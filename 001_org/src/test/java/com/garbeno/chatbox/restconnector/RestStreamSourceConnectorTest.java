/*
 * Runs the connector inside an embedded standalone Connect worker against a local HTTP server and
 * checks the records it publishes. It also drives RestStreamSourceTask directly to check how start
 * rejects bad settings, how a failed send affects the next poll, and how an interrupt during the
 * wait ends the poll.
 */
package com.garbeno.chatbox.restconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import example.HttpGetSourceRest;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.storage.StringConverter;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectStandalone;
import org.junit.jupiter.api.Test;

class RestStreamSourceConnectorTest {

    @Test
    void publishesWhatTheEndpointReturns() throws Exception {
        // Binding to port 0 lets the OS pick a free port, which is read back when the endpoint URL
        // is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/chat", ex -> {
            byte[] body = "hello chat".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        EmbeddedConnectStandalone connect = (EmbeddedConnectStandalone) new EmbeddedConnectStandalone.Builder()
                .workerProps(new HashMap<>(Map.of("plugin.discovery", "service_load"))).build();
        try {
            connect.start();
            // The topic is created with one partition before the connector starts, so records land
            // in a topic that already exists.
            connect.kafka().createTopic("chat", 1);
            Map<String, String> props = new HashMap<>();
            props.put("connector.class", RestStreamSourceConnector.class.getName());
            props.put("tasks.max", "1");
            // With StringConverter, each record value is the response text as bytes, which is what
            // the UTF-8 decode below compares.
            props.put("value.converter", StringConverter.class.getName());
            props.put("topic", "chat");
            props.put("endpoint", HttpGetSourceRest.class.getName());
            // A 100 ms gap between calls yields the two expected records quickly, instead of
            // waiting the 60000 ms default.
            props.put("elapsedtime", "100");
            props.put("source.config.url", "http://localhost:" + http.getAddress().getPort() + "/chat");
            connect.configureConnector("rest-stream", props);

            // This waits up to 60 s for at least two records. Each record must carry the body
            // unchanged, which shows that repeated polls each publish one response.
            for (ConsumerRecord<byte[], byte[]> r : connect.kafka().consume(2, 60_000, "chat"))
                assertEquals("hello chat", new String(r.value(), StandardCharsets.UTF_8));
        } finally {
            connect.stop();
            http.stop(0);
        }
    }

    @Test
    void startRejectsMissingTopicOrEndpointAndUnknownClass() {
        Map<String, String> noTopic = Map.of("endpoint", HttpGetSourceRest.class.getName());
        Map<String, String> noEndpoint = Map.of("topic", "t");
        Map<String, String> unknown = Map.of("topic", "t", "endpoint", "example.NoSuchEndpoint");
        // Each of the three maps must make start throw a ConnectException. props.toString() names
        // the case that failed.
        for (Map<String, String> props : new Map[] {noTopic, noEndpoint, unknown})
            assertThrows(ConnectException.class, () -> new RestStreamSourceTask().start(props), props.toString());
    }

    @Test
    void failedSendYieldsNoRecordsAndStillDelaysTheNextCall() throws Exception {
        // The wait is 400 ms and the first send fails on the closed port. The second poll must
        // take at least 300 ms, which leaves 100 ms of slack for timer granularity.
        RestStreamSourceTask task = taskOnAClosedPort("400");
        assertTrue(task.poll().isEmpty());
        long begin = System.nanoTime();
        assertTrue(task.poll().isEmpty());
        assertTrue(System.nanoTime() - begin >= 300_000_000L, "second call came without waiting");
    }

    @Test
    void interruptDuringTheWaitEndsPollWithoutCallingTheEndpoint() throws Exception {
        // With a 60000 ms wait, the interrupt flag set before the second poll must surface as an
        // InterruptedException instead of a one-minute sleep.
        RestStreamSourceTask task = taskOnAClosedPort("60000");
        assertTrue(task.poll().isEmpty());
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, task::poll);
    }

    /** A started task whose endpoint URL names a port that nothing listens on. */
    private static RestStreamSourceTask taskOnAClosedPort(String elapsedTime) throws Exception {
        int closedPort;
        // The socket is bound and closed again at once, so the port is free but nothing listens on
        // it, and a connect attempt is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        RestStreamSourceTask task = new RestStreamSourceTask();
        task.start(Map.of("topic", "t", "endpoint", HttpGetSourceRest.class.getName(), "elapsedtime", elapsedTime,
                "source.config.url", "http://localhost:" + closedPort + "/"));
        return task;
    }
}
