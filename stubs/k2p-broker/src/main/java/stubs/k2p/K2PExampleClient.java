// Stand-in for a client application of the selectable plug-in: Apache Kafka loads no SelectablePlugin,
// so this hands NettyHttp2SelectablePlugin's Selectable to a NetworkClient itself and sends an
// ApiVersions and a Metadata request over HTTP/2 to the endpoint given (default localhost:9095).
package stubs.k2p;

import io.netty.channel.EventLoopGroup;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.kafka.clients.ApiVersions;
import org.apache.kafka.clients.ClientResponse;
import org.apache.kafka.clients.ManualMetadataUpdater;
import org.apache.kafka.clients.MetadataRecoveryStrategy;
import org.apache.kafka.clients.NettyHttp2SelectablePlugin;
import org.apache.kafka.clients.NetworkClient;
import org.apache.kafka.clients.NetworkClientUtils;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.Selectable;
import org.apache.kafka.common.network.netty.Utils;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;

public final class K2PExampleClient {

    private K2PExampleClient() {
    }

    public static void main(String[] args) throws Exception {
        InetSocketAddress endpoint = K2PBroker.address(args.length > 0 ? args[0] : "localhost:9095");
        EventLoopGroup group = Utils.createEventLoopGroup(1, "example");
        NettyHttp2SelectablePlugin.eventLoopGroup(group);
        LogContext logContext = new LogContext("[k2p-example] ");
        Selectable selector = new NettyHttp2SelectablePlugin().newSelectable(new Metrics(), "k2p-example", logContext);
        Node node = new Node(-1, endpoint.getHostString(), endpoint.getPort());
        try (NetworkClient client = new NetworkClient(selector, new ManualMetadataUpdater(), "k2p-example", 1,
                50, 1000, Selectable.USE_DEFAULT_BUFFER_SIZE, Selectable.USE_DEFAULT_BUFFER_SIZE, 30000, 10000, 30000,
                Time.SYSTEM, false, new ApiVersions(), logContext, MetadataRecoveryStrategy.NONE)) {
            if (!NetworkClientUtils.awaitReady(client, node, Time.SYSTEM, 30000)) {
                throw new IOException("No HTTP/2 stream to " + endpoint);
            }
            ApiVersionsResponse versions = (ApiVersionsResponse) send(client, node, new ApiVersionsRequest.Builder());
            System.out.println("ApiVersions: error " + versions.data().errorCode() + ", "
                + versions.data().apiKeys().size() + " APIs");
            MetadataResponse metadata = (MetadataResponse) send(client, node, MetadataRequest.Builder.allTopics());
            System.out.println("Metadata: cluster " + metadata.clusterId() + ", brokers " + metadata.brokers()
                + ", topics " + metadata.topicMetadata().size());
        } finally {
            group.shutdownGracefully();
        }
    }

    static Object send(NetworkClient client, Node node, AbstractRequest.Builder<?> request) throws IOException {
        ClientResponse response = NetworkClientUtils.sendAndReceive(client,
            client.newClientRequest(node.idString(), request, Time.SYSTEM.milliseconds(), true), Time.SYSTEM);
        return response.responseBody();
    }
}
