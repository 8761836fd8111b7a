// Stand-in for the CDC common library's JAX-RS client (com.huawei.cdc.common.metadata.client.ConnectorClient).
package com.huawei.cdc.common.metadata.client;

import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.huawei.cdc.common.conf.CommonConfiguration;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Stand-in for the JAX-RS client of the CDC library (outside code that cannot be had): plain calls to a
 * worker's REST server, and the metadata service's record of a task at
 * {cdc.metadata.url}/connectors/{connector}/tasks/{task}/identifiers. All instances share one JAX-RS
 * client, so an answer stays readable after its instance is shut down.
 */
public class ConnectorClient {

    private static final Client CLIENT = ClientBuilder.newBuilder().register(JacksonJsonProvider.class).build();

    private boolean open;

    public void init() {
        open = true;
    }

    public void shutdown() {
        open = false;
    }

    /** Calls server + url; body, when given, is sent as JSON. */
    public Response makeRestCall(String url, String method, String body, String server) {
        if (!open) {
            throw new IllegalStateException("ConnectorClient is not initialised");
        }
        Invocation.Builder request = CLIENT.target(server).path(url).request(MediaType.APPLICATION_JSON);
        Response response = body == null ? request.method(method) : request.method(method, Entity.json(body));
        response.bufferEntity();
        return response;
    }

    /** The metadata service's record of the task; an empty object when it holds none. */
    public Response getLastProcessedIdentifiers(String connector, String taskId) {
        Response response = CLIENT.target(CommonConfiguration.METADATA_SERVICE_URL)
                .path("/connectors/" + connector + "/tasks/" + taskId + "/identifiers")
                .request(MediaType.APPLICATION_JSON).get();
        response.bufferEntity();
        return response;
    }
}
