package org.apache.kafka.connect.apigw;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;

/**
 * GwSourceTask waits pollinterval milliseconds on each poll, then GETs the configured url with
 * the token and returns the body as one string record for the topic; a failed call or an HTTP
 * error status is thrown as a RetriableException, so the worker polls again.
 */
public class GwSourceTask extends SourceTask {
    private String urlname;
    private String topic;
    private String token;
    private long pollinterval;
    private final CountDownLatch stopped = new CountDownLatch(1);

    @Override
    public String version() {
        return new GwSourceConnector().version();
    }

    @Override
    public void start(Map<String, String> props) {
        urlname = props.get(GwSourceConnector.URL_CONFIG);
        topic = props.get(GwSourceConnector.TOPIC_CONFIG);
        token = props.get(GwSourceConnector.TOKEN_CONFIG);
        pollinterval = Long.parseLong(props.get(GwSourceConnector.POLL_INTERVAL_CONFIG));
    }

    @Override
    public List<SourceRecord> poll() throws InterruptedException {
        // stop() ends the wait early; null tells the worker there is nothing this round.
        if (stopped.await(pollinterval, TimeUnit.MILLISECONDS))
            return null;
        String body;
        try {
            body = new JerseyClientGet().callRestUrl(urlname, token);
        } catch (RuntimeException e) {
            // A failed call is retried at the next poll instead of killing the task.
            throw new RetriableException(e);
        }
        return Collections.singletonList(new SourceRecord(null, null, topic, Schema.STRING_SCHEMA, body));
    }

    @Override
    public void stop() {
        stopped.countDown();
    }
}
