/*
 * Holds one shared portal RPC client, built lazily from the static host and port, and uses it to
 * check a signed authentication request. The address updater rewrites host and port, clears the
 * client and rebuilds it. Loading this class creates that updater and so starts its polling
 * thread. Each authenticate call borrows a connection from the shared client and closes it
 * afterwards.
 */
package org.apache.kafka.common.security.tbds;

import com.tencent.tbds.common.portal.PortalRpcClient;
import com.tencent.tbds.rpc.portal.PortalCommonService;
import com.tencent.tbds.rpc.portal.UserDocument;
import com.tencent.tbds.thrift.pool.connection.ThriftConnection;

import org.apache.thrift.TServiceClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthRpcClient {

    private static final Logger LOG = LoggerFactory.getLogger(AuthRpcClient.class);

    public static String portalThriftServerIp = "localhost";
    public static int portalThriftServerPort = 12345;
    private static volatile PortalRpcClient portalRpcClient;
    private static PortalAddressUpdater portalUpdater = new PortalAddressUpdater();

    /**
     * Synchronized so that threads which all see a null client build only one; a construction
     * failure is logged and rethrown unchecked.
     */
    public static synchronized void initRPCConnection() {
        try {
            if (portalRpcClient == null) {
                portalRpcClient = new PortalRpcClient(portalThriftServerIp, portalThriftServerPort);
            }
        } catch (Exception e) {
            LOG.error(String.format("Failed to init the portal thrift client.host:%s port:%s",
                    portalThriftServerIp, portalThriftServerPort), e);
            throw new RuntimeException("Failed to init the portal thrift client");
        }
    }

    public static PortalRpcClient getPortalRpcClient() {
        if (portalRpcClient == null) {
            initRPCConnection();
        }
        return portalRpcClient;
    }

    public static UserDocument authenticate(String secureId, long timestamp, int nonce, String signature, String module)
            throws Exception {
        // Lazily builds the client on first use, so callers need no separate init step.
        if (AuthRpcClient.portalRpcClient == null) {
            AuthRpcClient.initRPCConnection();
        }
        ThriftConnection<TServiceClient> connection = null;

        try {
            connection = AuthRpcClient.getPortalRpcClient().getConnection();
            PortalCommonService.Client pclient = (PortalCommonService.Client) connection.getClient();
            return pclient.authenticate(secureId, timestamp, nonce, signature, module);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LOG.error("Failed to close connection.", e);
                }
            }
        }
    }

    public static void setPortalRpcClient(PortalRpcClient portalRpcClient) {
        AuthRpcClient.portalRpcClient = portalRpcClient;
    }

}
