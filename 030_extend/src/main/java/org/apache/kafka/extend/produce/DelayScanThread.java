/*
 * Runs a loop that takes scan tasks from the notifier, each holding one record read from a delay
 * partition, and waits until the partition's level delay (or, on retries, the send backoff) has
 * passed since the record's timestamp. The delay still left is kept in the
 * "msg.delay.remaining.key" header: if some is left the record is re-sent to the delay partition
 * chosen for that time, otherwise to its origin topic and partition. Remainders below the smallest
 * level are waited out on the shared scheduler instead. After each send, whether it succeeds or
 * finally fails, the offset is committed to the consumer's cache and a fetch task is enqueued so
 * the partition's next record is read. A per-partition in-flight counter, changed only for first
 * attempts, makes doRun drop fresh tasks while one is already in flight.
 */
package org.apache.kafka.extend.produce;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.extend.common.CommonThread;
import org.apache.kafka.extend.common.Constants;
import org.apache.kafka.extend.consume.DelayConsumer;
import org.apache.kafka.extend.delay.DelayLevel;
import org.apache.kafka.extend.delay.DelaySupport;
import org.apache.kafka.extend.delay.TaskNotifier;
import org.apache.kafka.extend.utils.KafkaUtil;
import org.apache.kafka.extend.utils.ReflectUtil;
import org.apache.kafka.extend.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayScanThread extends CommonThread {
  private static final Logger LOGGER = LoggerFactory.getLogger(DelayScanThread.class);
  private static final String THREAD_NAME = "delay-scan-thread";
  private KafkaProducer<byte[], byte[]> kafkaProducer;
  private DelayConsumer delayConsumer;
  private Time time;
  /**
   * Shared by doRun and reaperTask for delayed work; its tasks call back into
   * sendAndCommitDelayMessage from pool threads.
   */
  private ScheduledExecutorService scheduler;
  private int sendRetries;
  private long sendRetryBackoffMs;
  private int reConsumeTopicPartitions;
  private short reConsumeTopicReplicas;
  private TaskNotifier taskNotifier;
  /**
   * Headers used only while a message sits in the delay topic; removed before the message is
   * delivered back to its origin topic.
   */
  private Set<String> extraDelayHeaderKeys;


  /**
   * Each setting falls back to its Constants default when absent; a value that is not a number
   * throws NumberFormatException here.
   */
  public DelayScanThread(KafkaProducer<byte[], byte[]> kafkaProducer,
                         DelayConsumer delayConsumer,
                         Properties properties, TaskNotifier taskNotifier) {
    super(THREAD_NAME);
    this.kafkaProducer = kafkaProducer;
    this.delayConsumer = delayConsumer;
    this.time = DelaySupport.time;
    this.sendRetries = Integer.parseInt(properties.getProperty(Constants.SEND_RETRIES_CONFIG, Constants.SEND_RETRIES_DEFAULT + ""));
    this.sendRetryBackoffMs = Long.parseLong(properties.getProperty(Constants.SEND_RETRY_BACKOFF_MS_CONFIG, Constants.SEND_RETRY_BACKOFF_MS_DEFAULT + ""));
    this.reConsumeTopicPartitions = Integer.parseInt(properties.getProperty(Constants.RECONSUME_TOPIC_PARTITION_CONFIG, Constants.RECONSUME_TOPIC_PARTITION_DEFAULT + ""));
    this.reConsumeTopicReplicas = Short.parseShort(properties.getProperty(Constants.RECONSUME_TOPIC_REPLICA_CONFIG, Constants.RECONSUME_TOPIC_REPLICA_DEFAULT + ""));
    int reaperNum = Integer.parseInt(properties.getProperty(Constants.DELAY_REAPER_NUM_CONFIG, Constants.DELAY_REAPER_NUM_DEFAULT + ""));
    // The reaper count sets how many scheduled sends can run at once.
    this.scheduler = Executors.newScheduledThreadPool(reaperNum);
    this.taskNotifier = taskNotifier;
    this.extraDelayHeaderKeys = new HashSet<>();
    this.extraDelayHeaderKeys.add("msg.delay.remaining.key");
    this.extraDelayHeaderKeys.add("origin.msg.topic");
    this.extraDelayHeaderKeys.add("origin.msg.partition");
  }

  @Override
  protected void doRun() {
    TaskNotifier.ScanTask task = taskNotifier.dequeueTask();
    if (null != task) {
      ConsumerRecord<byte[], byte[]> cr = task.record();
      int partition = task.partition();
      // A missing record ends the task. A fresh task (attempts <= 0) is also dropped while the
      // partition already has one in flight; retries always pass.
      if (cr == null || ((task.attempts() <= 0) && taskNotifier.hasInFlightTasks(partition))) {
        LOGGER.debug("Handle new task of delay partition {} while no more messages or task redundant", task.partition());
        return;
      }
      LOGGER.debug("Handle new task of delay partition {} with {} attempts", partition, task.attempts());
      // Only first attempts raise the counter, and every path lowers it only when attempts == 0,
      // so retries never change the count.
      if (task.attempts() == 0) {
        taskNotifier.increaseInFlightTask(partition);
      }
      long levelDelayTime = DelaySupport.getDelayTimeByLevel(partition);
      // Age of the record, e.g. timestamp 0 and now 10000 gives 10000ms.
      long waitedTime = time.milliseconds() - cr.timestamp();
      // Retries wait only the backoff; first attempts wait the whole delay of the level that this
      // partition serves.
      long timeToWait = task.attempts() > 0 ? sendRetryBackoffMs : levelDelayTime;
      byte[] remainingDelayBytes = KafkaUtil.getHeader(cr.headers(), "msg.delay.remaining.key");
      // Fallback order: the remaining-delay header, then the original delay header, then direct
      // redelivery to the origin topic, and failing that the record is dropped.
      if (remainingDelayBytes == null) {
        byte[] delayBytes = KafkaUtil.getHeader(cr.headers(), "msg.delay.key");
        if (delayBytes == null) {
          String originTopic = DelaySupport.getOriginTopic(cr);
          if (originTopic == null) {
            LOGGER.error("Delay message from delay_topic-{} ar offset {} without delay header and origin topic header, drop the message", partition, cr.offset());
            TopicPartition droppedTp = new TopicPartition(cr.topic(), partition);
            // A dropped record still has its offset committed and a fetch queued; otherwise the
            // partition would stall on it.
            delayConsumer.commitToCache(droppedTp, cr.offset());
            if (task.attempts() == 0) {
              taskNotifier.decreaseInFlightTask(partition);
            }
            taskNotifier.enqueueFetchTask(droppedTp, delayConsumer);
            return;
          }
          LOGGER.warn("Delay message from delay_topic-{} at offset {} without delay header, redeliver to origin topic {}",
              partition, cr.offset(), originTopic);
          cr.headers().remove("msg.delay.remaining.key");
          cr.headers().add("msg.delay.remaining.key", ReflectUtil.long2Bytes(0L));
          // Zero delay makes getProducerRecord route to the origin topic and partition.
          sendAndCommitDelayMessage(cr, task, 0L);
          return;
        } else {
          LOGGER.warn("Delay message from delay_topic-{} ar offset {} without remaining delay header, use delay time {}ms instead",
              partition, cr.offset(), ReflectUtil.byte2Long(delayBytes));
          remainingDelayBytes = delayBytes;
          // The header is added so the remaining delay carried forward in later hops is the full
          // original delay.
          cr.headers().add("msg.delay.remaining.key", delayBytes);
        }
      }
      if (timeToWait <= waitedTime) {
        LOGGER.debug("Message from delay partition {} has expired while waiting to schedule", cr.partition());
        // right now
        long lastRemainingDelayTime = ReflectUtil.byte2Long(remainingDelayBytes);
        // The remaining delay is reduced by the time already waited and clamped at zero, e.g.
        // remaining 45000 and waited 50000 gives 0.
        long remainingDelayTime = lastRemainingDelayTime > waitedTime ? lastRemainingDelayTime - waitedTime : 0;
        reaperTask(cr, task, remainingDelayTime);
      } else {
        // left wait time to schedule
        long timeToSchedule = timeToWait - waitedTime;
        LOGGER.debug("Schedule message from delay partition {} for {}ms", cr.partition(), timeToSchedule);
        byte[] recordRemainingDelayBytes = remainingDelayBytes;
        scheduler.schedule(() -> {
          long lastRemainingDelay = ReflectUtil.byte2Long(recordRemainingDelayBytes);
          // The age is measured again when the task fires, so time spent queued on the scheduler
          // also counts, e.g. remaining 45000 with 30000 elapsed leaves 15000.
          long waitedAndScheduledTime = time.milliseconds() - cr.timestamp();
          long remainingDelay = lastRemainingDelay > waitedAndScheduledTime ? lastRemainingDelay - waitedAndScheduledTime : 0;
          reaperTask(cr, task, remainingDelay);
        }, timeToSchedule, TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * The remaining-delay header is replaced rather than appended so later reads see a single value.
   */
  private void reaperTask(ConsumerRecord<byte[], byte[]> cr, TaskNotifier.ScanTask task, long remainingDelayTime) {
    cr.headers().remove("msg.delay.remaining.key");
    cr.headers().add("msg.delay.remaining.key", ReflectUtil.long2Bytes(remainingDelayTime));
    // schedule
    if ((remainingDelayTime > 0) && (remainingDelayTime < DelaySupport.getDelayTimeByLevel(0))) {
      LOGGER.debug("Schedule another {}ms for message from delay partition {} due to handful delay", remainingDelayTime, cr.partition());
      scheduler.schedule(() -> {
        sendAndCommitDelayMessage(cr, task, 0L);
      }, remainingDelayTime, TimeUnit.MILLISECONDS);
      return;
    }
    sendAndCommitDelayMessage(cr, task, remainingDelayTime);
  }


  private void sendAndCommitDelayMessage(ConsumerRecord<byte[], byte[]> cr, TaskNotifier.ScanTask task, long delayTime) {
    ProducerRecord<byte[], byte[]> produceRecord;
    // KafkaException here comes from creating a per-group topic; it is handled like a failed send.
    try {
      produceRecord = getProducerRecord(cr, delayTime);
    } catch (KafkaException e) {
      if (task.attempts() == 0) {
        taskNotifier.decreaseInFlightTask(cr.partition());
      }
      // The same task goes back on the produce queue for another attempt; either way the offset is
      // committed below and the next fetch is queued.
      if (task.attempts() < sendRetries) {
        LOGGER.warn("Got error while preparing message from delay partition {}, retrying ({} attempts left). Error: {}",
            cr.partition(), (sendRetries - task.attempts() - 1), e);
        taskNotifier.enqueueProduceTask(task);
      } else {
        LOGGER.error("Failed to prepare message from delay partition {} within {} retries, drop the message. Error: {}",
            cr.partition(), sendRetries, e);
      }
      TopicPartition failedTp = new TopicPartition(cr.topic(), cr.partition());
      delayConsumer.commitToCache(failedTp, cr.offset());
      taskNotifier.enqueueFetchTask(failedTp, delayConsumer);
      return;
    }
    LOGGER.debug("Sending message to partition {}-{}", produceRecord.topic(), produceRecord.partition());
    kafkaProducer.send(produceRecord,
        (rm, e) -> {
          // Runs on the producer's callback thread once the send completes or fails.
          if (task.attempts() == 0) {
            taskNotifier.decreaseInFlightTask(cr.partition());
          }
          if (e != null) {
            String originTopic = DelaySupport.getOriginTopic(cr);
            Integer originPartition = DelaySupport.getOriginPartition(cr);
            if (task.attempts() < sendRetries) {
              LOGGER.warn("Got error while sending message of origin partition {}-{} from delay partition {} to {}, retrying ({} attempts left). Error: {}",
                  originTopic, originPartition, cr.partition(), produceRecord.partition(), (sendRetries - task.attempts() - 1), e);
              taskNotifier.enqueueProduceTask(task);
            } else {
              LOGGER.error("Failed to send message of origin partition {}-{} within {} retries, drop the message. Error: {}",
                  originTopic, originPartition, sendRetries, e);
              // drop the failed message and commit offset
            }
          }
          // commit offset
          TopicPartition tp = new TopicPartition(cr.topic(), cr.partition());
          delayConsumer.commitToCache(tp, cr.offset());
          LOGGER.debug("Send message to partition {}-{} successfully, triggering another fetch task", produceRecord.topic(), produceRecord.partition());
          taskNotifier.enqueueFetchTask(tp, delayConsumer);
        });
  }

  private ProducerRecord<byte[], byte[]> getProducerRecord(ConsumerRecord<byte[], byte[]> cr, Long delayTime) {
    String topic = cr.topic();
    // Positive delay with a matching level re-sends to that level's partition of the same topic as
    // the consumed record.
    DelayLevel delayLevel = DelaySupport.selectDelayLevel(delayTime);
    Integer partition;
    if (delayLevel != null && delayTime > 0) {
      partition = delayLevel.getDelayPartition();
    } else {
      topic = DelaySupport.getOriginTopic(cr);
      partition = DelaySupport.getOriginPartition(cr);

      String group = KafkaUtil.getStringHeader(cr.headers(), "msg.group.key");
      Integer useDiffTopic = KafkaUtil.getIntHeader(cr.headers(), "use.diff.delay.topic");
      // When the header is positive the target becomes "<originTopic>_<group>", created on demand;
      // an empty group is only logged and the topic name is still built from it.
      if (useDiffTopic != null && useDiffTopic > 0) {
        if (StringUtil.isEmpty(group)) {
          LOGGER.error("Use diff topic, but msg header group is null. topic:{}", topic);
        }
        topic = topic + "_" + group;
        makeSureReConsumeTopicExist(topic);
      }
      clearExtraDelayHeaders(cr);
      LOGGER.debug("Msg has expired, prepare to deliver to target partition {}-{}", topic, partition);
    }
    LOGGER.debug("Move msg to topic:{}-{}.", topic, partition);
    // The consumed record's timestamp and headers are reused, so the waited time in the next hop
    // is measured from this timestamp.
    return new ProducerRecord<>(topic, partition, cr.timestamp(), cr.key(), cr.value(), cr.headers());
  }

  private void clearExtraDelayHeaders(ConsumerRecord<byte[], byte[]> cr) {
    // An iterator is used so every header with a matching key, duplicates included, is removed in
    // place.
    Iterator<Header> iterator = cr.headers().iterator();
    while (iterator.hasNext()) {
      if (extraDelayHeaderKeys.contains(iterator.next().key())) {
        iterator.remove();
      }
    }
  }

  // make sure re-consume topic exist
  private void makeSureReConsumeTopicExist(String reConsumeTopic) {
    try {
      KafkaUtil.createTopic(reConsumeTopic, reConsumeTopicPartitions, reConsumeTopicReplicas);
    } catch (Exception e) {
      LOGGER.error("Create topic：{}, error:{}.", reConsumeTopic, e);
      // Any creation error is rethrown as KafkaException, which sendAndCommitDelayMessage catches
      // to retry or drop.
      throw new KafkaException(e);
    }
  }

  @Override
  protected void doStop() {
    LOGGER.info("Thread {} do stop", THREAD_NAME);
    // The notifier stops first so no new tasks arrive; shutdownNow then discards pending delayed
    // sends (their count is logged) before the producer closes.
    taskNotifier.stop();
    List<Runnable> interruptedTasks = scheduler.shutdownNow();
    LOGGER.warn("{} scheduling task stopped before finished", interruptedTasks.size());
    kafkaProducer.close();
  }

  @Override
  protected void wakeup() {
    interrupt();
  }
}
