package org.apache.kafka.common.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Plain HTTP calls for the remote admin service. The caller reads the response's entity, which
 * gives its connection back.
 */
public class HttpClient {

    private final CloseableHttpClient client = HttpClients.createDefault();

    public HttpResponse get(String url) throws IOException {
        return client.execute(new HttpGet(url));
    }

    public HttpResponse post(String url, byte[] jsonBody) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new ByteArrayEntity(jsonBody, ContentType.APPLICATION_JSON));
        return client.execute(post);
    }
}
