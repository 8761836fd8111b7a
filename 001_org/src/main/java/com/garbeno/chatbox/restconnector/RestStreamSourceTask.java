/*
 * Periodically calls a REST endpoint and publishes each response as a string record to one Kafka
 * topic. start must run first: it reads the topic, the endpoint class name and the polling
 * interval, builds the endpoint client by reflection, and keeps the properties that start with
 * "source.config". Each poll waits until the interval has passed since the previous attempt,
 * configures the client, sends, and wraps the response in a single record. The timestamp ts, set
 * after every attempt, links one poll to the next.
 */
package com.garbeno.chatbox.restconnector;

import com.garbeno.chatbox.rest.template.SourceRest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestStreamSourceTask extends SourceTask
{
    private static final Logger log = LoggerFactory.getLogger(RestStreamSourceTask.class);
    
    public static final String TOPIC_NAME = "topic";
    public static final String ENDPOINT_CLASS = "endpoint";
    public static final String ELAPSED_TIME = "elapsedtime";
    
    private static final Schema VALUE_SCHEMA = Schema.STRING_SCHEMA;
    
    private String topic;
    private SourceRest endpointClient;
    private Map<String, String> endpointConfig;
    private int elapsedTime;
    private Long ts;
    
    
    @Override
    public void start(Map<String, String> props)
    {
        topic = props.get(TOPIC_NAME);
        String endpoint = props.get(ENDPOINT_CLASS);
        // The interval is in milliseconds and defaults to 60000; a non-numeric value makes
        // parseInt throw and start fail.
        elapsedTime = Integer.parseInt(props.getOrDefault(ELAPSED_TIME,"60000"));
        
        if (topic == null) {
            throw new ConnectException("RestStreamSourceTask config missing topic setting");
        }
        if (endpoint == null) {
            throw new ConnectException("RestStreamSourceTask config missing endpoint setting");
        }
        this.endpointClient = getSourceRest(endpoint);
        this.getSourceConfig(props);
    }
    
    
    @Override
    public List<SourceRecord> poll() throws InterruptedException 
    {
        final String METHOD_NAME = "poll()";
        
        //wait elapsedTime 
        waitElapsedTime();
        // waitElapsedTime swallows InterruptedException but restores the interrupt flag, so it is
        // checked here; interrupted() also clears the flag before the rethrow.
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }
        
        //records to return by poll
        List<SourceRecord> records = new ArrayList<>();
        
        //init the endpointClient and sending data
        try
        {
           
            //set config and send
            endpointClient.config(endpointConfig);
            String response = endpointClient.send();
            // Each successful poll yields exactly one record, and the client supplies its source
            // partition and offset.
            records.add(new SourceRecord(endpointClient.getOffsetKey(),
                                        endpointClient.getOffsetValue(),
                                        topic,
                                        VALUE_SCHEMA,
                                        response));
            
           
        }
        catch(Exception e)
        {
            log.error(METHOD_NAME, e);
            // A failed send is logged and yields an empty list, so the task keeps running.
            return records;
        }
        finally
        {
            // The finally block also runs after a failure, so a failed call still waits a full
            // interval before the next attempt.
            ts = System.currentTimeMillis();
        }
       
        //return records
        return records;
    }
    
    private void waitElapsedTime()
    {
        try
        {
            // ts is null until the first poll finishes, so the first poll sends at once.
            if (ts != null)
            {
                Long timeFromLastExecution = System.currentTimeMillis() - ts;
                if (timeFromLastExecution < elapsedTime)
                {
                    // For example, with an interval of 60000 and 15000 ms since the last attempt,
                    // the thread sleeps 45000 ms.
                    Long naptime = elapsedTime - timeFromLastExecution;
                    log.info("Sleeping thread for: "+naptime);
                    Thread.sleep(naptime.longValue());
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (Exception e)
        {
            log.error("Error sleeping the thread", e);
        }
            
    }

    private SourceRest getSourceRest(String endpoint) 
    {
        try
        {
            // The endpoint must be a fully qualified class name with a no-argument constructor;
            // any failure here becomes a ConnectException.
            Class<SourceRest> clazz = (Class<SourceRest>) Class.forName(endpoint);
            return clazz.newInstance();
        }
        catch (Exception e)
        {
            throw new ConnectException("RestStreamSourceTask config endpoint class not exists");
        }
    }
    
    private void getSourceConfig(Map<String, String> props) 
    {
        final String sourceConfigPrefix = "source.config" ;
        
        // Matching keys keep their full prefixed names; for example, "source.config.url" is passed
        // to the client unchanged.
        this.endpointConfig = props.entrySet().stream().
                                   filter(map -> map.getKey().startsWith(sourceConfigPrefix)).
                                   collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue()));
        
    }
            
    

    @Override
    public void stop() {
        log.trace("Stopping");
    }

    @Override
    public String version() {
        return new RestStreamSourceConnector().version();
    }
}
