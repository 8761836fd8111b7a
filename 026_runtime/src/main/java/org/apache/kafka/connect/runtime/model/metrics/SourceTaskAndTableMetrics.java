/*
 * Source task metrics extended with a table name and a schema name. The main constructor copies
 * the inherited metrics from an existing SourceTaskMetrics through ModelUtil.copyFields. It then
 * reads both names from a JSON response body, taken as a map under the keys "tables" and "schema".
 * When the response status is not 200, or a key is absent, the name stays null and is omitted from
 * output.
 */
package org.apache.kafka.connect.runtime.model.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import jakarta.ws.rs.core.Response;

import org.apache.kafka.connect.runtime.model.ModelUtil;

/**
 * This Class Stores Task and table Statistic Data
 */


@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SourceTaskAndTableMetrics extends SourceTaskMetrics {
    @JsonProperty("table-name")
    private String tableName;
    @JsonProperty("schema-name")
    private String schemaName;

    public SourceTaskAndTableMetrics(SourceTaskMetrics stm, Response response) {
        ModelUtil.copyFields(stm, this);
        // Starts as an empty map, so a non-200 response leaves both lookups null instead of
        // reading an error body.
        Map entity = new LinkedHashMap<>();
        if (response.getStatus() == 200) {
            // Reading the entity consumes the response, so a Response can be passed to only one
            // such constructor.
            entity = response.readEntity(Map.class);
        }
        // Objects.toString with a null default keeps a missing key as null rather than the text
        // "null". Any non-string value is turned into text.
        this.tableName = Objects.toString(entity.get("tables"), null);
        this.schemaName = Objects.toString(entity.get("schema"), null);
    }

    /**
     * No-argument constructor, needed for Jackson deserialization.
     */
    public SourceTaskAndTableMetrics() {}

    public String getTableName() {
        return tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Bound to the same hyphenated key as the field, so JSON input and output use "table-name".
     */
    @JsonProperty("table-name")
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @JsonProperty("schema-name")
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }
}
