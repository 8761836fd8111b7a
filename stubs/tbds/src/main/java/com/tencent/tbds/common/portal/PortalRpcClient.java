// Stand-in for the TBDS SDK's portal client (com.tencent.tbds.common.portal.PortalRpcClient): each getConnection()
// opens a socket to the portal at host:port and speaks Thrift's binary protocol on it (unframed).
package com.tencent.tbds.common.portal;

import com.tencent.tbds.rpc.portal.PortalCommonService;
import com.tencent.tbds.thrift.pool.connection.ThriftConnection;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

public class PortalRpcClient {

    private static final int TIMEOUT_MS = 10000;

    private final String host;
    private final int port;

    public PortalRpcClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public ThriftConnection<TServiceClient> getConnection() throws TTransportException {
        TSocket socket = new TSocket(host, port, TIMEOUT_MS);
        socket.open();
        return new ThriftConnection<>(socket, new PortalCommonService.Client(new TBinaryProtocol(socket)));
    }
}
