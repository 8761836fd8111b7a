/*
 * Sink task metrics extended with a table name, for JSON output. The constructors fill the
 * inherited metric fields from an existing SinkTaskMetrics through ModelUtil.copyFields. The table
 * name comes from the task status when one is given.
 */
package org.apache.kafka.connect.runtime.model.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.kafka.connect.runtime.model.ModelUtil;
import org.apache.kafka.connect.runtime.rest.KafkaTaskStatusInfo;

/**
 * This Class Stores Task and table Statistic Data
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SinkTaskAndTableMetrics extends SinkTaskMetrics {
    @JsonProperty("table-name")
    private String tableName;

    public SinkTaskAndTableMetrics(SinkTaskMetrics stm, KafkaTaskStatusInfo ksi) {
        ModelUtil.copyFields(stm, this);
        // Taken from the status's tables() value, so its format follows that method.
        this.tableName = ksi.tables();
    }

    /**
     * Leaves tableName null, so NON_NULL drops "table-name" from the JSON.
     */
    public SinkTaskAndTableMetrics(SinkTaskMetrics stm) {
        ModelUtil.copyFields(stm, this);
    }

    /**
     * No-argument constructor, needed for Jackson deserialization.
     */
    public SinkTaskAndTableMetrics() {}

    public String getTableName() {
        return tableName;
    }

    @JsonProperty("table-name")
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
