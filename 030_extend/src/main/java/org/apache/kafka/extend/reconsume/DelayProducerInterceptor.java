/*
 * A producer interceptor that diverts records needing a delay into one delay topic, sending each
 * one to the partition of the delay level picked for its delay time. A record qualifies when it
 * carries a re-consume counter header, whose first byte picks a fixed delay from a ten-step table,
 * or a delay-time header; the counter wins when both are present. The origin topic and partition
 * are stored in headers (only if absent) and the remaining delay is set to the full delay, which
 * DelayScanThread later reads to move the record on. Dead-letter topics, records with no delay
 * headers and delays matching no level pass through unchanged.
 */
package org.apache.kafka.extend.reconsume;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.extend.delay.DelayLevel;
import org.apache.kafka.extend.delay.DelaySupport;
import org.apache.kafka.extend.utils.KafkaUtil;
import org.apache.kafka.extend.utils.ReflectUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送消息到delay topic
 */
public class DelayProducerInterceptor<K, V> implements ProducerInterceptor<K, V> {
  private static final Logger LOGGER = LoggerFactory.getLogger(DelayProducerInterceptor.class);

  /**
   * Keys must stay contiguous from 1, because getDelayTime uses size() as the key of the longest
   * delay.
   */
  private static Map<Integer, Long> delayTimeMap = new HashMap<>();

  static {
    delayTimeMap.put(1, 10 * 1000L); // 10s
    delayTimeMap.put(2, 30 * 1000L); // 30s
    delayTimeMap.put(3, 60 * 1000L); // 1m
    delayTimeMap.put(4, 5 * 60 * 1000L); // 5m
    delayTimeMap.put(5, 10 * 60 * 1000L); // 10m
    delayTimeMap.put(6, 30 * 60 * 1000L); // 30m
    delayTimeMap.put(7, 60 * 60 * 1000L); // 1h
    delayTimeMap.put(8, 3 * 60 * 60 * 1000L); // 3h
    delayTimeMap.put(9, 6 * 60 * 60 * 1000L); // 6h
    delayTimeMap.put(10, 12 * 60 * 60 * 1000L); // 12h
  }

  private String delayTopic;
  private short delayTopicReplica;
  private String deadLetterTopicPrefix;

  @Override
  public ProducerRecord<K, V> onSend(ProducerRecord<K, V> record) {
    if (record.topic().startsWith(deadLetterTopicPrefix)) {
      return record;
    }
    if (delayTopic == null) {
      LOGGER.info("Delay topic is not in config, skip.");
      return record;
    }

    byte[] reConsumeCounter = KafkaUtil.getHeader(record.headers(), "msg.reconsume.counter");
    Long delayTime = DelaySupport.getDelayTime(record.headers());
    if (reConsumeCounter == null && delayTime == null) {
      // 不需要延时重试
      LOGGER.debug("No need to delay for {}-{}.", record.topic(), record.partition());
      return record;
    }

    LOGGER.debug("Need to delay for {}-{}, reConsumeCounter:{}, delayTime:{}.",
      record.topic(), record.partition(), reConsumeCounter, delayTime);
    if (reConsumeCounter != null) {
      // Only the counter's first byte is read, as a signed value.
      delayTime = getDelayTime(reConsumeCounter[0]);
      LOGGER.debug("Delay for {}-{}, reConsumeCounter:{}, delayTime:{}.",
        record.topic(), record.partition(), reConsumeCounter, delayTime);
    }
    // The delay topic is made sure to exist before every diverted send.
    KafkaUtil.makeSureDelayTopicExist(delayTopic, delayTopicReplica);
    return convertToProducerRecord(record, delayTime);
  }

  @Override
  public void onAcknowledgement(RecordMetadata metadata, Exception exception) {
  }

  @Override
  public void close() {
  }

  @Override
  public void configure(Map<String, ?> configs) {
    // The replica setting must be a String; a value that is not a number throws
    // NumberFormatException.
    delayTopic = configs.get("delay.topic") == null ? "__delay_topic" : String.valueOf(configs.get("delay.topic"));
    delayTopicReplica = configs.get("delay.topic.replica") == null ? 1 : Short.valueOf((String)configs.get("delay.topic.replica")).shortValue();
    deadLetterTopicPrefix = (String)configs.get("dead.letter.topic.prefix");
    if (deadLetterTopicPrefix == null) {
      deadLetterTopicPrefix = "__dead_letter_";
    }
  }

  /**
   * Counts outside 1..10, including 0 and negative bytes, fall back to the last entry: count 3
   * gives 60s, count 15 gives 12h.
   */
  private long getDelayTime(int count) {
    Long delayTime = delayTimeMap.get(count);
    if (delayTime == null) {
      // 超过配置最大延时次数，直接使用最大延时间隔
      delayTime = delayTimeMap.get(delayTimeMap.size());
    }
    return delayTime;
  }

  /**
   * 通过延时时间选择延时level并转换为延时record
   */
  private ProducerRecord<K, V> convertToProducerRecord(ProducerRecord<K, V> producerRecord, long delayTime) {
    final DelayLevel delayLevel = DelaySupport.selectDelayLevel(delayTime);
    if (delayLevel == null) {
      LOGGER.warn("Could not found delay level for: {}-{}, delayTime:{}", producerRecord.topic(), producerRecord.partition(), delayTime);
      return producerRecord;
    }

    // save original message information
    byte[] header = KafkaUtil.getHeader(producerRecord.headers(), "origin.msg.topic");
    // Existing origin headers are kept, so a message delayed again still returns to where it was
    // first sent.
    if (header == null) {
      producerRecord.headers().add("origin.msg.topic", ReflectUtil.str2Bytes(producerRecord.topic()));
    }
    header = KafkaUtil.getHeader(producerRecord.headers(), "origin.msg.partition");
    if (header == null) {
      producerRecord.headers().add("origin.msg.partition", ReflectUtil.int2Bytes(producerRecord.partition()));
    }
    producerRecord.headers().remove("msg.delay.remaining.key");
    producerRecord.headers().add("msg.delay.remaining.key", ReflectUtil.long2Bytes(delayTime));

    // No timestamp is passed, so the producer stamps the send time, from which DelayScanThread
    // measures the wait.
    return new ProducerRecord<>(delayTopic, delayLevel.getDelayPartition(),
      producerRecord.key(), producerRecord.value(), producerRecord.headers());
  }
}
