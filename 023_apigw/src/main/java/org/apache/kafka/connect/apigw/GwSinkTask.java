/*
 * Kafka Connect sink task that makes one JerseyClientGet.callRestUrl call per delivered record,
 * using the url taken from the task properties in start. Record contents are never read, so only
 * the number of records decides how many calls happen. start must run before put; otherwise
 * urlname is still null when it is passed to the client.
 */
package org.apache.kafka.connect.apigw;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GwSinkTask is a Task that reads records from Kafka and makes a GET call on the configured API url for each one.
 */
public class GwSinkTask extends SinkTask {
    private static final Logger log = LoggerFactory.getLogger(GwSinkTask.class);

    private String urlname;
    private  PrintStream outputStream;

    public GwSinkTask() {
    }

    public GwSinkTask(PrintStream outputStream) {
        this.urlname = null;
        this.outputStream = outputStream;
    }

    @Override
    public String version() {
        return new GwSinkConnector().version();
    }

    @Override
    public void start(Map<String, String> props) {
        urlname = props.get("url");
    }

    @Override
    public void put(Collection<SinkRecord> sinkRecords) {
        for (SinkRecord record : sinkRecords) {
        	// A fresh client is built for every record, so a batch of three records creates three
        	// clients and makes three calls.
        	JerseyClientGet callurl = new JerseyClientGet();
        	callurl.callRestUrl(urlname);
        }
    }

    @Override
    public void flush(Map<TopicPartition, OffsetAndMetadata> offsets) {
        log.trace("Flushing output stream for {}", logFilename());
    }

    @Override
    public void stop() {
    }
    
    private String logFilename() {
        // Falls back to "stdout" when start has not set a url.
        return urlname == null ? "stdout" : urlname;
    }
}
