// Stand-in for the CDC common library's metadata record of a task (com.huawei.cdc.common.task.RestartTaskResponse).
package com.huawei.cdc.common.task;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the CDC metadata service's record of a task's identifiers (outside code that cannot be
 * had), read from its JSON. The id is null when the service holds no record for the task.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RestartTaskResponse {
    private Long id;
    private String type;
    private String lastProcessedRecordIdentifier;
    private String failedRecordIdentifier;
    private String createDate;
    private String updateDate;

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLastProcessedRecordIdentifier() {
        return lastProcessedRecordIdentifier;
    }

    public String getFailedRecordIdentifier() {
        return failedRecordIdentifier;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }
}
