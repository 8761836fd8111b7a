// Stand-in for the TBDS SDK's pooled Thrift connection (com.tencent.tbds.thrift.pool.connection.ThriftConnection):
// a Thrift client over its own socket; close() closes the socket (there is no pool here).
package com.tencent.tbds.thrift.pool.connection;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.transport.TTransport;

public class ThriftConnection<T extends TServiceClient> {

    private final TTransport transport;
    private final T client;

    public ThriftConnection(TTransport transport, T client) {
        this.transport = transport;
        this.client = client;
    }

    public T getClient() {
        return client;
    }

    public void close() {
        transport.close();
    }
}
