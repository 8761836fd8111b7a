/*
 * Source connector that reads url, token, poll interval and topic from its properties, rejects a
 * missing or multi-topic setting, and passes the values on as exactly one GwSourceTask
 * configuration. start must run before taskConfigs, because taskConfigs copies the fields that
 * start fills in. CONFIG_DEF, exposed through config, declares all four settings as strings.
 */
package org.apache.kafka.connect.apigw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;

/**
 * Source connector that polls a REST API url and publishes to a single topic.
 */
public class GwSourceConnector extends SourceConnector {
	    public static final String TOPIC_CONFIG = "topic";
	    public static final String URL_CONFIG = "url";
	    public static final String TOKEN_CONFIG = "token";
	    public static final String POLL_INTERVAL_CONFIG = "pollinterval";
	    
	    /**
	     * Each setting is defined without a default value, so the framework's validation against
	     * this definition treats all four as required.
	     */
	    private static final ConfigDef CONFIG_DEF = new ConfigDef()
	             .define(URL_CONFIG, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "Source urlame.")
	             .define(TOKEN_CONFIG, ConfigDef.Type.STRING, ConfigDef.Importance.LOW, "token for openstack secure rest api")
	             .define(POLL_INTERVAL_CONFIG, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "polling interval")
	             .define(TOPIC_CONFIG, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "The topic to publish data to");
	    private String urlame;
	    private String topic;
	    private String token;
	    private String pollinterval;
	    	    
	    @Override
	    public String version() {
	        return AppInfoParser.getVersion();
	    }

	    @Override
	    public void start(Map<String, String> props) {
	        urlame = props.get(URL_CONFIG);
	        topic = props.get(TOPIC_CONFIG);
	        token = props.get(TOKEN_CONFIG);
	        pollinterval = props.get(POLL_INTERVAL_CONFIG);
	        // A null or empty topic fails here, before any task configuration can be built from
	        // it.
	        if (topic == null || topic.isEmpty())
	            throw new ConnectException("GwSourceConnector configuration must include 'topic' setting");
	        // A value such as "a,b" is rejected because this connector publishes to exactly one
	        // topic.
	        if (topic.contains(","))
	        	throw new ConnectException("GwSourceConnector should only have a single topic when used as a source.");
	    }

	    @Override
	    public Class<? extends Task> taskClass() {
	    	return GwSourceTask.class;
	    }

	    @Override
	    public List<Map<String, String>> taskConfigs(int maxTasks) {
	        ArrayList<Map<String, String>> configs = new ArrayList<>();
	        // A single task config is produced regardless of maxTasks.
	        Map<String, String> config = new HashMap<>();
	        // Null optional values are left out, so the task map holds only the keys that were
	        // actually supplied.
	        if (urlame != null)
	            config.put(URL_CONFIG, urlame);
	        // Topic is added without a null check because start has already refused a null or
	        // empty topic.
	        config.put(TOPIC_CONFIG, topic);
	        if (token != null)
	        	config.put(TOKEN_CONFIG, token);
	        if (pollinterval != null)
	            config.put(POLL_INTERVAL_CONFIG, pollinterval);
	        configs.add(config);
	        return configs;
	    }

	    @Override
	    public void stop() {
	        // Nothing to do
	    }

	    @Override
	    public ConfigDef config() {
	        return CONFIG_DEF;
	    }

}
