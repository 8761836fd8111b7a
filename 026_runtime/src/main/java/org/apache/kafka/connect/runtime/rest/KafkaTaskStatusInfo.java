/*
 * Holds one task's status for JSON output and input: worker, task id, state, schema, tables,
 * trace, two transaction timestamps and two record identifier lists. The @JsonCreator constructor
 * and the annotated accessors use the same snake_case names, so Jackson writes and reads the same
 * field names. The accessors have no get prefix, so the annotations are what expose them.
 */
package org.apache.kafka.connect.runtime.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.kafka.connect.runtime.model.task.IdentifierInfo;

public class KafkaTaskStatusInfo {
  private final String workerId;
  private final Integer taskId;
  private final String state;
  private final String tables;
  private final String schema;
  private final String trace;
  /**
   * Both timestamps are kept as the text the caller gave; nothing here parses them.
   */
  private final String currentTransactionTimestamp;
  private final String lastProcessedTransactionTimeStamp;
  private final List<IdentifierInfo> currentIdentifier;
  private final List<IdentifierInfo> lastProcessedIdentifier;

  /**
   * Parameter order differs from field order: the timestamps come fourth and fifth, before tables
   * and schema, so positional callers must follow this list. The lists are stored as passed, not
   * copied, so the caller and this object share them.
   */
  @JsonCreator
  public KafkaTaskStatusInfo(
      @JsonProperty("worker_id") String workerId,
      @JsonProperty("task_id") Integer taskId,
      @JsonProperty("state") String state,
      @JsonProperty("current_transaction_timestamp") String currentTransactionTimestamp,
      @JsonProperty("last_processed_transaction_timestamp") String lastProcessedTransactionTimeStamp,
      @JsonProperty("tables") String tables, @JsonProperty("schema") String schema,
      @JsonProperty("trace") String trace,
      @JsonProperty("current_record_identifier") List<IdentifierInfo> currentIdentifier,
      @JsonProperty("last_processed_record_identifier") List<IdentifierInfo> lastProcessedIdentifier) {
    this.currentIdentifier = currentIdentifier;
    this.lastProcessedIdentifier = lastProcessedIdentifier;
    this.currentTransactionTimestamp = currentTransactionTimestamp;
    this.lastProcessedTransactionTimeStamp = lastProcessedTransactionTimeStamp;
    this.workerId = workerId;
    this.taskId = taskId;
    this.state = state;
    this.tables = tables;
    this.trace = trace;
    this.schema = schema;
  }

  @JsonProperty("worker_id")
  public String workerId() {
    return workerId;
  }

  @JsonProperty("task_id")
  public Integer taskId() {
    return taskId;
  }

  @JsonProperty("state")
  public String state() {
    return state;
  }

  @JsonProperty("tables")
  public String tables() {
    return tables;
  }

  /**
   * NON_EMPTY leaves trace out of the JSON when it is null or an empty string.
   */
  @JsonProperty("trace")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public String trace() {
    return trace;
  }

  @JsonProperty("current_transaction_timestamp")
  public String currentTransactionTimestamp() {
    return currentTransactionTimestamp;
  }

  @JsonProperty("last_processed_transaction_timestamp")
  public String lastProcessedTransactionTimeStamp() {
    return lastProcessedTransactionTimeStamp;
  }

  /**
   * Returned as stored, so changes made through the returned list show in this object.
   */
  @JsonProperty("current_record_identifier")
  public List<IdentifierInfo> currentIdentifier() {
    return this.currentIdentifier;
  }

  @JsonProperty("last_processed_record_identifier")
  public List<IdentifierInfo> lastProcessedIdentifier() {
    return this.lastProcessedIdentifier;
  }

  @JsonProperty("schema")
  public String schema() {
    return schema;
  }
}
