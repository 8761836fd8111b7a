/*
 * Runs RemoteKafkaAdminConfig and HsKafkaReporter against a stub admin service on a local port.
 * The stub is fed from a JSON file for the service "svc" and writes uploads to a JSON-lines file.
 * The tests check how the broker list is split, that only approved topics and groups reach
 * AdminApprovalManager, that failed calls become KafkaException, and that a reporter registered
 * with Metrics uploads a tracked value. Both RemoteKafkaAdminConfig and AdminApprovalManager are
 * reached through getInstance, so their state is shared across tests.
 */
package org.apache.kafka.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.AdminApprovalManager;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.HsKafkaReporter;
import org.apache.kafka.common.metrics.HsKafkaRole;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adminservice.RemoteAdminService;

public class RemoteKafkaAdminConfigTest {

    @TempDir
    static Path dir;
    static RemoteAdminService service;
    static String address;

    @BeforeAll
    static void start() throws Exception {
        Path data = dir.resolve("data.json");
        // The broker list has an empty entry between two commas. Statuses differ in case:
        // "approved" and "APPROVED" versus "PENDING" and "REJECTED".
        Files.writeString(data, "{\"svc\":{\"brokers\":\"h1:9092,,h2:9092\","
            + "\"topics\":[{\"name\":\"t-ok\",\"approvalStatus\":\"approved\"},{\"name\":\"t-wait\",\"approvalStatus\":\"PENDING\"}],"
            + "\"groups\":[{\"name\":\"g-ok\",\"approvalStatus\":\"APPROVED\"},{\"name\":\"g-no\",\"approvalStatus\":\"REJECTED\"}]}}");
        // Port 0 lets the service take any free port.
        service = new RemoteAdminService(0, data, dir.resolve("uploads.jsonl"));
        address = "http://localhost:" + service.port();
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    @Test
    public void brokersComeBackSplit() {
        // The empty entry is dropped, giving two brokers; an unknown service gives an empty list
        // rather than an error.
        assertEquals(List.of("h1:9092", "h2:9092"), RemoteKafkaAdminConfig.getInstance().getBrokers(address, "svc"));
        assertEquals(List.of(), RemoteKafkaAdminConfig.getInstance().getBrokers(address, "unknown"));
    }

    @Test
    public void onlyApprovedTopicsAndGroupsAreRegistered() {
        RemoteKafkaAdminConfig.getInstance().initializeTopicsConfig(address, "svc");
        RemoteKafkaAdminConfig.getInstance().initializeGroupConfig(address, "svc");
        AdminApprovalManager manager = AdminApprovalManager.getInstance();
        // The lowercase "approved" still counts, and the status is stored as the service sent it;
        // the PENDING and REJECTED entries are not registered at all.
        assertEquals("approved", manager.getTopicApprovalStatus("t-ok"));
        assertNull(manager.getTopicApprovalStatus("t-wait"));
        assertEquals("APPROVED", manager.getGroupApprovalStatus("g-ok"));
        assertNull(manager.getGroupApprovalStatus("g-no"));
    }

    @Test
    public void failedCallsBecomeKafkaException() throws Exception {
        // Nothing listens on port 1, so the connection fails.
        String closed = "http://localhost:1";
        RemoteKafkaAdminConfig config = RemoteKafkaAdminConfig.getInstance();
        assertThrows(KafkaException.class, () -> config.getBrokers(closed, "svc"));
        assertThrows(KafkaException.class, () -> config.initializeTopicsConfig(closed, "svc"));
        // An unknown service has no result to read the topic list from.
        assertThrows(KafkaException.class, () -> config.initializeTopicsConfig(address, "unknown"));
    }

    @Test
    public void reporterUploadsTrackedMetrics() throws Exception {
        HsKafkaReporter reporter = new HsKafkaReporter("svc", HsKafkaRole.PRODUCER, address);
        try (Metrics metrics = new Metrics(new MetricConfig(), List.of(reporter), Time.SYSTEM)) {
            MetricName name = metrics.metricName("records-sent", "test", "records sent", Map.of());
            metrics.addMetric(name, (config, now) -> 42.0);
            Path uploads = dir.resolve("uploads.jsonl");
            // Polls every 200 ms, for up to 30 s, until the upload file holds the metric's key.
            long deadline = System.currentTimeMillis() + 30_000;
            while (!(Files.exists(uploads) && Files.readString(uploads).contains("\"metricKey\":\"records-sent\""))) {
                assertTrue(System.currentTimeMillis() < deadline, "no upload within the period");
                Thread.sleep(200);
            }
            String upload = Files.readString(uploads);
            // The gauge's 42.0 is uploaded as the string "42.0", together with the service name
            // and the producer role's text.
            assertTrue(upload.contains("\"serviceName\":\"svc\"") && upload.contains("\"role\":\"producer\"")
                && upload.contains("\"metricValue\":\"42.0\""), upload);
        }
        // closing the metrics closes the reporter, whose thread then ends
        reporter.join(5_000);
        assertFalse(reporter.isAlive());
    }
}
