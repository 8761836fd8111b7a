/*
 * Starts a one-node Kafka cluster, puts the K2PBroker relay on a free port in front of its first
 * bootstrap address, and sends through NettyHttp2SelectablePlugin's Selectable an ApiVersions
 * request, expected error-free and listing Metadata, and a Metadata request, expected to name one
 * broker; the relay stops before the cluster closes.
 */
package stubs.k2p;

import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.ApiVersions;
import org.apache.kafka.clients.ManualMetadataUpdater;
import org.apache.kafka.clients.MetadataRecoveryStrategy;
import org.apache.kafka.clients.NettyHttp2SelectablePlugin;
import org.apache.kafka.clients.NetworkClient;
import org.apache.kafka.clients.NetworkClientUtils;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.Selectable;
import org.apache.kafka.common.network.netty.NettyServer;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class NetworkClientOverHttp2Test {

    @Test
    public void networkClientGetsRealAnswersThroughTheHttp2Selector() throws Exception {
        try (KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()).build()) {
            cluster.format();
            cluster.startup();
            cluster.waitForReadyBrokers();
            NettyServer relay = K2PBroker.server(K2PBroker.address(cluster.bootstrapServers().split(",")[0]));
            int port = relay.start(0).get(10, TimeUnit.SECONDS);
            try {
                LogContext logContext = new LogContext();
                Selectable selector = new NettyHttp2SelectablePlugin().newSelectable(new Metrics(), "test", logContext);
                Node node = new Node(-1, "localhost", port);
                try (NetworkClient client = new NetworkClient(selector, new ManualMetadataUpdater(), "test", 1,
                        50, 1000, Selectable.USE_DEFAULT_BUFFER_SIZE, Selectable.USE_DEFAULT_BUFFER_SIZE, 30000, 10000,
                        30000, Time.SYSTEM, false, new ApiVersions(), logContext, MetadataRecoveryStrategy.NONE)) {
                    assertTrue(NetworkClientUtils.awaitReady(client, node, Time.SYSTEM, 30000));
                    ApiVersionsResponse versions = (ApiVersionsResponse)
                        K2PExampleClient.send(client, node, new ApiVersionsRequest.Builder());
                    assertEquals(0, versions.data().errorCode());
                    assertNotNull(versions.apiVersion(ApiKeys.METADATA.id));
                    MetadataResponse metadata = (MetadataResponse)
                        K2PExampleClient.send(client, node, MetadataRequest.Builder.allTopics());
                    assertEquals(1, metadata.brokers().size());
                }
            } finally {
                relay.shutdown().get(10, TimeUnit.SECONDS);
            }
        }
    }
}
