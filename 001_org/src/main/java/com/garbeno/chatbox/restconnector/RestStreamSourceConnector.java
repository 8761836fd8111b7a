/*
 * Stores the properties the worker passes to start and turns them into the configuration of a
 * single task, while config exposes the declared settings for validation. start must run before
 * taskConfigs, because taskConfigs copies the stored map.
 */
package com.garbeno.chatbox.restconnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;

/**
 * Source connector that runs one RestStreamSourceTask with all of the connector's settings, so
 * the task also sees the "source.config*" keys meant for the endpoint class.
 */
public class RestStreamSourceConnector extends SourceConnector
{
    /**
     * topic and endpoint are defined without a default, so ConfigDef treats them as required.
     * elapsedtime falls back to 60000 ms when it is not set.
     */
    private static final ConfigDef CONFIG_DEF = new ConfigDef()
            .define(RestStreamSourceTask.TOPIC_NAME, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH,
                    "The topic to publish the responses to")
            .define(RestStreamSourceTask.ENDPOINT_CLASS, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH,
                    "Class name of the SourceRest implementation to call")
            .define(RestStreamSourceTask.ELAPSED_TIME, ConfigDef.Type.INT, 60000, ConfigDef.Importance.MEDIUM,
                    "Milliseconds between two calls of the endpoint");

    /**
     * This is null until start runs. Calling taskConfigs before start makes new HashMap<>(null)
     * throw a NullPointerException.
     */
    private Map<String, String> props;

    @Override
    public String version() {
        return AppInfoParser.getVersion();
    }

    @Override
    public void start(Map<String, String> props) {
        this.props = props;
    }

    @Override
    public Class<? extends Task> taskClass() {
        return RestStreamSourceTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        // maxTasks is ignored and the list always has exactly one entry, so tasks.max=3 still
        // starts one task.
        List<Map<String, String>> configs = new ArrayList<>();
        // The task gets a copy of the map rather than the connector's own map.
        configs.add(new HashMap<>(props));
        return configs;
    }

    @Override
    public void stop() {
    }

    @Override
    public ConfigDef config() {
        return CONFIG_DEF;
    }
}
