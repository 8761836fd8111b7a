package org.apache.kafka.extend.consume;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.extend.delay.TaskNotifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumer of the delay topic. Polled records wait in one ConsumeRecordCache per partition until the
 * scan thread takes them one at a time; offsets are committed by hand once a record has been moved.
 * Only the consume thread touches the KafkaConsumer; the caches are shared with the scan thread.
 */
public class DelayConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DelayConsumer.class);

    private static final Duration POLL_TIMEOUT = Duration.ofMillis(500);

    private final String topic;
    private final String group;
    private final TaskNotifier notifier;
    private final KafkaConsumer<byte[], byte[]> consumer;
    private final Map<TopicPartition, ConsumeRecordCache> caches = new ConcurrentHashMap<>();
    private volatile ConsumerStatus status = ConsumerStatus.INITING;

    public DelayConsumer(String topic, String group, Properties props, TaskNotifier notifier) {
        this.topic = topic;
        this.group = group;
        this.notifier = notifier;
        Properties consumerProps = new Properties();
        consumerProps.putAll(props);
        consumerProps.put(ConsumerConfig.GROUP_ID_CONFIG, group);
        consumerProps.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        // a new group starts at the beginning, so records delayed before the service first ran are kept
        consumerProps.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        consumerProps.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        consumerProps.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        this.consumer = new KafkaConsumer<>(consumerProps);
        this.consumer.subscribe(Collections.singleton(topic), new RebalanceListener());
    }

    public String getTopic() {
        return topic;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Caches what one poll returns and hands the scan thread a fetch task for each partition that got
     * records while none of its records is in flight (one in flight will ask for the next itself).
     */
    public void pollFromKafka() {
        ConsumerRecords<byte[], byte[]> records;
        try {
            records = consumer.poll(POLL_TIMEOUT);
        } catch (WakeupException e) {
            LOGGER.debug("Poll of {} woken up.", topic);
            return;
        }
        for (TopicPartition tp : records.partitions()) {
            ConsumeRecordCache cache = caches.computeIfAbsent(tp, k -> new ConsumeRecordCache());
            cache.addCacheLast(records.records(tp));
            if (cache.hasCache() && !notifier.hasInFlightTasks(tp.partition())) {
                notifier.enqueueFetchTask(tp, this);
            }
        }
    }

    /**
     * Null while the partition has a record in flight: the scan thread takes the record before it
     * checks the in-flight counter, so a record handed to a second task would be lost.
     */
    public ConsumerRecord<byte[], byte[]> pollEarliestRecord(TopicPartition tp) {
        if (status != ConsumerStatus.WORKING || notifier.hasInFlightTasks(tp.partition())) {
            return null;
        }
        ConsumeRecordCache cache = caches.get(tp);
        return cache == null ? null : cache.pollEarliest();
    }

    /**
     * The record at this offset has been moved on; the next commit stores the offset after it.
     */
    public void commitToCache(TopicPartition tp, long offset) {
        ConsumeRecordCache cache = caches.get(tp);
        if (cache != null) {
            cache.setWaitCommitOffset(offset + 1);
        }
    }

    public void commitToKafka() {
        commit(caches.keySet());
    }

    private void commit(Collection<TopicPartition> partitions) {
        Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
        for (TopicPartition tp : partitions) {
            ConsumeRecordCache cache = caches.get(tp);
            if (cache != null && cache.isNeedCommit()) {
                offsets.put(tp, new OffsetAndMetadata(cache.getWaitCommitOffset()));
            }
        }
        if (offsets.isEmpty()) {
            return;
        }
        try {
            consumer.commitSync(offsets);
            offsets.forEach((tp, om) -> caches.get(tp).setLastCommitOffset(om.offset()));
            LOGGER.debug("Committed {}.", offsets);
        } catch (KafkaException e) {
            LOGGER.warn("Commit of {} failed: {}", offsets, e.toString());
        }
    }

    public void wakeup() {
        consumer.wakeup();
    }

    public void stop() {
        commitToKafka();
        consumer.close();
        LOGGER.info("Delay consumer of {} stopped.", topic);
    }

    private class RebalanceListener implements ConsumerRebalanceListener {

        @Override
        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
            status = ConsumerStatus.INITING;
            commit(partitions);
            for (TopicPartition tp : partitions) {
                ConsumeRecordCache cache = caches.remove(tp);
                if (cache != null) {
                    cache.clearCache();
                }
            }
        }

        @Override
        public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
            for (TopicPartition tp : partitions) {
                caches.computeIfAbsent(tp, k -> new ConsumeRecordCache());
            }
            LOGGER.info("Assigned {}.", partitions);
            status = ConsumerStatus.WORKING;
        }
    }
}
