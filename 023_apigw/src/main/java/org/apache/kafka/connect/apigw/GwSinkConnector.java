/*
 * Declares the connector's single url setting and stores it on start. It then copies the url into
 * each of the maxTasks task configurations, which Connect passes to GwSinkTask instances.
 */
package org.apache.kafka.connect.apigw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;

/**
 * Sink connector that makes a GET call on a REST API url for each record read from its topics.
 */
public class GwSinkConnector extends SinkConnector {
	    public static final String URL_CONFIG = "url";

	    /**
	     * Defined without a default, so ConfigDef validation rejects a connector config that has
	     * no url.
	     */
	    private static final ConfigDef CONFIG_DEF = new ConfigDef()
	             .define(URL_CONFIG, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "API url called once per record.");
	    private String urlname;

	    @Override
	    public String version() {
	        return AppInfoParser.getVersion();
	    }

	    @Override
	    public void start(Map<String, String> props) {
	        urlname = props.get(URL_CONFIG);
	    }

	    @Override
	    public Class<? extends Task> taskClass() {
	        return GwSinkTask.class;
	    }

	    @Override
	    public List<Map<String, String>> taskConfigs(int maxTasks) {
	        ArrayList<Map<String, String>> configs = new ArrayList<>();
	        // Every task gets the same url, so tasks.max 3 yields three identical maps; if start
	        // saw no url, the maps are empty rather than holding null.
	        for (int i = 0; i < maxTasks; i++) {
	            Map<String, String> config = new HashMap<>();
	            if (urlname != null)
	                config.put(URL_CONFIG, urlname);
	            configs.add(config);
	        }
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
