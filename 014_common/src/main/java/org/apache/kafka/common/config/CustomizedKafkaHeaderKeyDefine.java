/*
 * Declares a single shared constant naming a customized message header key.
 */
package org.apache.kafka.common.config;

public interface CustomizedKafkaHeaderKeyDefine {
    String CUSTOMIZED_KAFKA_HEADER_KEY_DEFINE = "customized-kafka-message-header-key";
}
