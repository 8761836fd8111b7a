// Stand-in for the CDC common library's restart data (com.huawei.cdc.common.metadata.models.ConnectorTaskData).
package com.huawei.cdc.common.metadata.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * Stand-in for the CDC library's restart data of a task (outside code that cannot be had). Its JSON
 * carries the fields that are set, e.g. {"type":"oracle","identifierJson":"{\"SCN\":\"42\"}"}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ConnectorTaskData {
    private String type;
    private String identifierJson;
    private String lastProcessedRecordIdentifier;
    private String failedRecordIdentifier;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIdentifierJson() {
        return identifierJson;
    }

    public void setIdentifierJson(String identifierJson) {
        this.identifierJson = identifierJson;
    }

    public void setLastProcessedRecordIdentifier(String lastProcessedRecordIdentifier) {
        this.lastProcessedRecordIdentifier = lastProcessedRecordIdentifier;
    }

    public String getFailedRecordIdentifier() {
        return failedRecordIdentifier;
    }

    public void setFailedRecordIdentifier(String failedRecordIdentifier) {
        this.failedRecordIdentifier = failedRecordIdentifier;
    }

    public String getJSONString() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
