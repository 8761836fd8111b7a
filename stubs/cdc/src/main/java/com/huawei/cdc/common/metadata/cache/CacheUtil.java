// Stand-in for the CDC common library's per-execution cache in a Kafka topic (com.huawei.cdc.common.metadata.cache.CacheUtil).
package com.huawei.cdc.common.metadata.cache;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Stand-in for the per-execution cache of the CDC common library (outside code that cannot be had).
 * The cache of an execution is the Kafka topic cdc_submission_{executionId} on the brokers named by the
 * system property cdc.cache.bootstrap.servers (default localhost:9092): each record is a key and its
 * value as text, a later record of a key replaces the earlier one and a null value removes it.
 */
public class CacheUtil {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final String topic;
    private final Properties props = new Properties();
    private KafkaConsumer<String, String> consumer;

    public CacheUtil(String executionId) {
        this.topic = "cdc_submission_" + executionId;
        props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
                System.getProperty("cdc.cache.bootstrap.servers", "localhost:9092"));
    }

    public boolean doesSubmissionTopicExist() throws Exception {
        try (Admin admin = Admin.create(props)) {
            return admin.listTopics().names().get().contains(topic);
        }
    }

    public void deleteTopic() {
        try (Admin admin = Admin.create(props)) {
            admin.deleteTopics(Collections.singleton(topic)).all().get();
        } catch (ExecutionException e) {
            if (!(e.getCause() instanceof UnknownTopicOrPartitionException)) {
                throw new IllegalStateException("Deleting " + topic + " failed", e.getCause());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public void initConsumerOnly() {
        Properties consumerProps = new Properties();
        consumerProps.putAll(props);
        consumerProps.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        consumerProps.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        consumerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        consumer = new KafkaConsumer<>(consumerProps);
    }

    /** The current value of every key that starts with one of the prefixes, read from the whole topic. */
    public Map<String, String> getMultiple(List<String> prefixes) {
        List<TopicPartition> partitions = consumer.partitionsFor(topic, TIMEOUT).stream()
                .map(p -> new TopicPartition(p.topic(), p.partition())).collect(Collectors.toList());
        consumer.assign(partitions);
        consumer.seekToBeginning(partitions);
        Map<TopicPartition, Long> end = consumer.endOffsets(partitions, TIMEOUT);
        Map<String, String> values = new HashMap<>();
        while (partitions.stream().anyMatch(tp -> consumer.position(tp, TIMEOUT) < end.get(tp))) {
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                if (record.key() == null || prefixes.stream().noneMatch(record.key()::startsWith)) {
                    continue;
                }
                if (record.value() == null) {
                    values.remove(record.key());
                } else {
                    values.put(record.key(), record.value());
                }
            }
        }
        return values;
    }

    public void closeConsumer() {
        consumer.close();
    }
}
