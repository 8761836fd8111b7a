/*
 * Calls an endpoint with the JDK HttpClient: config stores the URL, and send GETs it and records
 * the time only after an HTTP 200. The offset getters build immutable maps from those two fields.
 */
package example;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.garbeno.chatbox.rest.template.SourceRest;

/** The README's example endpoint: GETs "source.config.url"; partition = that url, offset = time of the call. */
public class HttpGetSourceRest implements SourceRest {
    private final HttpClient client = HttpClient.newHttpClient();
    private String url;
    private long time;

    public void config(Map<String, String> config) {
        url = config.get("source.config.url");
    }

    public String send() throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any other status, such as 404, throws before the time is updated. The offset therefore
        // keeps the time of the last successful call.
        if (response.statusCode() != 200)
            throw new IllegalStateException("GET " + url + ": HTTP " + response.statusCode());
        time = System.currentTimeMillis();
        return response.body();
    }

    public Map<String, ?> getOffsetKey() {
        // Map.of rejects null values, so this throws when config found no "source.config.url".
        return Map.of("url", url);
    }

    public Map<String, ?> getOffsetValue() {
        return Map.of("time", time);
    }
}
