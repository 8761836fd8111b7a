package org.apache.kafka.connect.apigw;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Response;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * Makes one GET call on a REST API url with the Jersey client and returns the response body.
 */
public class JerseyClientGet {
    /** Header that carries the token. */
    public static final String TOKEN_HEADER = "X-Auth-Token";

    public String callRestUrl(String url) {
        return callRestUrl(url, null);
    }

    /**
     * GETs the url, sending the token in the X-Auth-Token header when it is not null; a status
     * outside 2xx throws a ConnectException.
     */
    public String callRestUrl(String url, String token) {
        Client client = ClientBuilder.newClient();
        try {
            Invocation.Builder request = client.target(url).request();
            if (token != null)
                request.header(TOKEN_HEADER, token);
            Response response = request.get();
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL)
                throw new ConnectException("GET " + url + " failed: HTTP " + response.getStatus());
            return response.readEntity(String.class);
        } finally {
            client.close();
        }
    }
}
