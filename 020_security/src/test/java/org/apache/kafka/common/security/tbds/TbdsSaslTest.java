/*
 * Runs SASL/TBDS end to end. A portal stub and a combined KRaft cluster with one broker and one
 * controller are started once for the class, and the cluster's TBDS listener uses the server
 * provider. Producers and consumers then log in with TBDSLogin and the client provider. A client
 * signing with the key the portal knows can produce a record and read it back, while a wrong key
 * is refused with SaslAuthenticationException. The server and client classes are also driven
 * directly, to show which responses and credentials are refused.
 */
package org.apache.kafka.common.security.tbds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.security.auth.callback.NameCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.tbds.PortalServer;

public class TbdsSaslTest {

    private static PortalServer portal;
    private static KafkaClusterTestKit cluster;
    private static String tbdsBootstrap;

    @BeforeAll
    public static void start() throws Exception {
        // Port 0 lets the stub pick a free port; its single entry matches the id and key that the
        // accepted client signs with.
        portal = new PortalServer(0, List.of("good-id:good-key:alice"));
        // service discovery (stand-in) tells AuthRpcClient where the portal is
        System.setProperty("discovery.portal.portal.rpc", "localhost:" + portal.port());
        // The TBDS listener is SASL_PLAINTEXT with only TBDS enabled. The broker still needs a
        // JAAS entry for that listener and mechanism, so a PlainLoginModule line fills the
        // listener.name.tbds.tbds slot. The SASL server itself comes from
        // TbdsSaslServerProviderCreator through security.providers.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("listeners", "EXTERNAL://localhost:0,CONTROLLER://localhost:0,TBDS://localhost:0")
                .setConfigProp("listener.security.protocol.map",
                        "EXTERNAL:PLAINTEXT,CONTROLLER:PLAINTEXT,TBDS:SASL_PLAINTEXT")
                .setConfigProp("sasl.enabled.mechanisms", "TBDS")
                .setConfigProp("listener.name.tbds.tbds.sasl.jaas.config",
                        "org.apache.kafka.common.security.plain.PlainLoginModule required;")
                .setConfigProp("security.providers", TbdsSaslServerProviderCreator.class.getName())
                .build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        // Clients connect only to the TBDS listener's bound port, because the EXTERNAL listener is
        // plaintext and would skip authentication.
        int port = cluster.brokers().values().iterator().next().boundPort(new ListenerName("TBDS"));
        tbdsBootstrap = "localhost:" + port;
    }

    @AfterAll
    public static void stop() throws Exception {
        if (cluster != null) {
            cluster.close();
        }
        if (portal != null) {
            portal.close();
        }
    }

    private static Map<String, Object> clientConfig(String secureId, String secureKey) {
        Map<String, Object> config = new HashMap<>();
        config.put("bootstrap.servers", tbdsBootstrap);
        config.put("security.protocol", "SASL_PLAINTEXT");
        config.put("sasl.mechanism", "TBDS");
        // The client's own error message asks for this combination: TBDSLogin as the login class,
        // plus sasl.tbds.secure.id and sasl.tbds.secure.key. The PlainLoginModule line only
        // supplies the required JAAS entry.
        config.put("sasl.login.class", TBDSLogin.class.getName());
        config.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required;");
        config.put("security.providers", TbdsSaslClientProviderCreator.class.getName());
        config.put("sasl.tbds.secure.id", secureId);
        config.put("sasl.tbds.secure.key", secureKey);
        return config;
    }

    @Test
    public void clientWithTheRightKeyProducesAndConsumes() throws Exception {
        Map<String, Object> config = clientConfig("good-id", "good-key");
        try (KafkaProducer<String, String> producer =
                     new KafkaProducer<>(config, new StringSerializer(), new StringSerializer())) {
            // The topic is not created beforehand, so the broker creates it on first use; get()
            // waits for the acknowledgement so the record exists before the consumer starts.
            producer.send(new ProducerRecord<>("tbds-topic", "k", "signed in")).get();
        }
        TopicPartition partition = new TopicPartition("tbds-topic", 0);
        try (KafkaConsumer<String, String> consumer =
                     new KafkaConsumer<>(config, new StringDeserializer(), new StringDeserializer())) {
            consumer.assign(List.of(partition));
            // assign plus seekToBeginning reads from offset 0 without a consumer group, so the
            // record sent above is the first one returned.
            consumer.seekToBeginning(List.of(partition));
            ConsumerRecords<String, String> records = consumer.poll(Duration.ofSeconds(20));
            assertEquals("signed in", records.iterator().next().value());
        }
    }

    @Test
    public void clientWithAWrongKeyIsRefused() {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(clientConfig("good-id", "wrong-key"),
                new StringSerializer(), new StringSerializer())) {
            // The authentication failure surfaces as the cause of the send future's
            // ExecutionException, not from the producer constructor.
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> producer.send(new ProducerRecord<>("tbds-topic", "refused")).get());
            assertInstanceOf(SaslAuthenticationException.class, e.getCause());
        }
    }

    @Test
    public void serverRefusesMalformedResponsesAndUnknownIds() throws Exception {
        SaslServer server = new TbdsSaslServer.TbdsSaslServerFactory()
                .createSaslServer("TBDS", "kafka", "localhost", Map.of(), null);
        long now = System.currentTimeMillis();
        // Each string is refused before the portal is asked: the empty string gives one token, the
        // second gives three tokens, the third gives four tokens but a non-numeric time, and the
        // fourth gives five tokens.
        for (String response : new String[] {"", "good-id 1 sig", "good-id now 7 sig", "good-id 1 7 sig extra"}) {
            assertThrows(SaslAuthenticationException.class,
                    () -> server.evaluateResponse(response.getBytes(StandardCharsets.UTF_8)), response);
        }
        // Well formed and signed with the known key, but for an id that has no entry in the stub,
        // so the refusal comes from the portal call.
        String unknown = "other-id " + now + " 7 " + TbdsAuthcUtil.generateSignature("other-id", now, 7, "good-key");
        assertThrows(SaslAuthenticationException.class,
                () -> server.evaluateResponse(unknown.getBytes(StandardCharsets.UTF_8)));
        // The failed responses have left the authorization id unset.
        assertFalse(server.isComplete());
        // The server factory throws for another mechanism instead of returning null.
        assertThrows(SaslException.class, () -> new TbdsSaslServer.TbdsSaslServerFactory()
                .createSaslServer("PLAIN", "kafka", "localhost", Map.of(), null));
    }

    @Test
    public void clientWithoutTbdsCredentialSendsNothing() {
        // a Subject filled by another login (a plain user name) instead of TBDSLogin
        TbdsSaslClient client = new TbdsSaslClient(callbacks -> ((NameCallback) callbacks[0]).setName("alice"));
        // A one-token name fails the three-token check, so no signature is made and the client
        // stays incomplete.
        assertThrows(SaslException.class, () -> client.evaluateChallenge(new byte[0]));
        assertFalse(client.isComplete());
    }
}
